/*
 * Tests of Util's config loading and location rules and of the activity's station list, checked
 * against the StandIn counters and requests. Two tests launch the activity and wait for the SONG
 * HISTORY screen; the others call Util or the app directly. Several of them use the app's "prefs"
 * SharedPreferences, where the favourite station and the device UUID are kept, so
 * stationMenuFirstOnlyWithoutFavourite writes with commit and clears the prefs again.
 */
package com.weltera.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.onesignal.OneSignal;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import standin.StandIn;

// Other stations, the device UUID and push registration, and the location with its geo check, with their rules.
public class StationsTest extends AppTestBase {

    /**
     * Builds a fix for isBetterLocation, with the time in milliseconds and the accuracy in metres,
     * where a smaller accuracy means a more precise fix.
     */
    private static Location location(String provider, double lat, double lon, long time, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(time);
        l.setAccuracy(accuracy);
        return l;
    }

    @Test
    public void otherStationsShowNowPlayingKeepFavouriteAndSwitchStation() {
        launch(null, null);
        // past the prerolls, whose end opens the start screen; a poll is open when the station changes
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SONG HISTORY") != null, 60);
        // The check at the end reopens polling after the switch and expects the new station's
        // question.
        pickMenu(GlobalAppClass.MENU_ID_POLLING_BLOCK_START);
        pickMenu(GlobalAppClass.MENU_ID_OTHER_STATIONS);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("OTHER STATIONS") != null, 10);
        ListView list = view(R.id.list_other_stations);
        waitFor(() -> list.getChildCount() >= 2, 20);
        // Row 2 is built into the view made for row 0, as a list reuses rows; its slogan and
        // now-playing text must be its own.
        View kgeo = list.getAdapter().getView(2, list.getAdapter().getView(0, null, list), list); // a row handed back for reuse
        TextView kgeoNow = kgeo.findViewById(R.id.station_nowplaying), firstNow = list.getChildAt(0).findViewById(R.id.station_nowplaying);
        assertEquals("", kgeoNow.getText().toString()); // fetched off the UI thread, shown when it comes
        // Both the visible first row and the built row must get their now-playing text.
        waitFor(() -> kgeoNow.length() > 0 && firstNow.length() > 0, 10);
        assertEquals("Weltera Radio 102.9", ((TextView) list.getChildAt(0).findViewById(R.id.station_slogan)).getText().toString());
        assertEquals("Weltera Country (Tennessee)", ((TextView) kgeo.findViewById(R.id.station_slogan)).getText().toString());
        List<String> songs = List.of("Harbor Lights - The Lumen Keys", "Paper Satellites - Nova Reed", "Copper Sky - The Lumen Keys",
                "Slow Parade - Mira & The Tides", "Station ID - Weltera Radio", "Northbound - Cass Ember");
        // The first station's song changes over time, so any song of the rotation is accepted.
        String nowPlaying = firstNow.getText().toString();
        assertTrue(nowPlaying, songs.contains(nowPlaying));
        assertEquals("Live Stream", kgeoNow.getText().toString());

