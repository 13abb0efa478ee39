package com.weltera.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.NumberPicker;
import android.widget.VideoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;

import standin.StandIn;

// Prerolls (banner with skip countdown, VAST audio with tracking pixels, audio with companion banner, video, none),
// banner ads (SEQ banners, then ADN's prebid script; album art under the ad) and the sleep timer.
public class AdsAndTimersTest extends PlaybackTestBase {

    @Test
    public void bannerAndVastPrerollsThenSeqBannersTurnAdnAndSleepTimerStopsLive() throws Exception {
        int impressions = StandIn.count("track:w281cm-spot:impression"), starts = StandIn.count("track:w281cm-spot:start");
        launch(null, null);

        // Banner preroll: skip offered after a countdown (a real-time timer: the app clock stands still meanwhile)
        waitFor(() -> view(R.id.preroll_close) != null && text(R.id.preroll_close).startsWith("Skip in "), 10);
        assertTrue(shadowOf((WebView) view(R.id.preroll_view)).getLastLoadData().data.contains("/banners/w281cm-preroll.png"));
        assertFalse(view(R.id.preroll_close).isEnabled());
        Thread.sleep(5500);
        shadowOf(getMainLooper()).idle();
        assertEquals("Skip ad", text(R.id.preroll_close));
        assertTrue(view(R.id.preroll_close).isEnabled());
        view(R.id.preroll_close).performClick();

        // VAST audio: impression and start pixels, plays as a preroll; its end hands over to live
        assertEquals("preroll", app.currentStreamMode);
        waitFor(() -> StandIn.count("track:w281cm-spot:impression") > impressions && StandIn.count("track:w281cm-spot:start") > starts, 5);
        waitFor(() -> player.isPlaying() && requests("GET /media/w281cm-spot.wav?d=6") > 0, 5);
        waitFor(() -> "live".equals(app.currentStreamMode) && player.isPlaying(), 30);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PREROLL"));

        // Banners in SEQ mode: the ad page loads and gets the banner script; album art stays under the ad
        WebView ad = view(R.id.ad_view);
        waitFor(() -> app.ads.jsStringToRender != null && app.ads.jsStringToRender.endsWith(";$('#adClose').show();")
                && StandIn.requests().stream().anyMatch(r -> r.contains("adTypePos=1%7C2") && r.contains(app.playSessionId)), 10);
        run(500);
        String banner = app.ads.jsStringToRender;
        assertTrue(banner, banner.startsWith("$('#adDiv').html('") && (banner.contains("/banners/harbour-cafe.png") || banner.contains("Ferry Line: 2 for 1 today")));
        assertEquals(app.urls.adRenderUrl, shadowOf(ad).getLastLoadedUrl());
        shadowOf(ad).getWebViewClient().onPageFinished(ad, app.urls.adRenderUrl);
        assertEquals(banner, shadowOf(ad).getLastEvaluatedJavascript());
        assertEquals(View.VISIBLE, view(R.id.album_art).getVisibility());

        // Past the sequence (the next rotation, started by the screen coming on) the server says ADN: the prebid script
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(() -> app.ads.prebidRequestJsString.equals(app.ads.jsStringToRender), 10);
        assertTrue(app.ads.jsStringToRender.contains("var prebidobj = {\"adUnit\":\"w281cm-320x50\",\"bidders\":[\"standin\"]};if(prebidobj)createPrebidAd();"));
        assertEquals("resetToADN", app.ads.getBanner(app));

        // VAST rules: duration, quartile seconds, media file (the tag has an Error pixel, a companion creative and milliseconds)
        JSONObject vast = app.ads.getPrvPra(app).getJSONObject("vastResult");
        assertEquals(6, vast.getInt("creativeDurationSecs"));
        JSONArray events = vast.getJSONArray("trackingEvents");
        int[] seconds = new int[events.length()];
        for (int i = 0; i < seconds.length; i++) seconds[i] = events.getJSONObject(i).getInt("seconds");
        assertArrayEquals(new int[]{0, 2, 3, 5, 6}, seconds);
        assertEquals("https://ads.streamhost.example/media/w281cm-spot.wav?d=6", vast.getString("creativeUrlString"));

        // Sleep timer: one minute, then the live stream stops
        pickMenu(GlobalAppClass.MENU_ID_SLEEP_TIMER);
        ((NumberPicker) view(R.id.picker_minutes_sleep_timer)).setValue(1);
        view(R.id.btn_start_sleep_timer).performClick();
        assertTrue(app.isSleepTimerRunning);
        shadowOf(getMainLooper()).idle();
        assertTrue(text(R.id.label_sleep_timer).matches("Playback stops in 0[01]:\\d\\d"));
        fastForward(56);
        assertTrue(player.isPlaying());
        fastForward(5);
        assertFalse(player.isPlaying());
        assertFalse(app.isSleepTimerRunning);
        assertEquals(app.getString(R.string.sleep_timer_off), text(R.id.label_sleep_timer));
    }

