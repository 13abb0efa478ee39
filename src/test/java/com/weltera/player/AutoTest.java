package com.weltera.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import com.google.android.exoplayer2.ExoPlayer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Android Auto: MusicBrowserService browsed and driven as the car's media browser does, and the phone app in car mode.
public class AutoTest extends AppTestBase {
    private final Map<String, List<String>> shown = new ConcurrentHashMap<>(); // parent id -> "mediaId=title" of its children
    private MediaBrowserCompat browser;
    private MusicBrowserService auto;

    /** Creates the service and connects to it as the car does. */
    private void connect() {
        auto = Robolectric.buildService(MusicBrowserService.class).create().get();
        ComponentName name = new ComponentName(app, MusicBrowserService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, auto.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        waitFor(browser::isConnected, 5);
    }

    @After
    public void leaveCar() {
        if (auto != null) {
            browser.disconnect();
            auto.onDestroy();
        }
    }

    /** Follows the children of a node; shown.get(id) holds the latest list. */
    private void browse(String id) {
        browser.subscribe(id, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
                List<String> l = new ArrayList<>();
                for (MediaBrowserCompat.MediaItem c : children) l.add(c.getMediaId() + "=" + c.getDescription().getTitle());
                shown.put(parentId, l);
            }
        });
    }

    // Robolectric's media session service neither routes a controller's commands nor keeps the metadata, so the car's commands
    // go to the session's callback as the framework hands them over, and state and metadata are read from the session.
    private Object session() {
        return field(field(auto, "mSession"), "mImpl");
    }

    private MediaSessionCompat.Callback car() {
        return (MediaSessionCompat.Callback) field(session(), "mCallback");
    }

    private String playing() {
        MediaMetadataCompat m = (MediaMetadataCompat) field(session(), "mMetadata");
        return m == null ? null : m.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    private PlaybackStateCompat playback() {
        return (PlaybackStateCompat) field(session(), "mPlaybackState");
    }

    private int state() {
        return playback() == null ? -1 : playback().getState();
    }

    private static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (ReflectiveOperationException e) {
                // declared higher up
            }
        }
        throw new AssertionError("no field " + name);
    }

    @Test
    public void autoListsStationsAndStreamsPlaysFromIdAndSearchSkipsAndRefusesBadIds() {
        connect();
        browse("rootId");
        waitFor(() -> shown.containsKey("rootId") && shown.get("rootId").size() == 3, 30);
        Map<String, String> stations = new HashMap<>(); // title -> media id
        for (String s : shown.get("rootId")) stations.put(s.substring(s.indexOf('=') + 1), s.substring(0, s.indexOf('=')));
        assertEquals(Set.of("Weltera Radio", "Weltera Talk", "Weltera Country"), stations.keySet());
        String talk = stations.get("Weltera Talk");

        browse(talk);
        waitFor(() -> shown.containsKey(talk), 5);

        // Live from its id: playing, with the song from the status URL
        car().onPlayFromMediaId(stations.get("Weltera Radio") + "_0", null);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING && playing() != null, 20);
        assertTrue(playing(), List.of("Harbor Lights", "Paper Satellites", "Copper Sky", "Slow Parade", "Station ID", "Northbound").contains(playing()));

        // From a search, then next / previous through the station's streams (wrapping)
        car().onPlayFromSearch("Tech Minute", null);
        waitFor(() -> "Tech Minute: Radio in the Car".equals(playing()), 10);
        car().onSkipToNext();
        waitFor(() -> "Studio Session: The Lumen Keys".equals(playing()), 10);
        car().onSkipToNext(); // wraps to the live stream, with its status
        waitFor(() -> List.of("Morning Briefing", "Tech Minute", "Studio Session: Harbor Lights").contains(playing()), 10);
        car().onSkipToPrevious();
        waitFor(() -> "Studio Session: The Lumen Keys".equals(playing()), 10);
        ExoPlayer exo = (ExoPlayer) field(auto, "player");
        waitFor(() -> exo.getCurrentPosition() > 1000, 10);
        car().onPause();
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED, 5);
        long at = exo.getCurrentPosition();
        car().onPlay(); // resumes the episode where it was paused
        assertTrue(exo.getCurrentPosition() >= at);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING, 10);
        car().onStop();
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED && playback().getPosition() == 0, 5);

        // Ids outside the lists are refused with an error state
        for (String bad : new String[]{"9_0", "0_99", "x", "0", "-1_0"}) {
            car().onPause();
            waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED, 5);
            car().onPlayFromMediaId(bad, null);
            waitFor(() -> state() == PlaybackStateCompat.STATE_ERROR, 5);
        }

        // A station's streams: its live stream, then every on-demand episode of its RSS feed
        assertEquals(List.of(talk + "_0=Live Stream: Talk Live", talk + "_1=Daily Desk: Bridges and Ferries",
                talk + "_2=Tech Minute: Radio in the Car", talk + "_3=Studio Session: The Lumen Keys"), shown.get(talk));
    }

    @Test
    public void singleStationWithOneStreamPlaysAtOnce() throws Exception {
        // The Auto config a previous run stored for a one-stream station
        try (InputStream in = new URL("https://radio.streamhost.example/dx/v11/auto_config.cfm?stationCallSign=KGEO").openStream()) {
            Files.write(Paths.get(app.getExternalCacheDir().getAbsolutePath(), "android_auto_config"), in.readAllBytes());
        }
        connect();
        browse("rootId");
        waitFor(() -> shown.containsKey("rootId"), 5);
        assertEquals(List.of("0_0=Live Stream: Listen Live"), shown.get("rootId"));
        waitFor(() -> "Listen Live".equals(playing()) && state() == PlaybackStateCompat.STATE_PLAYING, 10);
    }

    /** Android Auto's stand-in: the connection state its car app library's provider answers. */
    public static class CarConnection extends ContentProvider {
        static int state;

        @Override
        public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{"CarConnectionState"});
            c.addRow(new Object[]{state});
            return c;
        }

        // Nothing else is asked of it
        @Override public boolean onCreate() { return true; }
        @Override public String getType(@NonNull Uri uri) { return null; }
        @Override public Uri insert(@NonNull Uri uri, ContentValues values) { return null; }
        @Override public int delete(@NonNull Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(@NonNull Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private void carReports(int state) {
        CarConnection.state = state;
        app.sendBroadcast(new Intent("androidx.car.app.connection.action.CAR_CONNECTION_UPDATED"));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void carConnectionStopsThePhonePlaybackUntilItEnds() {
        Robolectric.buildContentProvider(CarConnection.class).create("androidx.car.app.connection");
        CarConnection.state = 0;
        launch(null, null);
        waitFor(() -> player.isPlaying() && "live".equals(app.currentStreamMode), 40);

        carReports(2);
        assertTrue(app.isInCarMode);
        assertFalse(player.isPlaying());
        view(R.id.button_play).performClick();
        run(500);
        assertFalse(player.isPlaying());

        carReports(0);
        assertFalse(app.isInCarMode);
        view(R.id.button_play).performClick();
        waitFor(() -> player.isPlaying(), 10);
    }
}