        SharedPreferences prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        View star = list.getChildAt(1).findViewById(R.id.favorite_station);
        // Starring row 1 stores its index, call sign and token as the favourite and shows an
        // alert.
        star.performClick();
        assertEquals(1, prefs.getInt("favorite_station", -1));
        assertEquals("WPOD", prefs.getString("favorite_station_callsign", null));
        assertEquals("WPOD_TOKEN_7", prefs.getString("favorite_station_authtoken", null));
        assertEquals("Favorite Station", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("This station will open each time you start the app.", lastAlert());
        // The alert is dismissed and the looper idled before the star's drawable is checked.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(getMainLooper()).idle();
        assertEquals(R.drawable.star_filled, shadowOf(star.getBackground()).getCreatedFromResId());
        // A second tap clears the favourite: the index goes back to the default of -1 and the call
        // sign is removed.
        star.performClick();
        assertEquals(-1, prefs.getInt("favorite_station", -1));
        assertNull(prefs.getString("favorite_station_callsign", null));
        shadowOf(getMainLooper()).idle();
        assertEquals(R.drawable.star_empty, shadowOf(star.getBackground()).getCreatedFromResId());

        // Choosing row 1 must fetch WPOD's config once, seen as a rise of one in the counter, and
        // must switch the call sign and the title.
        int configs = StandIn.count("config:WPOD");
        list.performItemClick(list.getChildAt(1), 1, 1);
        Toolbar toolbar = view(R.id.toolBar);
        waitFor(() -> toolbar.getTitle().toString().equals("Weltera Talk"), 20);
        assertEquals(configs + 1, StandIn.count("config:WPOD"));
        assertEquals("WPOD", app.callSign);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("LOGIN") != null, 20);
        pickMenu(GlobalAppClass.MENU_ID_POLLING_BLOCK_START);
        run(300);
        // The poll reopened after the switch shows the new station's question.
        assertEquals("Should the daily desk start earlier?", ((TextView) view(R.id.poll_question)).getText().toString());
    }

    @Test
    public void stationMenuFirstOnlyWithoutFavourite() {
        // createAppConfig loads a station's config and sets showStationMenuFirst; in each of these
        // calls it must return true.
        Util util = new Util(app);
        assertTrue(util.createAppConfig("WPOD", "WPOD_TOKEN_7"));
        assertTrue(app.showStationMenuFirst);
        // commit writes synchronously, so the next createAppConfig sees the favourite; with a
        // favourite set, the station menu is no longer shown first.
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putInt("favorite_station", 1).commit();
        assertTrue(util.createAppConfig("WPOD", "WPOD_TOKEN_7"));
        assertFalse(app.showStationMenuFirst);
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().clear().commit();
        // With prefs cleared, the default station still does not show the menu first, so the flag
        // depends on the station's config as well as on the favourite.
        assertTrue(util.createAppConfig("W281CM", "YOUR_AUTH_TOKEN"));
        assertFalse(app.showStationMenuFirst);
    }

    @Test
    public void deviceUuidIsKeptSentWithConfigAndGivenToPush() {
        String uuid = app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("device_uuid", null);
        // Round-tripping through UUID.fromString gives back the same string only for a canonical
        // lowercase UUID, so the stored id must be in that form.
        assertEquals(uuid, UUID.fromString(uuid).toString());
        assertEquals(uuid, app.deviceUuid);
        app.deviceUuid = null;
        // onCreate runs again with the field cleared and must read the same id back from prefs
        // instead of making a new one.
        app.onCreate();
        assertEquals(uuid, app.deviceUuid);

        // With a null call sign and token, the default W281CM config is requested, and the request
        // must carry the device id.
        assertTrue(new Util(app).createAppConfig(null, null));
        assertTrue(StandIn.requests().stream().anyMatch(r -> r.contains("config_app.cfm") && r.contains("stationcallsign=W281CM") && r.contains("deviceId=" + uuid)));

        // Moves the main looper's clock 11 seconds ahead so that the delayed push setup has run;
        // the push user's external id must then be the device id.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(uuid, OneSignal.getUser().getExternalId());
    }

    @Test
    public void betterLocationRules() {
        Util util = new Util(app);
        long t = 1_000_000_000L;
        // The current best fix: network provider, 100 m accuracy, at time t.
        Location best = location("network", 40, -74, t, 100);
        // Any fix beats having none.
        assertTrue(util.isBetterLocation(best, null));
        // A fix 121 s newer wins even at 5000 m.
        assertTrue(util.isBetterLocation(location("network", 1, 1, t + 121_000, 5000), best));
        // A fix 121 s older loses even from GPS at 5 m.
        assertFalse(util.isBetterLocation(location("gps", 1, 1, t - 121_000, 5), best));
        // A fix 60 s older but more precise, at 50 m against 100 m, wins.
        assertTrue(util.isBetterLocation(location("gps", 1, 1, t - 60_000, 50), best));
        // A fix 60 s older and less precise, at 150 m, loses.
        assertFalse(util.isBetterLocation(location("network", 1, 1, t - 60_000, 150), best));
        // A newer fix that is no less precise wins, even from another provider.
        assertTrue(util.isBetterLocation(location("gps", 1, 1, t + 60_000, 100), best));
        // A newer fix 150 m worse wins from the same provider.
        assertTrue(util.isBetterLocation(location("network", 1, 1, t + 60_000, 250), best));
        // The same 150 m loss fails when the provider differs, gps against network.
        assertFalse(util.isBetterLocation(location("gps", 1, 1, t + 60_000, 250), best));
        // A fix 201 m worse loses even from the same provider, so the allowed loss lies between
        // 150 and 201 m.
        assertFalse(util.isBetterLocation(location("network", 1, 1, t + 60_000, 301), best));
    }

    @Test
    public void locationOutsideAreaStopsLiveStreamWithAlert() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch(null, null);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SONG HISTORY") != null && player.isPlaying(), 60);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        // A first network fix inside the area becomes the current position and is sent to
        // geo_check with its coordinates, and playback goes on with no alert.
        shadowOf(lm).simulateLocation(location(LocationManager.NETWORK_PROVIDER, 40.75, -73.99, now, 50));
        shadowOf(getMainLooper()).idle();
        assertEquals(40.75, app.curLat, 0);
        assertEquals(-73.99, app.curLon, 0);
        assertTrue(StandIn.requests().stream().anyMatch(r -> r.contains("geo_check.cfm") && r.contains("geoLat=40.75&geoLon=-73.99")));
        assertNull(lastAlert());
        assertTrue(player.isPlaying());

        // This fix is one second newer and more precise (20 m against 50 m), so it replaces the
        // first one. Its position is outside the area, so the alert shows and the live stream
        // stops.
        shadowOf(lm).simulateLocation(location(LocationManager.GPS_PROVIDER, 36.16, -86.78, now + 1000, 20));
        shadowOf(getMainLooper()).idle();
        assertEquals(36.16, app.curLat, 0);
        assertEquals("Not available here: The live stream is not available at your location.", lastAlert());
        assertFalse(player.isPlaying());
    }
}
