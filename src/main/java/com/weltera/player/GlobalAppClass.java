/*
 * Holds app-wide state as an Application subclass, which the fragments reach by casting the
 * application context. At startup it loads or creates a persistent device UUID in the "prefs"
 * preferences, starts the OneSignal SDK, and ten seconds later binds the OneSignal user to that
 * UUID. Most fields are public and set elsewhere. A few have defaults, so reads before
 * configuration find a value.
 */
package com.weltera.player;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GlobalAppClass extends Application {
    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
    public final String DEBUG_TAG = "CIRRUSDEBUG";

    public static final int NOTIFICATION_REQUEST_CODE = 789;
    public static final int LOCATION_REQUEST_CODE = 456;

    public Colors colors;
    public Urls urls;
    public int currentPoll;
    public Boolean isInCarMode = false;
    public Boolean isInBackup = false;
    public String currentFilePlaying;
    public ArrayList<Station> stations;
    public ArrayList<PodcastChannel> podcasts;
    public Advertising ads;
    public String streamStartMode;
    public String callSign;
    public String deviceUuid;
    public Double curLat;
    public Double curLon;
    public String deviceType = "p";
    public String deviceOrientation = "p";
    public String playSessionId;
    public String stationInfo;
    public Drawable albumArtDefaultDrawable;
    public String authToken;
    public String brandText;
    public String podcastViewTitle;
    public int shoutoutMaxDuration;
    public ArrayList<ListenerPoll> listenerPolls;
    public Boolean enableAlarmClock;
    public Boolean enableCustomAlarmSound;
    public Boolean enableSongAlerts;
    public Boolean enableSongRequest;
    public Boolean enableMediaRating;
    public Boolean enableShoutout;
    public Boolean enableDemographics;
    public String songAlertsPrefix_en;
    public String songAlertsPrefix_es;
    /**
     * Shared with FragmentSongAlerts, whose adapter displays this list directly.
     */
    public ArrayList<SongAlertItem> currentSongAlerts;
    public String initialCallSign;
    public Boolean userIsLoggedIn = false;
    /**
     * Starts as "" rather than null, so equals checks such as the one in the song history receiver
     * work before a mode is set.
     */
    public String currentStreamMode = "";
    public Boolean enableAlbumArt;
    public Boolean enableStream = true;
    public Long metadataUpdateOffset = 0L;
    public Boolean showStationMenuFirst;
    public Boolean enableAlbumArtUnderAd = true;
    public Boolean persistSongInfo = false;
    public String stationSlogan = "";
    public Double splashDisplayTime = 0.0;
    public Boolean didSendMediaRating = false;
    public Boolean enableShoutoutExtraFields = false;
    public Boolean isSleepTimerRunning = false;
    public Boolean podcastAutoStart = false;
    public Boolean hasHostedPodcasts = false;
    public int podcastLimitAuto = 50;

    public Boolean enableAccessControl;
    public String liveStreamMenuTitle;
    public Boolean enableAppStoreLinkShare;
    public Boolean enableSleepTimer;
    public String otherStationsTitle;
    /**
     * Each custom menu entry is a map from string keys to string values.
     */
    public List<Map<String, String>> customMenuItems;

    // Standard menu IDs
    public static final int MENU_ID_HOME = 900;
    public static final int MENU_ID_SONG_HISTORY = 901;
    public static final int MENU_ID_SONG_ALERTS = 902;
    public static final int MENU_ID_SHOUTOUT = 903;
    public static final int MENU_ID_SONG_REQUEST = 904;
    public static final int MENU_ID_PODCAST = 905;
    public static final int MENU_ID_INFO_CONTACT = 906;
    public static final int MENU_ID_OTHER_STATIONS = 907;
    public static final int MENU_ID_FACEBOOK  = 908;
    public static final int MENU_ID_INSTAGRAM = 909;
    public static final int MENU_ID_THREADS = 910;
    public static final int MENU_ID_TWITTER = 911;
    public static final int MENU_ID_YOUTUBE = 912;
    public static final int MENU_ID_NEWS = 913;
    public static final int MENU_ID_SPORTS = 914;
    public static final int MENU_ID_ENTERTAINMENT = 915;
    public static final int MENU_ID_ALARM_CLOCK = 916;
    public static final int MENU_ID_SLEEP_TIMER = 917;
    public static final int MENU_ID_SHARE = 918;
    public static final int MENU_ID_PRIVACY = 919;
    public static final int MENU_ID_EXIT = 920;

    // Polling menu ID range
    public static final int MENU_ID_POLLING_BLOCK_START = 1000;
    /**
     * The three ID groups, standard 900–920, polling 1000–1020 and custom 2000–2999, do not
     * overlap.
     */
    public static final int MENU_ID_POLLING_BLOCK_END = 1020;

    // Custom menu ID range
    public static final int MENU_ID_CUSTOM_BLOCK_START = 2000;
    public static final int MENU_ID_CUSTOM_BLOCK_END = 2999;

    // Menu list
    public List<MenuItem> menuList;
    /**
     * One menu entry: a group id, an item id from the ranges above, label text and an icon
     * resource id.
     */
    public static class MenuItem {
        int groupId;
        int id;
        String label;
        int iconRes;
        public MenuItem(int groupId, int id, String label, int iconRes) {
            this.groupId = groupId;
            this.id = id;
            this.label = label;
            this.iconRes = iconRes;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(DEBUG_TAG, "GlobalAppClass onCreate");

        // Get device UUID
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // The UUID is created once, saved with commit (a synchronous write) and read back on later
        // launches; the fragments read the same "device_uuid" key.
        if (sharedPrefs.getString("device_uuid", null) == null) {
            deviceUuid = UUID.randomUUID().toString();
            editor.putString("device_uuid", deviceUuid);
            editor.commit();
        } else {
            deviceUuid = sharedPrefs.getString("device_uuid", null);
        }
        Log.d(DEBUG_TAG, "Getting device UUID = " + deviceUuid);

        // OneSignal Initialization
        OneSignal.getDebug().setLogLevel(LogLevel.VERBOSE);
        // Verbose SDK logging is set just before this initialization.
        OneSignal.initWithContext(this, ONESIGNAL_APP_ID);

        // Bind device UUID to OneSignal ID
        Log.d(DEBUG_TAG,"Waiting 10s for OneSignal initialization to complete");
        // new Handler() uses the main looper here, since Application.onCreate runs on the main
        // thread; the delay is 10000 ms.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        // Logging out first and then logging in with deviceUuid ties the OneSignal
                        // user to this device's UUID.
                        OneSignal.logout();
                        OneSignal.login(deviceUuid);
                    }
                },10000);
    }

    /**
     * Logs a debug message under DEBUG_TAG.
     */
    public void LogD(String message) {
        Log.d(DEBUG_TAG, message);
    }
}