    @Test
    public void audioPrerollWithCompanionAndAdnBannerThenNoPrerollAtAll() throws Exception {
        // WPOD: audio preroll with its companion banner, then the on-demand start; ADN banners, no album art under the ad
        launchWpod();
        waitFor(() -> "preroll".equals(app.currentStreamMode) && player.isPlaying(), 20);
        assertTrue(requests("GET /media/wpod-bakery.wav") > 0);
        assertEquals(View.VISIBLE, view(R.id.preroll_view).getVisibility());
        assertTrue(shadowOf((WebView) view(R.id.preroll_view)).getLastLoadData().data.contains("/banners/wpod-bakery.png"));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("PODCASTS") != null, 30);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PREROLL"));
        assertEquals("ondemand", app.currentStreamMode);
        waitFor(() -> app.ads.prebidRequestJsString.equals(app.ads.jsStringToRender), 5);
        assertTrue(app.ads.jsStringToRender.contains("wpod-320x50"));
        assertEquals(View.INVISIBLE, view(R.id.album_art).getVisibility());
        assertTrue(requests("&sGenre=News+%26+Talk&") > 0); // the genre reaches the ad server whole
        // The ad page's close shows the art; the next rotation, on the timer's thread, hides it through the UI thread
        ((MainActivity.JavaScriptInterface) shadowOf((WebView) view(R.id.ad_view)).getJavascriptInterface("JSInterface")).sendData("");
        shadowOf(getMainLooper()).idle();
        activity.screenOnReceiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        Thread.sleep(1000);
        assertEquals(View.VISIBLE, view(R.id.album_art).getVisibility());
        shadowOf(getMainLooper()).idle();
        assertEquals(View.INVISIBLE, view(R.id.album_art).getVisibility());
        close();

        // KGEO: no preroll, straight on to the start mode
        launch("KGEO", "KGEO_TOKEN_3");
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("PODCASTS") != null, 5);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PREROLL"));
        assertTrue(StandIn.requests().stream().anyMatch(r -> r.contains("ctype=prv,pra") && r.contains(app.playSessionId)));
        close();

        // W281CM: the listener leaves while the preroll banner shows; its timer goes with the screen
        launch("W281CM", "YOUR_AUTH_TOKEN");
        waitFor(() -> view(R.id.preroll_close) != null && text(R.id.preroll_close).startsWith("Skip in "), 10);
        long prvPra = requests("ctype=prv,pra");
        close();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(app.ads.prbDisplayFor + 1));
        assertEquals(prvPra, requests("ctype=prv,pra"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletGetsVideoPrerollThatHandsOverAtItsEnd() {
        launch(null, null);
        waitFor(() -> view(R.id.prerollvideo_layout) != null && view(R.id.prerollvideo_layout).getVisibility() == View.VISIBLE, 30);
        VideoView video = view(R.id.prerollvideo_view);
        assertTrue(shadowOf(video).getVideoURIString().contains("/media/w281cm-promo.mp4"));
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        waitFor(() -> "live".equals(app.currentStreamMode) && player.isPlaying()
                && activity.getSupportFragmentManager().findFragmentByTag("PREROLL") == null, 10);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11)); // the video never prepared: its start watchdog is gone with it
    }
}
