/*
 * Drives the player screen through one long live-stream session. Each step relies on the state the
 * step before it left: the volume level, the vote, the stream URL and the open dialogs. A second
 * test launches two stations in turn and checks what each plays in place of a blacked-out live
 * stream. Server effects are checked as differences in StandIn counters and request counts, read
 * before each action, because those totals build up across tests.
 */
package com.weltera.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

// The live stream with its now-playing text and controls, backup, geo restriction and blackouts;
// rating the song, song alerts and the song history.
public class LiveStreamTest extends PlaybackTestBase {

    @Test
    public void liveStreamShowsSongAndObeysControlsRatingAlertsHistoryBackupAndGeo() {
        // Granted before launch, because the geo step later feeds a location through
        // activity.locationManager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch(null, null);
        waitFor(() -> "live".equals(app.currentStreamMode) && player.isPlaying(), 60);

        // Now playing: the song on the status URL, and its position
        waitFor(() -> {
            // The status XML is read again on every poll, so the check follows the song if it
            // changes while waiting.
            String[] s = {xml(app.urls.status, "title")[0], xml(app.urls.status, "artist")[0], xml(app.urls.status, "album")[0]};
            // The album is joined with " • " only when it is not empty. Artist "A" with album ""
            // must show just "A".
            return text(R.id.title).equals(s[0]) && text(R.id.artist_album).equals(s[2].isEmpty() ? s[1] : s[1] + " • " + s[2]);
        }, 20);
        int duration = Integer.parseInt(xml(app.urls.status, "duration")[0]);
        // The duration in seconds is shown as mm:ss. For example 225 gives "03:45".
        waitFor(() -> text(R.id.total_time).equals(String.format("%02d:%02d", duration / 60, duration % 60)), 5);
        assertTrue(text(R.id.current_time).matches("\\d\\d:\\d\\d"));

        // Pause shows the play icon again; play starts the stream again
        view(R.id.button_play).performClick();
        // Compares the resource id the button's background was created from.
        waitFor(() -> icon(R.id.button_play) == R.drawable.play_circle_filled, 5);
        assertFalse(player.isPlaying());
        view(R.id.button_play).performClick();
        waitFor(() -> player.isPlaying() && icon(R.id.button_play) == R.drawable.pause_circle_filled, 10);

        // Volume from the slider, mute and unmute
        SeekBar volume = view(R.id.seekbar_volume);
        volume.setProgress(40);
        // setProgress alone does not apply the volume; the listener's stop-tracking call does, and
        // it maps 40 to 0.4.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals(0.4f, player.getVolume(), 0.001f);
        // Mute zeroes both the player and the slider. The next press restores 0.4 and 40, so the
        // earlier level is remembered.
        view(R.id.button_volume).performClick();
        assertEquals(0f, player.getVolume(), 0f);
        assertEquals(0, volume.getProgress());
        view(R.id.button_volume).performClick();
        assertEquals(0.4f, player.getVolume(), 0.001f);
        assertEquals(40, volume.getProgress());

        // Rate the song; a second press takes the vote back
        int up = StandIn.count("rate:W281CM:up"), down = StandIn.count("rate:W281CM:down");
        view(R.id.button_voteup).performClick();
        assertEquals("Vote: Thanks for your vote!", lastAlert());
        assertEquals(up + 1, StandIn.count("rate:W281CM:up"));
        // Taking the vote back leaves the up count alone and adds one down request.
        view(R.id.button_voteup).performClick();
        assertEquals("Vote: Your vote was taken back.", lastAlert());
        assertEquals(up + 1, StandIn.count("rate:W281CM:up"));
        assertEquals(down + 1, StandIn.count("rate:W281CM:down"));

        // Song alert for the playing song, once; listed with its count; a tap deletes it
        String song = text(R.id.title), artist = text(R.id.artist_album).split(" • ")[0];
        int created = StandIn.count("alert:W281CM:create"), deleted = StandIn.count("alert:W281CM:delete");
        view(R.id.button_alert_add).performClick();
        assertEquals("Song Alert: This song is now in your song alerts. You'll get a song alert when it plays.", lastAlert());
        // The second press sends no second create, so the counter rises by one only.
        view(R.id.button_alert_add).performClick();
        assertEquals("Song Alert: This song is already in your song alerts.", lastAlert());
        assertEquals(created + 1, StandIn.count("alert:W281CM:create"));
        pickMenu(GlobalAppClass.MENU_ID_SONG_ALERTS);
        ListView alerts = view(R.id.list_song_alerts);
        assertEquals(1, alerts.getAdapter().getCount());
        // Builds the row with no view to reuse, as the list would on first draw.
        View row = alerts.getAdapter().getView(0, null, alerts);
        assertEquals(song + " • " + artist, ((TextView) row.findViewById(R.id.song_alerts_item_title_artist)).getText().toString());
        assertEquals("Alerts sent: 1", ((TextView) row.findViewById(R.id.song_alerts_item_alert_count)).getText().toString());
        // Tapping the row deletes the alert on the server and empties the list.
        alerts.performItemClick(row, 0, 0);
        assertEquals("Song Alerts: The song alert was removed.", lastAlert());
        assertEquals(deleted + 1, StandIn.count("alert:W281CM:delete"));
        assertEquals(0, alerts.getAdapter().getCount());
        // The song's time runs out: its buttons go; the next song brings the add button back, with no alerts kept
        app.sendBroadcast(new Intent("updatePosition").setPackage(app.getPackageName()).putExtra("elapsed", 2000L).putExtra("duration", 1000L));
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, view(R.id.button_alert_add).getVisibility());
        // A metadata broadcast counts as a new song even though the title is the same, and it
        // brings the add button back.
        app.sendBroadcast(new Intent("updateMetadata").setPackage(app.getPackageName()).putExtra("title", song).putExtra("artist", artist).putExtra("album", "").putExtra("cover", ""));
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.button_alert_add).getVisibility());

        // Song history from the playlist URL (the songs before the one playing), "more" per row
        pickMenu(GlobalAppClass.MENU_ID_SONG_HISTORY);
        ListView history = view(R.id.list_song_history);
        waitFor(() -> {
            String[] titles = xml(app.urls.playlist, "title");
            ListAdapter a = history.getAdapter();
            // The playlist's first title is the song playing. History shows the rest in order,
            // hence one fewer row and the i - 1 offset.
            if (a.getCount() != titles.length - 1) return false;
            for (int i = 1; i < titles.length; i++) if (!titles[i].equals(((SongHistoryItem) a.getItem(i - 1)).title)) return false;
            return true;
        }, 20);
        int lumen = 0;
        while (!((SongHistoryItem) history.getAdapter().getItem(lumen)).artist.equals("The Lumen Keys")) lumen++;
        history.getAdapter().getView(lumen, null, history).findViewById(R.id.button_song_history_more).performClick();
        // The options dialog is the latest one opened; its list gives the labels.
        ListAdapter options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < options.getCount(); i++) labels.add(options.getItem(i).toString());
        // Six options: three fixed ones first, with the artist website among the rest.
        assertEquals(6, labels.size());
        assertEquals(List.of("Songfacts", "Artist Info", "More Albums"), labels.subList(0, 3));
        assertTrue(labels.contains(app.getString(R.string.artist_website)));
        ShadowDialog.getLatestDialog().dismiss();

        // Stream failure: the backup message, and the podcasts play instead
        String stream = app.urls.liveStream;
        // Only the path is swapped, and stream is kept so the live URL can be restored later.
        app.urls.liveStream = stream.replace("live.wav?d=600", "off-air");
        view(R.id.button_play).performClick();
        // Pausing and playing again restarts the stream with the broken URL.
        view(R.id.button_play).performClick();
        // In backup the app turns to on-demand play from the first file. Ids are channel_show_file
        // indexes, so "0_0_0" is the first file of the first show of the first channel.
        waitFor(() -> app.isInBackup && "ondemand".equals(app.currentStreamMode), 20);
        assertEquals("Sorry: The live stream is off the air right now. Enjoy our podcasts meanwhile.", lastAlert());
        assertEquals("0_0_0", app.currentFilePlaying);
        ShadowDialog.getLatestDialog().dismiss();

        // Geo restriction: a location outside the station's area stops the live stream and keeps it off
        app.urls.liveStream = stream;
        // Going home with the URL restored starts live play again.
        pickMenu(GlobalAppClass.MENU_ID_HOME);
        waitFor(() -> "live".equals(app.currentStreamMode) && player.isPlaying(), 10);
        Location outside = new Location(LocationManager.NETWORK_PROVIDER);
        outside.setLatitude(35.1495);
        outside.setLongitude(-90.0490);
        outside.setAccuracy(20);
        // The fix's wall-clock and elapsed-realtime stamps are set to now, so it reads as current.
        outside.setTime(System.currentTimeMillis());
        outside.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(activity.locationManager).simulateLocation(outside);
        waitFor(() -> lastAlert() != null, 5);
        assertEquals("Not available here: The live stream is not available at your location.", lastAlert());
        assertFalse(player.isPlaying());
        ShadowDialog.getLatestDialog().dismiss();
        // Play stays refused after the alert is dismissed, so the restriction persists and does
        // not just stop the stream once.
        view(R.id.button_play).performClick();
        assertEquals("Not available here: The live stream is not available at your location.", lastAlert());
        assertFalse(player.isPlaying());
    }

    @Test
    public void blackoutPlaysFirstPodcastFileOrBlackoutBedWithMessage() {
        // BKA (WPOD): the default message, and the first file of the RSS podcast plays
        launchWpod();
        // WPOD first lands on its podcast screen; the blackout shows only once home is picked.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("PODCASTS") != null, 40);
        pickMenu(GlobalAppClass.MENU_ID_HOME);
        assertEquals("Sorry: This program can't be streamed right now.", lastAlert());
        assertEquals("0_0_0", app.currentFilePlaying);
        assertEquals("ondemand", app.currentStreamMode);
        // The first file is shown as really fetched by a GET for its URL.
        waitFor(() -> player.isPlaying() && requests("GET /WPOD/daily-desk-3.wav") > 0, 10);
        // Closed before the second launch so the two stations do not share a screen.
        close();

        // REC (KGEO): the station's own message, and the blackout bed plays
        launch("KGEO", "KGEO_TOKEN_3");
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("PODCASTS") != null, 20);
        // Counted before going home so that only a new fetch of the bed passes the wait.
        long beds = requests("GET /KGEO/blackout-bed.wav");
        pickMenu(GlobalAppClass.MENU_ID_HOME);
        assertEquals("Sorry: The game is on another station in your area; here is our music bed meanwhile.", lastAlert());
        assertEquals("blackout_rec", app.currentStreamMode);
        waitFor(() -> player.isPlaying() && requests("GET /KGEO/blackout-bed.wav") > beds, 10);
    }
}
