/*
 * Checks what Util.createAppConfig sets on the shared app for two stations, and Util's two
 * time-text formatters. Each test builds a fresh Util on app, calls createAppConfig with a station
 * id and token, and only then reads the fields it filled. The fields checked are the podcast
 * source (a hosted channel tree or an RSS URL), the song alert flag, the menu entries and the
 * bottom button row.
 */
package com.weltera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// The config rules the start rests on, read straight from Util against the stand-in's station data.
public class ConfigRulesTest extends AppTestBase {

    /**
     * Keeps the ids in menuList order, so indexOf on the result gives the position of that entry
     * in app.menuList.
     */
    private List<Integer> menuIds() {
        List<Integer> ids = new ArrayList<>();
        for (GlobalAppClass.MenuItem m : app.menuList) ids.add(m.id);
        return ids;
    }

    /**
     * Calls createBottomButtons afresh on each use and keeps the tags in the order returned,
     * because the tests compare exact ordered lists.
     */
    private List<String> buttonTags(Util util) {
        List<String> tags = new ArrayList<>();
        for (BottomButton b : util.createBottomButtons()) tags.add(b.tag);
        return tags;
    }

    @Test
    public void hostedPodcastsAndFullButtonRowOnDefaultStation() {
        Util util = new Util(app);
        // Must succeed before any app field is read, since createAppConfig is what fills them.
        assertTrue(util.createAppConfig("W281CM", "YOUR_AUTH_TOKEN"));
        assertTrue(app.hasHostedPodcasts);
        // A hosted podcast tree comes with no RSS URL; the WPOD test checks the reverse.
        assertNull(app.urls.podcastRss);
        assertEquals(2, app.podcasts.size());
        assertEquals("Weltera Radio", app.podcasts.get(0).channelName);
        assertEquals("Podcasts", app.podcasts.get(0).channelShows.get(0).showName);
        assertEquals("Artist Spotlight", app.podcasts.get(0).channelShows.get(1).showName);
        assertEquals("Weltera Stories", app.podcasts.get(1).channelName);
        assertEquals("Morning Mix, Part 2", app.podcasts.get(0).channelShows.get(0).showFiles.get(1).title);
        // A delta of 0 demands exactly 4.0.
        assertEquals(4.0, app.podcasts.get(0).channelShows.get(0).showFiles.get(1).duration, 0);
        assertFalse(app.podcastAutoStart);
        assertTrue(app.enableSongAlerts);
        assertTrue(menuIds().contains(GlobalAppClass.MENU_ID_SONG_ALERTS));
        assertTrue(menuIds().contains(GlobalAppClass.MENU_ID_PODCAST));
        // seven candidates, the first four in order are kept
        assertEquals(List.of("podcasts", "song_alerts", "shoutout", "other_stations"), buttonTags(util));
    }

    @Test
    public void rssPodcastsNoSongAlertsAndOtherButtonsOnTalkStation() {
        Util util = new Util(app);
        assertTrue(util.createAppConfig("WPOD", "WPOD_TOKEN_7"));
        assertFalse(app.hasHostedPodcasts);
        assertNotNull(app.urls.podcastRss);
        assertEquals(1, app.podcasts.size());
        assertEquals("Weltera Talk On Demand", app.podcasts.get(0).channelName);
        List<PodcastFile> files = app.podcasts.get(0).channelShows.get(0).showFiles;
        assertEquals(3, files.size());
        assertEquals("Daily Desk: Bridges and Ferries", files.get(0).title);
        assertTrue(files.get(0).streamUrl.startsWith("https://media.streamhost.example/WPOD/daily-desk-3.wav"));
        assertEquals(5.0, files.get(0).duration, 0);
        assertFalse(app.enableSongAlerts);
        assertFalse(menuIds().contains(GlobalAppClass.MENU_ID_SONG_ALERTS));
        assertTrue(menuIds().contains(GlobalAppClass.MENU_ID_PODCAST));
        // Finds the podcast entry's label through its index in menuIds, which works because
        // menuIds keeps menuList order.
        assertEquals("On Demand", app.menuList.get(menuIds().indexOf(GlobalAppClass.MENU_ID_PODCAST)).label);
        // station_info takes the slot song_alerts has on W281CM, which matches enableSongAlerts
        // being false here.
        assertEquals(List.of("podcasts", "shoutout", "other_stations", "station_info"), buttonTags(util));
    }

    @Test
    public void wrongTokenFailsConfig() {
        // The token accepted for W281CM is refused for WPOD, so tokens are checked per station.
        assertFalse(new Util(app).createAppConfig("WPOD", "YOUR_AUTH_TOKEN"));
    }

    @Test
    public void timeTexts() {
        Util util = new Util(app);
        // Below an hour the text is mm:ss and from 3600 it is hh:mm:ss. For example 7384 = 2·3600
        // + 3·60 + 4 gives "02:03:04".
        assertEquals("00:00", util.secondsToHmsString(0));
        assertEquals("01:05", util.secondsToHmsString(65));
        assertEquals("59:59", util.secondsToHmsString(3599));
        assertEquals("01:00:00", util.secondsToHmsString(3600));
        assertEquals("02:03:04", util.secondsToHmsString(7384));

        // Under 1000 ms gives "seconds ago". Units are floored: 570 000 ms = 570 s = 9.5 min gives
        // "9m", and 200 s gives "3m". Seconds show only below a minute, and zero minutes are
        // dropped: 7230 s = 2 h 0 m 30 s gives "2h ago".
        assertEquals("seconds ago", util.msToPlaylistHms(0));
        assertEquals("seconds ago", util.msToPlaylistHms(999));
        assertEquals("30s ago", util.msToPlaylistHms(30_000));
        assertEquals("9m ago", util.msToPlaylistHms(570_000));
        assertEquals("3m ago", util.msToPlaylistHms(200_000));
        assertEquals("1h 5m ago", util.msToPlaylistHms(3_900_000));
        assertEquals("2h ago", util.msToPlaylistHms(7_230_000));
    }
}
