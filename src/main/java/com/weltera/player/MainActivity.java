/*
 * Hosts the whole player app in one screen and starts it up in a fixed order. It builds the
 * station config on a background thread, applies its colours and menu, fades a splash screen, and
 * then walks through login, demographics, preroll and finish before the player is usable. It binds
 * to AudioPlayerService to control playback and listens for that service's metadata, position,
 * transport and fallback broadcasts. Each update is copied onto three sets of player widgets:
 * portrait sheet, landscape panel and mini bar. Live and on-demand podcast modes share the
 * transport buttons; GlobalAppClass holds the state shared with the service and fragments, and
 * several Timers run ad rotation, blackout re-checks and a per-minute analytics event.
 */
package com.weltera.player;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class pulls everything together and is a fragment activity that houses:
 *  a) the nav drawer,
 *  b) the 'sheet' bottom sheet with the full-size player along with
 *  c) any other fragments/views which pop up when a new menu item is selected
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Application object cast to GlobalAppClass; its fields (stream mode, colours, urls, podcasts,
     * flags) are the mutable state read and written by this activity, its receivers and timer
     * tasks.
     */
    private GlobalAppClass appConfig;
    private SharedPreferences sharedPreferences;
    private Util util;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private ActionBarDrawerToggle toggle;
    private DrawerLayout drawerLayout;
    private RelativeLayout splashLayout;
    private ImageView splashImage;
    private LinearLayout mainContentWrapper;
    private FrameLayout mainContent;
    private RelativeLayout volumeLayout;
    private Button buttonVolume;
    private SeekBar seekBarVolume;
    private LinearLayout bottomSheet;
    private RelativeLayout miniPlayer;
    private TextView title;
    private TextView titleLand;
    private TextView titleMini;
    private TextView artistAlbum;
    private TextView artistAlbumLand;
    private TextView artistAlbumMini;
    private ConstraintLayout fullsizePlayer;
    private ConstraintLayout fullsizePlayerLand;
    private LinearLayout bottomButtonsLayout;
    private ImageView albumArt;
    private ImageView albumArtLand;
    private ImageView albumArtMini;
    private SeekBar seekbarProgress;
    private SeekBar seekbarProgressLand;
    private SeekBar.OnSeekBarChangeListener seekbarListener;
    private TextView currentTime;
    private TextView currentTimeLand;
    private TextView totalTime;
    private TextView totalTimeLand;
    private Button buttonPlay;
    private Button buttonPlayLand;
    private Button buttonPlayMini;
    private Button buttonPrev;
    private Button buttonPrevLand;
    private Button buttonPrevMini;
    private Button buttonNext;
    private Button buttonNextLand;
    private Button buttonNextMini;
    private Button buttonVoteUp;
    private Button buttonVoteUpLand;
    private Button buttonVoteDown;
    private Button buttonVoteDownLand;
    private Button buttonRepeat;
    private Button buttonRepeatLand;
    private Button buttonShuffle;
    private Button buttonShuffleLand;
    private Button buttonAlertAdd;
    private Button buttonAlertAddLand;
    private Button buttonMore;
    private Button buttonMoreLand;
    /**
     * Controls the bottom sheet that holds the mini player and the full-size portrait player; its
     * state callback and onSlide below cross-fade the two.
     */
    private BottomSheetBehavior bottomSheetBehavior;
    private Drawable menuIcon;
    private LinearLayout parentOfAllLayouts;
    private ImageView logo;
    private ImageView dragHandle;
    private WebView adView;
    private WebView adViewLand;
    private WebView analyticsWebview;
    /**
     * Set in onCreate when the instrumented test class can be loaded; many paths then skip ads,
     * geolocation checks, blackout checks and alerts.
     */
    private Boolean isInUITest = false;
    private Intent audioIntent;
    private ServiceConnection audioPlayerServiceConnection;
    private AudioPlayerService audioPlayerService;
    /**
     * currentTitle, currentArtist and currentAlbum are filled only by the "updateMetadata"
     * broadcast and reused by voting, song alerts and the more-options dialog; they stay null
     * until the first metadata arrives.
     */
    private String currentTitle;
    private String currentArtist;
    private String currentAlbum;
    /**
     * Copied from each "updatePosition" broadcast so a later vote can send the current track's
     * duration and start timestamp with the rating.
     */
    private long durationForMediaRate;
    private String startTsForMediaRate;
    /**
     * Mini player height read from its layout params in onCreate; onSlide scales this value rather
     * than the current height, so repeated slides do not compound.
     */
    private int miniPlayerOrigHeight;
    /**
     * Repeating banner timer created by bannerAdRotator("start"); cancelled on screen off, on a
     * restart and in onDestroy.
     */
    private Timer bannerAdTimer;
    /**
     * Mirrors the drawer lock set by setMenuButton; the toolbar icon listener also checks it
     * because a locked drawer alone does not stop the toggle's click listener from opening it.
     */
    private Boolean menuButtonEnabled = true;
    /**
     * Becomes true once a station is picked in selectNewStation, so the next processConfig run
     * skips the station list and goes to the splash and start sequence.
     */
    private Boolean didAlreadySelectStation = false;
    /**
     * Tracks mute for the volume button; also set by the volume seek bar when its progress reaches
     * or leaves 0.
     */
    private Boolean isMuted = false;
    /**
     * False until returnFromPrerolls; while false the play button does nothing and the bottom
     * sheet is held collapsed.
     */
    private Boolean prerollsDone = false;
    /**
     * True while the landscape player panel replaces the bottom sheet; decides which ad WebView
     * getBannerAd loads and whether attachFragment may show the sheet.
     */
    private Boolean shouldShowLandPlayer = false;
    /**
     * Volume to restore on unmute, in the service's 0.0–1.0 range; updated when the volume slider
     * is released or when muting.
     */
    private float origVolume = 0;
    /**
     * 0 = repeat off, 1 = repeat current file, 2 = repeat all; cycled by setRepeatMode and read by
     * decideNextFile.
     */
    private int repeatMode = 0;
    /**
     * 0 = off, 1 = shuffle; turning either repeat or shuffle on clears the other.
     */
    private int shuffleMode = 0;
    /**
     * Fires a "one_minute_play" analytics event every 60 s while the player reports playing or
     * buffering; replaced on each such state and cancelled on pause.
     */
    private Timer oneMinutePlayTimer;
    /**
     * One-shot timer that re-checks blackout status after the delay the last check returned; each
     * run may schedule the next.
     */
    private Timer blackoutCheckTimer;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Location fields are set only when fine location permission is already granted at onCreate;
     * otherwise they stay null and onDestroy skips removing updates.
     */
    public LocationManager locationManager;
    public MyLocationListener locationListener;
    public Location previousBestLocation = null;

    /**
     * Sets up the whole screen in one pass. It detects car and test mode, asks for permissions,
     * finds every view and binds the audio service. It then registers the player and screen
     * receivers and wires all listeners, and last of all starts processConfig, which later reveals
     * the layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // When a car connection is detected, playback is stopped and isInCarMode is set; playLive,
        // playFile and playAudioAd all check that flag and refuse to start audio while it is true.
        AutoConnectionDetector autoConnectionDetector = new AutoConnectionDetector(this);
        autoConnectionDetector.setListener(new AutoConnectionDetector.OnCarConnectionStateListener() {
            @Override
            public void onCarConnected() {
                appConfig.isInCarMode = true;
                audioPlayerService.mediaStop();
                Log.d("CIRRUSDEBUG", "onCarConnected");
            }
            @Override
            public void onCarDisconnected() {
                appConfig.isInCarMode = false;
                Log.d("CIRRUSDEBUG", "onCarDisconnected");
            }
        });
        // The listener above takes effect only after this registration; it is never unregistered
        // in onDestroy.
        autoConnectionDetector.registerCarConnectionReceiver();

        // Detect if we're in UI Test mode
        try {
            // Succeeds only when the instrumented test class is on the classpath, which is the
            // case in a test APK, so a normal install always lands in the catch branch.
            Class.forName("com.weltera.player.ExampleInstrumentedTest");
            isInUITest = true;
        } catch (ClassNotFoundException e) {
            isInUITest = false;
        }

        // Initialize a bunch of stuff
        appConfig = (GlobalAppClass) getApplicationContext();
        // Util receives this activity as its context; it is used for config creation, network
        // calls, alerts and conversions throughout.
        util = new Util(this);
        // The same "prefs" file is written by returnFromDemographics and read here for the saved
        // device id and favourite station.
        sharedPreferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // Initialize Firebase
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Turns off crash report collection for this process; analytics events below are still
        // logged.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);

        // Check to see what default orientation will be
        int orientation = getResources().getConfiguration().orientation;
        // Stores the starting orientation as "l" or "p"; these single-letter codes are compared
        // with deviceType ("p" or "t") wherever the code picks the portrait or landscape player.
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                appConfig.deviceOrientation = "l";
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                appConfig.deviceOrientation = "p";
                break;
            // Square and undefined orientations fall through to portrait, so deviceOrientation is
            // never left unset.
            case Configuration.ORIENTATION_SQUARE:
            case Configuration.ORIENTATION_UNDEFINED:
                appConfig.deviceOrientation = "p";
        }

        // Request notification permissions from the user if Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Notification permission exists only from API 33, so older devices skip the request
            // entirely.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED){
                this.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, GlobalAppClass.NOTIFICATION_REQUEST_CODE);
            }
        }

        // Request location permissions and start tracking user's location
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            // When permission is missing, only the request is made here; no location listener is
            // registered in this branch, so location updates start only on a later launch with the
            // permission already granted.
            this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, GlobalAppClass.LOCATION_REQUEST_CODE);
        } else {
            // The listener writes the latest accepted fix into appConfig.curLat and curLon, which
            // the geolocation checks read.
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            locationListener = new MyLocationListener();
            // Updates arrive at most once a minute (1000 * 60 ms) and only after moving at least
            // 100 m.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 * 60, 100, locationListener);
            try {
                // A device without a GPS provider makes this call throw IllegalArgumentException;
                // catching it keeps the network-provider registration above in force.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000 * 60, 100, locationListener);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // Get our main layout views
        parentOfAllLayouts = findViewById(R.id.parent_of_all_layouts);
        // The root layout stays hidden until processConfig has applied the station colours and
        // menu, so unthemed views are never shown.
        parentOfAllLayouts.setVisibility(View.INVISIBLE);
        toolbar = findViewById(R.id.toolBar);
        navigationView = findViewById(R.id.nav_view);
        drawerLayout = findViewById(R.id.drawer);
        splashLayout = findViewById(R.id.splash_layout);
        splashImage = findViewById(R.id.splash_image);
        mainContentWrapper = findViewById(R.id.main_content_wrapper);
        mainContent = findViewById(R.id.main_content);
        volumeLayout = findViewById(R.id.volume_layout);
        buttonVolume = findViewById(R.id.button_volume);
        seekBarVolume = findViewById(R.id.seekbar_volume);
        bottomSheet = findViewById(R.id.bottom_sheet);
        miniPlayer = findViewById(R.id.mini_player);
        title = findViewById(R.id.title);
        titleLand = findViewById(R.id.title_land);
        titleMini = findViewById(R.id.title_mini);
        artistAlbum = findViewById(R.id.artist_album);
        artistAlbumLand = findViewById(R.id.artist_album_land);
        artistAlbumMini = findViewById(R.id.artist_album_mini);
        fullsizePlayer = findViewById(R.id.fullsize_player);
        fullsizePlayerLand = findViewById(R.id.fullsize_player_land);
        bottomButtonsLayout = findViewById(R.id.bottom_buttons_layout);
        albumArt = findViewById(R.id.album_art);
        albumArtLand = findViewById(R.id.album_art_land);
        albumArtMini = findViewById(R.id.album_art_mini);
        seekbarProgress = findViewById(R.id.seekbar_progress);
        seekbarProgressLand = findViewById(R.id.seekbar_progress_land);
        // Create seek bar thumb
        seekbarProgress.setThumb(AppCompatResources.getDrawable(this, R.drawable.slider_thumb));
        seekbarProgressLand.setThumb(AppCompatResources.getDrawable(this, R.drawable.slider_thumb));
        currentTime = findViewById(R.id.current_time);
        currentTimeLand = findViewById(R.id.current_time_land);
        totalTime = findViewById(R.id.total_time);
        totalTimeLand = findViewById(R.id.total_time_land);
        buttonPlay = findViewById(R.id.button_play);
        buttonPlayLand = findViewById(R.id.button_play_land);
        buttonPlayMini = findViewById(R.id.button_play_mini);
        buttonPrev = findViewById(R.id.button_prev);
        buttonPrevLand = findViewById(R.id.button_prev_land);
        buttonPrevMini = findViewById(R.id.button_prev_mini);
        buttonNext = findViewById(R.id.button_next);
        buttonNextLand = findViewById(R.id.button_next_land);
        buttonNextMini = findViewById(R.id.button_next_mini);
        buttonVoteUp = findViewById(R.id.button_voteup);
        buttonVoteUpLand = findViewById(R.id.button_voteup_land);
        buttonVoteDown = findViewById(R.id.button_votedown);
        buttonVoteDownLand = findViewById(R.id.button_votedown_land);
        buttonRepeat = findViewById(R.id.button_repeat);
        buttonRepeatLand = findViewById(R.id.button_repeat_land);
        buttonShuffle = findViewById(R.id.button_shuffle);
        buttonShuffleLand = findViewById(R.id.button_shuffle_land);
        buttonAlertAdd = findViewById(R.id.button_alert_add);
        buttonAlertAddLand = findViewById(R.id.button_alert_add_land);
        buttonMore = findViewById(R.id.button_more);
        buttonMoreLand = findViewById(R.id.button_more_land);
        dragHandle = findViewById(R.id.drag_handle);
        adView = findViewById(R.id.ad_view);
        adViewLand = findViewById(R.id.ad_view_land);

        // Initialize analytics webview needed for the GA4 tag
        WebView.setWebContentsDebuggingEnabled(true);
        // A hidden WebView that loads a hosted analytics page; JavaScript and DOM storage are
        // turned on because that page runs script and keeps storage.
        analyticsWebview = findViewById(R.id.analytics_webview);
        WebSettings analyticsWebSettings = analyticsWebview.getSettings();
        analyticsWebSettings.setJavaScriptEnabled(true);
        analyticsWebSettings.setDomStorageEnabled(true);
        analyticsWebview.setWebChromeClient(new WebChromeClient());
        // Setting a WebViewClient keeps page loads inside this WebView instead of handing them to
        // a browser; the empty callbacks ignore load progress and errors.
        analyticsWebview.setWebViewClient( new WebViewClient() {
            public void onPageFinished(WebView view, String url) {}
            public void onPageStarted(WebView view, String url, Bitmap icon) {}
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
        });
        analyticsWebview.loadUrl("https://radio.streaming-host.example/dx/v11/ga4_android.html");

        // Set up the service for our audio player
        audioPlayerServiceConnection = new ServiceConnection() {
            // audioPlayerService stays null until this callback runs, so any code that calls it
            // before binding completes would fail with a NullPointerException.
            @Override
            public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
                Log.d("CIRRUSDEBUG", "onServiceConnected");
                // The binder is cast to the service's own binder type to reach the running service
                // instance directly.
                audioPlayerService = ((AudioPlayerService.AudioServiceBinder) serviceBinder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only logs; the service reference is kept, so calls after a disconnect still
                // reach the old instance.
                Log.d("CIRRUSDEBUG", "onServiceDisconnected");
            }
        };

        // Bind the service right now
        audioIntent = new Intent(this, AudioPlayerService.class);
        // BIND_AUTO_CREATE creates the service if needed; the later startForegroundService calls
        // in the play methods keep it running independently of this binding.
        bindService(audioIntent, audioPlayerServiceConnection, Context.BIND_AUTO_CREATE);

        // Set up the audio broadcast receiver methods
        // Handles updates to the notification player and app UI from within the AudioPlayerService
        playerReceiver = new BroadcastReceiver() {
            // Receives the service's broadcasts and turns each action into UI updates or playback
            // decisions; it runs on the main thread, so views can be touched directly.
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions without a case are ignored; only the five actions added to the filter
                // below can reach this switch.
                switch (intent.getAction()) {
                    case "updateMetadata":
                        // The metadata fields are saved here before any other use because voting,
                        // song alerts and the more-options dialog read them later.
                        currentTitle = intent.getStringExtra("title");
                        currentArtist = intent.getStringExtra("artist");
                        currentAlbum = intent.getStringExtra("album");
                        // With album art enabled, the cover URL from the broadcast is loaded into
                        // all three image views; otherwise the configured default drawable is
                        // used. Disk and memory caches are skipped, so each load fetches anew even
                        // when the URL repeats.
                        if (appConfig.enableAlbumArt) {
                            Glide.with(MainActivity.this).load(intent.getStringExtra("cover")).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into( albumArt );
                            Glide.with(MainActivity.this).load(intent.getStringExtra("cover")).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into( albumArtLand );
                            Glide.with(MainActivity.this).load(intent.getStringExtra("cover")).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into( albumArtMini );
                        } else {
                            Glide.with(MainActivity.this).load(appConfig.albumArtDefaultDrawable).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into( albumArt );
                            Glide.with(MainActivity.this).load(appConfig.albumArtDefaultDrawable).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into( albumArtLand );
                            Glide.with(MainActivity.this).load(appConfig.albumArtDefaultDrawable).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into( albumArtMini );
                        }
                        // Vote buttons appear only for live streams with rating enabled; each new
                        // song resets them to the transport colour and clears didSendMediaRating
                        // so a vote can be cast again.
                        if (appConfig.enableMediaRating && appConfig.currentStreamMode.equals("live")) {
                            buttonVoteUp.setVisibility(View.VISIBLE);
                            buttonVoteUpLand.setVisibility(View.VISIBLE);
                            buttonVoteDown.setVisibility(View.VISIBLE);
                            buttonVoteDownLand.setVisibility(View.VISIBLE);
                            buttonVoteUp.getBackground().setTint( Color.parseColor("#"+appConfig.colors.transport) );
                            buttonVoteUpLand.getBackground().setTint( Color.parseColor("#"+appConfig.colors.transport) );
                            buttonVoteDown.getBackground().setTint( Color.parseColor("#"+appConfig.colors.transport) );
                            buttonVoteDownLand.getBackground().setTint( Color.parseColor("#"+appConfig.colors.transport) );
                            // Enable the rating to be sent again for this new song
                            appConfig.didSendMediaRating = false;
                        }
                        // The more-options buttons are shown for every metadata update, unlike
                        // votes and alerts, which depend on config flags.
                        buttonMore.setVisibility(View.VISIBLE);
                        buttonMoreLand.setVisibility(View.VISIBLE);
                        // With song alerts on, the add-alert buttons are shown and tinted by
                        // whether this song is already in the user's alert list.
                        if (appConfig.enableSongAlerts) {
                            buttonAlertAdd.setVisibility(View.VISIBLE);
                            buttonAlertAddLand.setVisibility(View.VISIBLE);
                            boolean isCurrentSongInAlerts = false;
                            // Linear scan of the saved alerts; a match needs exact, case-sensitive
                            // equality on both title and artist. With an empty list the loop does
                            // not run and the buttons get the transport tint.
                            for (int a = 0; a < appConfig.currentSongAlerts.size(); a++) {
                                SongAlertItem alertItem = appConfig.currentSongAlerts.get(a);
                                if (alertItem.title.equals(intent.getStringExtra("title")) && alertItem.artist.equals(intent.getStringExtra("artist"))) {
                                    Log.d("CIRRUSDEBUG", "Song Alert MATCH => " + intent.getStringExtra("title"));
                                    isCurrentSongInAlerts = true;
                                    buttonAlertAdd.getBackground().setTint( Color.parseColor("#"+appConfig.colors.text) );
                                    buttonAlertAddLand.getBackground().setTint( Color.parseColor("#"+appConfig.colors.text) );
                                }
                            }
                            // Text colour marks a song already in the alert list; transport colour
                            // marks one that can still be added.
                            if (isCurrentSongInAlerts) {
                                buttonAlertAdd.getBackground().setTint( Color.parseColor("#"+appConfig.colors.text) );
                                buttonAlertAddLand.getBackground().setTint( Color.parseColor("#"+appConfig.colors.text) );
                            } else {
                                buttonAlertAdd.getBackground().setTint( Color.parseColor("#"+appConfig.colors.transport) );
                                buttonAlertAddLand.getBackground().setTint( Color.parseColor("#"+appConfig.colors.transport) );
                            }
                        }
                        // Builds the combined artist/album line from a string resource with two
                        // arguments.
                        String artistAlbumString = getString(R.string.artist_album_string, currentArtist, currentAlbum);
                        // When the result ends with the separator, as it does when the album part
                        // is empty, every " • " occurrence is removed. For example, "Artist • "
                        // becomes "Artist".
                        if (artistAlbumString.endsWith(" • ")) {
                            artistAlbumString = artistAlbumString.replace(" • ", "");
                        }
                        title.setText(currentTitle);
                        titleLand.setText(currentTitle);
                        titleMini.setText(currentTitle);
                        artistAlbum.setText(artistAlbumString);
                        artistAlbumLand.setText(artistAlbumString);
                        artistAlbumMini.setText(artistAlbumString);
                        // With bnrDisplayFor 0 there is no rotation timer, so a fresh banner is
                        // requested on each song change instead.
                        if (appConfig.ads.bnrDisplayFor == 0) {
                            getBannerAd();
                        }
                        break;
                    // Updates the time labels and progress bars from the service's millisecond
                    // elapsed and duration values.
                    case "updatePosition":
                        long elapsed = intent.getLongExtra("elapsed", 0);
                        long duration = intent.getLongExtra("duration", 0);
                        // The latest duration and start timestamp are kept for a vote on the
                        // current track.
                        durationForMediaRate = duration;
                        startTsForMediaRate = intent.getStringExtra("startTs");
                        // Progress as a percentage: elapsed 90000 ms of duration 180000 ms gives
                        // 50.0. A duration of 0 gives Infinity when elapsed is positive and NaN
                        // when both are 0.
                        double percent = elapsed / (double)duration * 100.0f;
                        // Falls back to a generic live-stream display when the track has run past
                        // its length and song info is not kept, or when a live stream has no
                        // status URL. The time labels, bars, art and track-specific buttons are
                        // then reset or hidden.
                        if ( (percent > 100.0f && !appConfig.persistSongInfo) || (appConfig.urls.status == null && appConfig.currentStreamMode.equals("live")) ) {
                            title.setText( getString(R.string.live_stream) );
                            titleLand.setText( getString(R.string.live_stream) );
                            titleMini.setText( getString(R.string.live_stream) );
                            artistAlbum.setText(getString(R.string.blank));
                            artistAlbumLand.setText(getString(R.string.blank));
                            artistAlbumMini.setText(getString(R.string.blank));
                            currentTime.setText(getString(R.string.time_placeholder));
                            currentTimeLand.setText(getString(R.string.time_placeholder));
                            totalTime.setText(getString(R.string.time_placeholder));
                            totalTimeLand.setText(getString(R.string.time_placeholder));
                            seekbarProgress.setProgress(100);
                            seekbarProgressLand.setProgress(100);
                            Glide.with(MainActivity.this).load(appConfig.urls.albumArtDefault).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into( albumArt );
                            Glide.with(MainActivity.this).load(appConfig.urls.albumArtDefault).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into( albumArtLand );
                            Glide.with(MainActivity.this).load(appConfig.urls.albumArtDefault).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into( albumArtMini );
                            buttonVoteUp.setVisibility(View.GONE);
                            buttonVoteUpLand.setVisibility(View.GONE);
                            buttonVoteDown.setVisibility(View.GONE);
                            buttonVoteDownLand.setVisibility(View.GONE);
                            buttonAlertAdd.setVisibility(View.GONE);
                            buttonAlertAddLand.setVisibility(View.GONE);
                            buttonMore.setVisibility(View.GONE);
                            buttonMoreLand.setVisibility(View.GONE);
                        } else {
                            // Milliseconds become whole seconds before formatting, so 185400 ms
                            // shows as 185 s; the fraction is dropped, not rounded.
                            currentTime.setText(util.secondsToHmsString((int) (elapsed / 1000)));
                            currentTimeLand.setText(util.secondsToHmsString((int) (elapsed / 1000)));
                            totalTime.setText(util.secondsToHmsString((int) (duration / 1000)));
                            totalTimeLand.setText(util.secondsToHmsString((int) (duration / 1000)));
                            // Rounded to the nearest whole percent, e.g. 49.6 becomes 50. A NaN
                            // percent rounds to 0.
                            seekbarProgress.setProgress((int) Math.round(percent));
                            seekbarProgressLand.setProgress((int) Math.round(percent));
                        }
                        // Forces a redraw of both bars so the new progress shows at once.
                        seekbarProgress.invalidate();
                        seekbarProgressLand.invalidate();
                        break;
                    // The player state string ("buffering", "playing" or "paused") drives the
                    // play/pause icons and the one-minute analytics timer.
                    case "updateTransport":
                        updatePlaybackState(intent.getStringExtra("playerState"));
                        break;
                    case "filePlaybackEnded":
                        Log.d("CIRRUSDEBUG", "File playback ended...");
                        // When an on-demand file ends, repeat and shuffle modes choose what plays
                        // next.
                        decideNextFile();
                        break;
                    // The service asks for the backup path. The current stream is stopped and,
                    // when podcasts exist, the first playable file starts; the alert then says so.
                    case "toggleStreamBackup":
                        Log.d("CIRRUSDEBUG", "Entered stream backup mode");
                        // Stopping first ensures the failed stream is not still running when a
                        // podcast file starts.
                        audioPlayerService.mediaStop();
                        String alertMessage = getString(R.string.backup_message);
                        if (appConfig.podcasts.size() > 0) {
                            alertMessage = alertMessage + " " + getString(R.string.enjoy_podcast);
                            // playFirstFile switches the UI into on-demand mode through playFile,
                            // so the alert text and the UI agree.
                            playFirstFile();
                        }
                        util.showAlert(MainActivity.this, getString(R.string.sorry), alertMessage);
                        break;
                }
            }
        };

        // Initialize our media player receiver
        IntentFilter intentFilter = new IntentFilter();
        // Only these five actions are delivered to playerReceiver.
        intentFilter.addAction("updateTransport");
        intentFilter.addAction("updateMetadata");
        intentFilter.addAction("updatePosition");
        intentFilter.addAction("filePlaybackEnded");
        intentFilter.addAction("toggleStreamBackup");
        // RECEIVER_NOT_EXPORTED restricts delivery to broadcasts from this app, which is where the
        // audio service and fragments send from.
        ContextCompat.registerReceiver(this, playerReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Setup broadcast receivers for Screen On and Off
        IntentFilter filterScreenOn = new IntentFilter();
        // Screen on/off events start and stop banner rotation so ads are not refreshed while the
        // screen is off.
        filterScreenOn.addAction(Intent.ACTION_SCREEN_ON);
        filterScreenOn.addAction(Intent.ACTION_SCREEN_OFF);
        // From API 33 a receiver registered at runtime must declare an export flag, so this branch
        // passes one; older versions take the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenOnReceiver, filterScreenOn, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(screenOnReceiver, filterScreenOn);
        }

        // The toolbar acts as the action bar so the drawer toggle can place its navigation icon
        // there.
        setSupportActionBar(toolbar);
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
        menuIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu, null);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        // The built-in animated drawer indicator is turned off and a custom menu icon is used
        // instead; processConfig later tints that icon.
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setHomeAsUpIndicator(menuIcon);

        // Captured before any slide so onSlide can scale from the full height.
        miniPlayerOrigHeight = miniPlayer.getLayoutParams().height;
        // The selected state lets these single-line labels scroll when their layout uses marquee
        // ellipsizing.
        title.setSelected(true);
        titleLand.setSelected(true);
        titleMini.setSelected(true);
        artistAlbum.setSelected(true);
        artistAlbumLand.setSelected(true);
        artistAlbumMini.setSelected(true);
        // The volume slider starts at full, matching isMuted = false and the unmute icon.
        seekBarVolume.setProgress(100);
        // Zero padding lets the progress bars span the full width of their containers.
        seekbarProgress.setPadding(0,0,0,0);
        seekbarProgressLand.setPadding(0,0,0,0);

        // BottomSheetBehavior must come from the sheet view itself so the state and slide
        // callbacks below act on it.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

        // Set up listener for the "hamburger" menu icon
        toggle.setToolbarNavigationClickListener(item -> {
            // When menuButtonEnabled is false (during login, demographics, preroll or the first
            // station list) the icon does nothing, even though the toggle still receives clicks.
            if (menuButtonEnabled) {
                if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });

        // Set up listener for all menu item selections
        navigationView.setNavigationItemSelectedListener(item -> {
            // Each menu id either opens a fragment, opens an external link or runs an action; ids
            // come from the menu that processConfig builds from appConfig.menuList.
            int id = item.getItemId();
            navigationView.setCheckedItem(id);
            // Every branch passes true to attachFragment, so the bottom UI is shown for every menu
            // destination.
            Boolean shouldShowUiElements = true;

            // Home switches an on-demand session back to live. It then shows the sheet player in
            // portrait; in landscape it shows the side panel with song history in the main area.
            if (id == GlobalAppClass.MENU_ID_HOME) {
                if (appConfig.currentStreamMode.equals("ondemand")) {
                    playLive();
                }
                if (appConfig.deviceType.equals("p") || appConfig.deviceOrientation.equals("p")) {
                    showFullPlayer();
                } else {
                    showLandPlayer(true);
                    attachFragment(new FragmentSongHistory(), "SONG HISTORY", shouldShowUiElements);
                }
            } else if (id == GlobalAppClass.MENU_ID_SONG_HISTORY) {
                attachFragment(new FragmentSongHistory(), "SONG HISTORY", shouldShowUiElements);
            } else if (id == GlobalAppClass.MENU_ID_INFO_CONTACT) {
                attachFragment(new FragmentInfoContact(), "INFO / CONTACT", shouldShowUiElements);
            } else if (id == GlobalAppClass.MENU_ID_SONG_REQUEST) {
                attachFragment(new FragmentSongRequest(), "SONG REQUEST", shouldShowUiElements);
            } else if (id == GlobalAppClass.MENU_ID_SONG_ALERTS) {
                attachFragment(new FragmentSongAlerts(), "SONG ALERTS", shouldShowUiElements);
            } else if (id == GlobalAppClass.MENU_ID_SHOUTOUT) {
                attachFragment(new FragmentShoutout(), "SHOUT-OUT", shouldShowUiElements);
            } else if (id == GlobalAppClass.MENU_ID_OTHER_STATIONS) {
                attachFragment(new FragmentOtherStations(), "OTHER STATIONS", shouldShowUiElements);
            } else if (id >= GlobalAppClass.MENU_ID_POLLING_BLOCK_START && id <= GlobalAppClass.MENU_ID_POLLING_BLOCK_END) {
                // The poll index is the offset within the polling id block:
                // MENU_ID_POLLING_BLOCK_START + 2 selects poll 2.
                appConfig.currentPoll = id - GlobalAppClass.MENU_ID_POLLING_BLOCK_START;
                attachFragment(new FragmentListenerPolling(), "LISTENER POLLING", shouldShowUiElements);
                // The "listenerPollChanged" broadcast is sent 200 ms later, after the fragment
                // transaction committed just above has had a chance to run.
                new android.os.Handler().postDelayed(
                        () -> {
                            Intent i = new Intent();
                            i.setAction("listenerPollChanged");
                            sendBroadcast(i);
                        },
                        200);
            } else if (id == GlobalAppClass.MENU_ID_FACEBOOK) {
                openBrowserIntent(appConfig.urls.facebook.toString());
                drawerLayout.closeDrawer(GravityCompat.START);
            } else if (id == GlobalAppClass.MENU_ID_INSTAGRAM) {
                openBrowserIntent(appConfig.urls.instagram.toString());
                drawerLayout.closeDrawer(GravityCompat.START);
            } else if (id == GlobalAppClass.MENU_ID_THREADS) {
                openBrowserIntent(appConfig.urls.threads.toString());
                drawerLayout.closeDrawer(GravityCompat.START);
            } else if (id == GlobalAppClass.MENU_ID_TWITTER) {
                openBrowserIntent(appConfig.urls.twitter.toString());
                drawerLayout.closeDrawer(GravityCompat.START);
            } else if (id == GlobalAppClass.MENU_ID_YOUTUBE) {
                openBrowserIntent(appConfig.urls.youtube.toString());
                drawerLayout.closeDrawer(GravityCompat.START);
            } else if (id == GlobalAppClass.MENU_ID_NEWS) {
                appConfig.urls.currentRss = appConfig.urls.newsRss;
                attachFragment(new FragmentRssReader(), "RSS READER - NEWS", shouldShowUiElements);
            } else if (id == GlobalAppClass.MENU_ID_SPORTS) {
                appConfig.urls.currentRss = appConfig.urls.sportsRss;
                attachFragment(new FragmentRssReader(), "RSS READER - SPORTS", shouldShowUiElements);
            } else if (id == GlobalAppClass.MENU_ID_ENTERTAINMENT) {
                appConfig.urls.currentRss = appConfig.urls.entertainmentRss;
                attachFragment(new FragmentRssReader(), "RSS READER - ENTERTAINMENT", shouldShowUiElements);
            } else if (id == GlobalAppClass.MENU_ID_PODCAST) {
                attachFragment(new FragmentPodcast(), "PODCASTS", shouldShowUiElements);
            } else if (id >= GlobalAppClass.MENU_ID_CUSTOM_BLOCK_START && id <= GlobalAppClass.MENU_ID_CUSTOM_BLOCK_END) {
                int customMenuIndex = id - GlobalAppClass.MENU_ID_CUSTOM_BLOCK_START;
                // Custom items map to entries in appConfig.customMenuItems with "externalUrl" and
                // "shouldPause" keys; the index is the offset within the custom id block.
                String customMenuUrl = appConfig.customMenuItems.get(customMenuIndex).get("externalUrl");
                boolean shouldPauseAudio = appConfig.customMenuItems.get(customMenuIndex).get("shouldPause").equals("1");
                openBrowserIntent(customMenuUrl);
                drawerLayout.closeDrawer(GravityCompat.START);
                // Only the string "1" pauses audio; any other value leaves playback running while
                // the link opens.
                if (shouldPauseAudio) {
                    audioPlayerService.mediaStop();
                }
            } else if (id == GlobalAppClass.MENU_ID_ALARM_CLOCK) {
                attachFragment(new FragmentAlarmClock(), "ALARM CLOCK", shouldShowUiElements);
            } else if (id == GlobalAppClass.MENU_ID_SLEEP_TIMER) {
                attachFragment(new FragmentSleepTimer(), "SLEEP TIMER", shouldShowUiElements);
            } else if (id == GlobalAppClass.MENU_ID_SHARE) {
                util.openShareSheet(MainActivity.this);
                drawerLayout.closeDrawer(GravityCompat.START);
            } else if (id == GlobalAppClass.MENU_ID_PRIVACY) {
                // Opens the fixed privacy page in an external browser and closes the drawer.
                openBrowserIntent("https://www.streaming-host.example/mobile-app-privacy/?ASSTNID=STATION_ID");
                drawerLayout.closeDrawer(GravityCompat.START);
            } else if (id == GlobalAppClass.MENU_ID_EXIT) {
                // Exit app
                if (audioPlayerService != null) {
                    // The notification is removed and the service unbound before exit; when the
                    // service never bound, both steps are skipped.
                    audioPlayerService.removeNotification();
                    unbindService(audioPlayerServiceConnection);
                }
                // System.exit ends the whole process immediately; onDestroy cleanup such as timer
                // cancelling and receiver unregistering does not run.
                System.exit(0);
            }
            return true;
        });

        // Set up listener for slides and states of the bottom sheet
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            // Each settled sheet state snaps visibility and alpha to the end values of the
            // cross-fade in onSlide and logs a screen view.
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Log state change to Firebase
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, getClass().getSimpleName());
                // Expanded shows only the full player and fades the main content out entirely.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    miniPlayer.setVisibility(View.GONE);
                    fullsizePlayer.setVisibility(View.VISIBLE);
                    miniPlayer.setAlpha(0.0f);
                    fullsizePlayer.setAlpha(1.0f);
                    mainContent.setAlpha(0.0f);
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "FULL SIZE PLAYER");
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    miniPlayer.setVisibility(View.VISIBLE);
                    fullsizePlayer.setVisibility(View.GONE);
                    miniPlayer.setAlpha(1.0f);
                    fullsizePlayer.setAlpha(0.0f);
                    mainContent.setAlpha(1.0f);
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "MINI PLAYER");
                } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    // Before prerolls finish a drag is cancelled by forcing the sheet back to
                    // collapsed. Afterwards both players are made visible so onSlide can
                    // cross-fade them.
                    if (!prerollsDone) {
                        // Setting the state from inside this callback makes the sheet animate
                        // back, which calls this callback again with STATE_COLLAPSED.
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    } else {
                        miniPlayer.setVisibility(View.VISIBLE);
                        fullsizePlayer.setVisibility(View.VISIBLE);
                    }
                }
                // Write bundle to Firebase
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // slideOffset runs from 0 (collapsed) to 1 (expanded). The full player fades in
                // while the mini player and main content fade out.
                fullsizePlayer.setAlpha( slideOffset );
                miniPlayer.setAlpha( 1.0f - slideOffset );
                mainContent.setAlpha( 1.0f - slideOffset );
                // The mini player shrinks in step with the slide: with an original height of 200
                // px and an offset of 0.25 the new height is round(200 * 0.75) = 150 px, and at
                // offset 1 it is 0.
                int newMiniPlayerHeight = Math.round( miniPlayerOrigHeight * (1.0f - slideOffset) );
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, newMiniPlayerHeight);
                miniPlayer.setLayoutParams(layoutParams);
            }
        });

        // Set up a listener for a click on the mini player which entails opening the full size player
        bottomSheet.setOnClickListener(new View.OnClickListener() {
            // A tap on the sheet opens the full player only after prerolls; before that it keeps
            // the sheet collapsed.
            @Override
            public void onClick(View v) {
                if (!prerollsDone) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    showFullPlayer();
                }
            }
        });

        // Shared listener for the volume and progress seek bars
        seekbarListener = new SeekBar.OnSeekBarChangeListener() {
            // One listener serves the volume bar and both progress bars, telling them apart by
            // view id; the progress bars only have it attached while an on-demand file is loaded.
            @Override
            public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
                // The volume icon tracks the slider live while dragging: exactly 0 shows the muted
                // icon and mutes.
                if (seekBar.getId() == R.id.seekbar_volume) {
                    if (progress == 0) {
                        isMuted = true;
                        buttonVolume.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_speaker_slash));
                    } else {
                        isMuted = false;
                        buttonVolume.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_speaker_wave_2));
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(@NonNull SeekBar seekBar) {}
            // Seeking and volume changes are applied only when the finger lifts, so dragging does
            // not send a stream of requests to the service.
            @Override
            public void onStopTrackingTouch(@NonNull SeekBar seekBar) {
                // Progress bars seek only in on-demand mode; their 0–100 progress is passed on as
                // a percentage.
                if (seekBar.getId() == R.id.seekbar_progress || seekBar.getId() == R.id.seekbar_progress_land) {
                    if (appConfig.currentStreamMode.equals("ondemand")) {
                        seekTo( seekBar.getProgress() );
                    }
                } else if (seekBar.getId() == R.id.seekbar_volume) {
                    // Slider progress 0–100 becomes the service's 0.0–1.0 volume, e.g. 40 becomes
                    // 0.4, and is remembered for unmute.
                    origVolume = seekBarVolume.getProgress() / 100.0f;
                    audioPlayerService.setVolume( origVolume );
                }
            }
        };
        // Only the volume bar gets the listener here; playFile attaches it to the progress bars
        // and playLive removes it again.
        seekBarVolume.setOnSeekBarChangeListener(seekbarListener);

        // Our shared listener for all the other buttons
        View.OnClickListener onClick = new View.OnClickListener() {
            // Handles every transport and song-action button, matching portrait, landscape and
            // mini variants by id, so each copy behaves the same.
            @Override
            public void onClick(View view) {
                // Play, pause
                if (view.getId() == R.id.button_play || view.getId() == R.id.button_play_mini || view.getId() == R.id.button_play_land) {
                    // The play button does nothing until prerolls are done, so the start sequence
                    // cannot be skipped.
                    if (prerollsDone) {
                        togglePlayback();
                    }
                    // Skip Previous
                } else if (view.getId() == R.id.button_prev || view.getId() == R.id.button_prev_mini || view.getId() == R.id.button_prev_land) {
                    if (appConfig.currentStreamMode.equals("ondemand")) {
                        playPrev();
                    }
                    // Skip Next
                } else if (view.getId() == R.id.button_next || view.getId() == R.id.button_next_mini || view.getId() == R.id.button_next_land) {
                    if (appConfig.currentStreamMode.equals("ondemand")) {
                        playNext();
                    }
                    // Repeat
                } else if (view.getId() == R.id.button_repeat || view.getId() == R.id.button_repeat_land) {
                    if (appConfig.currentStreamMode.equals("ondemand")) {
                        setRepeatMode();
                    }
                    // Shuffle
                } else if (view.getId() == R.id.button_shuffle || view.getId() == R.id.button_shuffle_land) {
                    if (appConfig.currentStreamMode.equals("ondemand")) {
                        setShuffleMode();
                    }
                    // Volume Mute / Unmute
                } else if (view.getId() == R.id.button_volume) {
                    // Unmute restores origVolume in the service and on the slider, e.g. 0.4
                    // becomes slider progress 40.
                    if (isMuted) {
                        isMuted = false;
                        audioPlayerService.setVolume(origVolume);
                        seekBarVolume.setProgress( Math.round( origVolume * 100.0f ) );
                        buttonVolume.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_speaker_wave_2));
                    } else {
                        isMuted = true;
                        // The service's current volume is saved before setting 0 so unmuting can
                        // return to it.
                        origVolume = audioPlayerService.getVolume();
                        audioPlayerService.setVolume(0.0f);
                        seekBarVolume.setProgress( 0 );
                        buttonVolume.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_speaker_slash));
                    }
                    // Vote up or down
                } else if (view.getId() == R.id.button_voteup || view.getId() == R.id.button_votedown || view.getId() == R.id.button_voteup_land || view.getId() == R.id.button_votedown_land) {
                    // Votes are accepted only in live mode; the up/down choice is derived from
                    // which button id was pressed.
                    if (appConfig.currentStreamMode.equals("live")) {
                        boolean isUpVoteButton = (view.getId() == R.id.button_voteup || view.getId() == R.id.button_voteup_land);

                        // The rating is sent synchronously and returns a list whose first map has
                        // "isError", "vote" and "newVote" string values; the dialog and tint
                        // depend on those.
                        List<Map<String, String>> ratingResult = util.sendMediaRating(isUpVoteButton, currentTitle, currentArtist, currentAlbum, durationForMediaRate, startTsForMediaRate);
                        // Any value other than the string "false" counts as an error, resets all
                        // vote buttons to the transport colour and shows the generic error alert.
                        if (ratingResult.get(0).get("isError").equals("false")) {
                            appConfig.didSendMediaRating = true;
                            // When the sent vote equals the new vote it was recorded and only the
                            // pressed direction is highlighted. Otherwise the vote counts as
                            // cancelled, both directions are reset and didSendMediaRating goes
                            // back to false.
                            if (ratingResult.get(0).get("vote").equals(ratingResult.get(0).get("newVote"))) {
                                if (isUpVoteButton) {
                                    buttonVoteUp.getBackground().setTint( Color.parseColor("#"+appConfig.colors.text) );
                                    buttonVoteUpLand.getBackground().setTint( Color.parseColor("#"+appConfig.colors.text) );
                                } else {
                                    buttonVoteDown.getBackground().setTint( Color.parseColor("#"+appConfig.colors.text) );
                                    buttonVoteDownLand.getBackground().setTint( Color.parseColor("#"+appConfig.colors.text) );
                                }
                                util.showAlert(MainActivity.this, getString(R.string.vote_result), getString(R.string.vote_success));
                            } else {
                                appConfig.didSendMediaRating = false;
                                buttonVoteUp.getBackground().setTint( Color.parseColor("#"+appConfig.colors.transport) );
                                buttonVoteUpLand.getBackground().setTint( Color.parseColor("#"+appConfig.colors.transport) );
                                buttonVoteDown.getBackground().setTint( Color.parseColor("#"+appConfig.colors.transport) );
                                buttonVoteDownLand.getBackground().setTint( Color.parseColor("#"+appConfig.colors.transport) );
                                util.showAlert(MainActivity.this, getString(R.string.vote_result), getString(R.string.vote_cancelled));
                            }
                        } else {
                            appConfig.didSendMediaRating = false;
                            buttonVoteUp.getBackground().setTint( Color.parseColor("#"+appConfig.colors.transport) );
                            buttonVoteUpLand.getBackground().setTint( Color.parseColor("#"+appConfig.colors.transport) );
                            buttonVoteDown.getBackground().setTint( Color.parseColor("#"+appConfig.colors.transport) );
                            buttonVoteDownLand.getBackground().setTint( Color.parseColor("#"+appConfig.colors.transport) );
                            util.showAlert(MainActivity.this, getString(R.string.sorry), getString(R.string.sorry_error));
                        }
                    }
                    // Add Song Alert
                } else if (view.getId() == R.id.button_alert_add || view.getId() == R.id.button_alert_add_land) {
                    // Adding an alert needs live mode and a saved "device_uuid"; without the id
                    // the tap does nothing.
                    if (appConfig.currentStreamMode.equals("live")) {
                        String deviceUuid = sharedPreferences.getString("device_uuid", null);
                        if (deviceUuid != null) {
                            String alertsPrefixCapString;
                            String alertsPrefixLowString;
                            // The prefix text is chosen by the default locale's display language;
                            // any language other than "español" uses the English prefix. One
                            // capitalised and one lower-case form feed the alert strings.
                            if (Locale.getDefault().getDisplayLanguage().equals("español")) {
                                alertsPrefixCapString = util.capitalizeString(appConfig.songAlertsPrefix_es);
                                alertsPrefixLowString = appConfig.songAlertsPrefix_es.toLowerCase();
                            } else {
                                alertsPrefixCapString = util.capitalizeString(appConfig.songAlertsPrefix_en);
                                alertsPrefixLowString = appConfig.songAlertsPrefix_en.toLowerCase();
                            }

                            // True means the song was newly added: the buttons are highlighted and
                            // a "songAlertAdded" broadcast lets other screens refresh. False is
                            // reported as already present.
                            if ( util.addSongAlert(deviceUuid, currentTitle, currentArtist) ) {
                                buttonAlertAdd.getBackground().setTint( Color.parseColor("#"+appConfig.colors.text) );
                                buttonAlertAddLand.getBackground().setTint( Color.parseColor("#"+appConfig.colors.text) );
                                util.showAlert( MainActivity.this, getString(R.string.song_alert, alertsPrefixCapString), getString(R.string.song_alert_added, alertsPrefixLowString, alertsPrefixLowString) );
                                Intent i = new Intent();
                                i.setAction("songAlertAdded");
                                sendBroadcast(i);
                            } else {
                                util.showAlert( MainActivity.this, getString(R.string.song_alert, alertsPrefixCapString), getString(R.string.song_alert_already, alertsPrefixLowString) );
                            }
                        }
                    }
                    // Show more options
                } else if (view.getId() == R.id.button_more || view.getId() == R.id.button_more_land) {
                    // Builds a dialog whose first three entries are fixed actions and whose
                    // remaining entries are the keys of the artist URL map, in that map's
                    // iteration order.
                    if (appConfig.currentStreamMode.equals("live")) {
                        HashMap<String, String> artistUrlsHashMap = util.getArtistUrls(currentArtist);
                        ArrayList<String> urlKeys = new ArrayList<>();
                        urlKeys.add(getString(R.string.songfacts));
                        urlKeys.add(getString(R.string.artist_info));
                        urlKeys.add(getString(R.string.more_albums));

                        // A HashMap has no defined order, so the external links may appear in any
                        // order after the three fixed entries.
                        for (Map.Entry<String, String> entry : artistUrlsHashMap.entrySet()) {
                            urlKeys.add(entry.getKey());
                        }
                        // The labels array keeps the same order as urlKeys, so a tapped index maps
                        // back to its label.
                        final CharSequence[] menuLabels = urlKeys.toArray(new CharSequence[0]);
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setItems(menuLabels , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int item) {
                                // Indexes 0–2 open the hypermedia fragment with the action
                                // "songfacts", "artist_info" or "discography"; higher indexes open
                                // the URL stored under the tapped label.
                                if (item < 3) {
                                    attachFragment(new FragmentHyperMedia(), "HYPERMEDIA", true);
                                    String action = null;
                                    if (item == 0) {
                                        action = "songfacts";
                                    } else if (item == 1) {
                                        action = "artist_info";
                                    } else if (item == 2) {
                                        action = "discography";
                                    }
                                    final String finalAction = action;
                                    // The "hypermediaData" broadcast with action, artist and title
                                    // goes out 500 ms later, after the fragment transaction
                                    // committed just above has had a chance to run.
                                    new android.os.Handler().postDelayed(
                                            () -> {
                                                Intent i = new Intent();
                                                i.setAction("hypermediaData");
                                                i.putExtra("action", finalAction);
                                                i.putExtra("artist", currentArtist);
                                                i.putExtra("title", currentTitle);
                                                sendBroadcast(i);
                                            },
                                            500);
                                } else {
                                    // The tapped label is looked up as a key in the URL map, so
                                    // the label text must match a map key exactly.
                                    openBrowserIntent( artistUrlsHashMap.get( menuLabels[item] ) );
                                }
                            }
                        });
                        AlertDialog alert = builder.create();
                        // Removes the dialog's title area so only the list shows.
                        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        alert.show();
                        // Tints the dialog background light grey; the decor view exists only after
                        // show(), so this must follow it.
                        alert.getWindow().getDecorView().getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
        };
        // The same shared listener is attached to all twenty-two buttons.
        buttonPlay.setOnClickListener(onClick);
        buttonPlayLand.setOnClickListener(onClick);
        buttonPlayMini.setOnClickListener(onClick);
        buttonPrev.setOnClickListener(onClick);
        buttonPrevLand.setOnClickListener(onClick);
        buttonPrevMini.setOnClickListener(onClick);
        buttonNext.setOnClickListener(onClick);
        buttonNextLand.setOnClickListener(onClick);
        buttonNextMini.setOnClickListener(onClick);
        buttonRepeat.setOnClickListener(onClick);
        buttonRepeatLand.setOnClickListener(onClick);
        buttonShuffle.setOnClickListener(onClick);
        buttonShuffleLand.setOnClickListener(onClick);
        buttonVolume.setOnClickListener(onClick);
        buttonVoteUp.setOnClickListener(onClick);
        buttonVoteUpLand.setOnClickListener(onClick);
        buttonVoteDown.setOnClickListener(onClick);
        buttonVoteDownLand.setOnClickListener(onClick);
        buttonAlertAdd.setOnClickListener(onClick);
        buttonAlertAddLand.setOnClickListener(onClick);
        buttonMore.setOnClickListener(onClick);
        buttonMoreLand.setOnClickListener(onClick);

        // Settings for banner ad webviews
        WebSettings adSettings = adView.getSettings();
        // Both ad WebViews run JavaScript, because the ad page runs the script string that
        // onPageFinished injects.
        WebSettings adSettingsLand = adViewLand.getSettings();
        adSettings.setJavaScriptEnabled(true);
        adSettingsLand.setJavaScriptEnabled(true);

        // Allow JS interface for communicating between JS in webview and Java in app
        final MainActivity.JavaScriptInterface myJavaScriptInterface
                = new MainActivity.JavaScriptInterface(this);
        // Each ad WebView gets its own bridge object, exposed to page script as "JSInterface".
        final MainActivity.JavaScriptInterface myJavaScriptInterfaceLand
                = new MainActivity.JavaScriptInterface(this);

        // Opens tapped banner ad links in an external app instead of inside the webview
        WebViewClient client = new WebViewClient() {
            // Every link tapped in an ad goes to an external app through ACTION_VIEW and returns
            // true, so the ad WebView itself never navigates away.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // With no app to open the link, startActivity throws; the catch shows a toast
                // instead of crashing.
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                try {
                    view.getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "No application found to handle this action.", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            // Callback when the page finished loading for banner ad
            @Override
            public void onPageFinished(WebView view, String url) {
                // If we're in UI Test mode, just hide the webview, don't load anything into it
                if (isInUITest) {
                    // In test mode the ad view is hidden and no script runs.
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                    // The script chosen by getBannerAd is evaluated only after the ad page has
                    // finished loading, so the page's own functions exist when it runs.
                    view.evaluateJavascript(appConfig.ads.jsStringToRender, null);
                }
            }
        };
        // Page script can call JSInterface.sendData, which brings the album art back into view.
        adView.addJavascriptInterface(myJavaScriptInterface, "JSInterface");
        adViewLand.addJavascriptInterface(myJavaScriptInterfaceLand, "JSInterface");
        // One client instance serves both ad WebViews; it acts only on the view passed into each
        // callback.
        adView.setWebViewClient(client);
        adViewLand.setWebViewClient(client);
        // A transparent background lets the player show through any empty part of the ad view.
        adView.setBackgroundColor(Color.TRANSPARENT);
        adViewLand.setBackgroundColor(Color.TRANSPARENT);

        // Take current station loaded out of SharedPrefs and process app config
        if (sharedPreferences.getInt("favorite_station", -1) >= 0) {
            processConfig(
                    sharedPreferences.getString("favorite_station_callsign", null),
                    sharedPreferences.getString("favorite_station_authtoken", null) );
        } else {
            processConfig(null, null);
        }
    }

    @Override
    public void onResume() {
        // Every return to the foreground stops AlarmAudioService, so an alarm started while the
        // app was away does not keep playing over the player.
        super.onResume();
        // Stop any existing playback of local files via AlarmAudioService
        stopService(new Intent(this, AlarmAudioService.class));
    }

    /**
     * Cancels the three timers and location updates, then unregisters both receivers and unbinds
     * the service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the banner timer reference is also cleared; the other timers are cancelled but
        // their references are kept.
        if (bannerAdTimer != null) {
            bannerAdTimer.cancel();
            bannerAdTimer.purge();
            bannerAdTimer = null;
        }
        if (oneMinutePlayTimer != null) {
            oneMinutePlayTimer.cancel();
            oneMinutePlayTimer.purge();
        }
        if (blackoutCheckTimer != null) {
            blackoutCheckTimer.cancel();
            blackoutCheckTimer.purge();
        }
        // The location listener exists only when permission was already granted at onCreate, hence
        // the null check.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        // Unregistering or unbinding something that was never registered or bound throws, so all
        // three steps share one catch. An exception in the first step skips the other two.
        try {
            unregisterReceiver(playerReceiver);
            unregisterReceiver(screenOnReceiver);
            unbindService(audioPlayerServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles rotation without recreating the activity, which implies the manifest declares
     * orientation changes as handled here.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        Log.d("CIRRUSDEBUG", "onConfigurationChanged");
        // Anything other than landscape counts as portrait.
        appConfig.deviceOrientation = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ? "l" : "p";
        // Tablets ("t") follow the sensor and switch between the side panel and the bottom sheet;
        // phones are pinned to portrait and keep the sheet player.
        if (appConfig.deviceType.equals("t")) {
            // If we have a tablet, follow the sensor orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            // On tablets, landscape shows the side player panel and portrait goes back to the
            // bottom sheet.
            if (appConfig.deviceOrientation.equals("l")) {
                showLandPlayer(true);
            } else if (appConfig.deviceOrientation.equals("p")) {
                showLandPlayer(false);
            }
        } else {
            // If we have a phone, force vertical orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // A new banner is requested so it loads into whichever ad WebView the new layout uses.
        getBannerAd();
        super.onConfigurationChanged(newConfig);
    }

    // Opens up and shows the full size player view inside the bottom sheet
    public void showFullPlayer() {
        // Closes the drawer and expands the sheet, hiding the mini player first so it does not
        // flash during the expand.
        drawerLayout.closeDrawer(GravityCompat.START);
        miniPlayer.setVisibility(View.GONE);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // If we're in live stream mode and not playing, start playing now
        if ( appConfig.currentStreamMode.equals("live") && !audioPlayerService.isPlaying() ) {
            // Opening the full player in live mode starts the stream when nothing is playing.
            playLive();
        }
    }

    // Shows the landscape player view - most likely on a tablet device
    private void showLandPlayer(Boolean show) {
        // Toggles the landscape panel in place of the bottom sheet and adjusts the main content
        // margins to match.
        Log.d("CIRRUSDEBUG", "showLandPlayer("+show+")");
        drawerLayout.closeDrawer(GravityCompat.START);
        // Saved first because attachFragment and getBannerAd read it while this method runs.
        shouldShowLandPlayer = show;
        // The content wrapper gets new full-size layout params; only the bottom margin differs
        // between the two modes.
        CoordinatorLayout.LayoutParams newParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (show) {
            fullsizePlayerLand.setVisibility(View.VISIBLE);
            bottomSheet.setVisibility(View.GONE);
            // The fragment currently in the main area is shown again through attachFragment, which
            // reapplies the bottom UI visibility for landscape.
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_content);
            if (f != null) {
                attachFragment(f, f.getTag(), true);
            }
            // The side panel does not overlap content, so no bottom margin is needed.
            newParams.setMargins(0, 0, 0, 0);
        } else {
            fullsizePlayerLand.setVisibility(View.GONE);
            bottomSheet.setVisibility(View.VISIBLE);
            // In portrait a 100 dp bottom margin leaves room for the collapsed sheet below the
            // content.
            newParams.setMargins(0, 0, 0, util.dpToPx(MainActivity.this, 100));
        }
        mainContentWrapper.setLayoutParams(newParams);
        // Live playback starts automatically only after prerolls, so rotating during the start
        // sequence does not begin the stream early.
        if ( appConfig.currentStreamMode.equals("live") && !audioPlayerService.isPlaying() && prerollsDone ) {
            playLive();
        }
    }

    /**
     * Locks or unlocks the drawer and gates the toolbar icon. The onboarding steps lock it and the
     * finish step unlocks it.
     */
    public void setMenuButton(Boolean enabled) {
        menuButtonEnabled = enabled;
        drawerLayout.setDrawerLockMode( (enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED) );
    }

    // This is our primary config engine which takes the callsign and authtoken as parameters
    // If a user has already used the app, they will have a callsign/authtoken combo saved in prefs so that will be used instead
    private void processConfig(String callsign, String authtoken) {
        // createAppConfig runs on a worker thread so building the config does not block the UI
        // thread; all view changes are posted back with runOnUiThread.
        Thread createConfigThread = new Thread(() -> {
            // Create the app config
            boolean createAppConfigResult = util.createAppConfig(callsign, authtoken);
            // A false result only logs. The layout set invisible in onCreate stays hidden, so the
            // screen shows nothing further.
            if (createAppConfigResult) {
                // We're back in the UI thread this is run in
                runOnUiThread(() -> {
                    // Set local variables to programmatically change the activity
                    // Tablets follow the sensor orientation, phones stay in portrait
                    if (appConfig.deviceType.equals("t")) {
                        // Orientation follows the config's device type: tablets rotate with the
                        // sensor, other devices stay in portrait.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    // An empty station slogan falls back to the app name in the toolbar.
                    if ( !appConfig.stationSlogan.equals("") ) {
                        toolbar.setTitle( appConfig.stationSlogan );
                    } else {
                        toolbar.setTitle( R.string.app_name );
                    }

                    // Config colours are hex strings without "#"; the prefix is added before each
                    // parseColor, which throws on a malformed value.
                    parentOfAllLayouts.setBackgroundColor(Color.parseColor("#"+appConfig.colors.background));
                    // Prefixing "#33" turns a six-digit colour into ARGB with alpha 0x33 (51 of
                    // 255, about 20 %). For example "#33" + "112233" gives a faint version of that
                    // colour.
                    fullsizePlayer.setBackgroundColor(Color.parseColor("#33"+appConfig.colors.background));
                    // The mini player always gets the same translucent black, independent of
                    // station colours.
                    miniPlayer.setBackgroundColor(Color.parseColor("#33000000"));
                    // An empty background image URL keeps the plain background colour set just
                    // above.
                    if (!appConfig.urls.backgroundImage.equals("")) {
                        // The image loads asynchronously and replaces the background colour once
                        // ready; the application context ties the request to the app rather than
                        // this activity.
                        Glide.with(getApplicationContext())
                                .load(appConfig.urls.backgroundImage)
                                .into(new CustomTarget<Drawable>() {
                                    @Override
                                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                        parentOfAllLayouts.setBackground(resource);
                                    }
                                    @Override public void onLoadCleared(@Nullable Drawable placeholder) { }
                                });
                    }
                    // MULTIPLY tints the menu icon with the text colour while keeping its shape.
                    menuIcon.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + appConfig.colors.text), PorterDuff.Mode.MULTIPLY));
                    toolbar.setBackgroundColor(Color.parseColor("#" + appConfig.colors.titleBar));
                    toolbar.setTitleTextColor(Color.parseColor("#" + appConfig.colors.text));

                    Window window = getWindow();
                    // This flag is needed for setStatusBarColor to take effect.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.parseColor("#" + appConfig.colors.titleBar));

                    navigationView.setItemTextColor(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.text)));
                    navigationView.setBackgroundColor(Color.parseColor("#" + appConfig.colors.menu));
                    // menuAlpha is applied with Drawable.setAlpha, whose range is 0–255, so 255
                    // leaves the menu opaque.
                    navigationView.getBackground().setAlpha(appConfig.colors.menuAlpha);
                    navigationView.setItemIconTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.text)));

                    // The logo view lives in the drawer header, so it is found through the header
                    // view rather than the activity.
                    logo = navigationView.getHeaderView(0).findViewById(R.id.logo);
                    Glide.with(this).load(appConfig.urls.logo).into(logo);
                    dragHandle.getBackground().setTint(Color.parseColor("#" + appConfig.colors.main));
                    buttonVolume.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    seekBarVolume.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.transport)));
                    seekBarVolume.setThumbTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.transport)));
                    seekbarProgress.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.transport)));
                    seekbarProgress.setThumbTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.transport)));
                    seekbarProgressLand.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.transport)));
                    seekbarProgressLand.setThumbTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.transport)));
                    currentTime.setTextColor(Color.parseColor("#" + appConfig.colors.main));
                    currentTimeLand.setTextColor(Color.parseColor("#" + appConfig.colors.main));
                    totalTime.setTextColor(Color.parseColor("#" + appConfig.colors.main));
                    totalTimeLand.setTextColor(Color.parseColor("#" + appConfig.colors.main));
                    buttonPlay.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonPlayLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonPlayMini.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonPrev.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonPrevLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonPrevMini.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonNext.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonNextLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonNextMini.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonVoteUp.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonVoteUpLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonVoteDown.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonVoteDownLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonAlertAdd.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonAlertAddLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonMore.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    buttonMoreLand.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    title.setTextColor(Color.parseColor("#" + appConfig.colors.main));
                    titleLand.setTextColor(Color.parseColor("#" + appConfig.colors.main));
                    titleMini.setTextColor(Color.parseColor("#" + appConfig.colors.main));
                    artistAlbum.setTextColor(Color.parseColor("#" + appConfig.colors.main));
                    artistAlbumLand.setTextColor(Color.parseColor("#" + appConfig.colors.main));
                    artistAlbumMini.setTextColor(Color.parseColor("#" + appConfig.colors.main));
                    // Clear out any existing menu items
                    navigationView.getMenu().clear();
                    // Create our new programmatic menu
                    for (int i = 0; i < appConfig.menuList.size(); i++) {
                        // The drawer menu is rebuilt from menuList on every config load; each
                        // item's id is what the item listener above compares against.
                        GlobalAppClass.MenuItem itemInfo = appConfig.menuList.get(i);
                        // Items are checkable so setCheckedItem in the listener can mark the
                        // current screen.
                        navigationView.getMenu().add(itemInfo.groupId, itemInfo.id, 0, itemInfo.label).setIcon(itemInfo.iconRes).setCheckable(true);
                    }
                    // Views are set up. Now, we'll need to make our parent layout visible
                    parentOfAllLayouts.setVisibility(View.VISIBLE);

                    // Show the stations menu after user favorites their first station
                    if (appConfig.showStationMenuFirst && !didAlreadySelectStation) {
                        // The first run without a favourite station shows the station list with
                        // the drawer locked and no bottom UI; picking a station calls
                        // selectNewStation, which runs this method again.
                        setMenuButton(false);
                        attachFragment(new FragmentOtherStations(), "OTHER STATIONS", false);
                    } else {
                        // Bottom buttons are rebuilt from config, then the sheet, buttons and
                        // volume row stay hidden while the splash plays.
                        setupBottomButtons(util.createBottomButtons());
                        // The bottom UI is hidden during the splash and shown again when the fade
                        // ends.
                        bottomSheet.setVisibility(View.GONE);
                        bottomButtonsLayout.setVisibility(View.GONE);
                        volumeLayout.setVisibility(View.GONE);
                        // The splash uses the station background colour and logo so it matches the
                        // themed screen behind it.
                        splashLayout.setVisibility(View.VISIBLE);
                        splashLayout.setBackgroundColor(Color.parseColor("#" + appConfig.colors.background));
                        Glide.with(this).load(appConfig.urls.logo).into(splashImage);
                        // Fades the splash from fully opaque to transparent.
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                        // With a positive splashDisplayTime the fade lasts 3000 ms; otherwise it
                        // is instant.
                        alphaAnimation.setDuration(appConfig.splashDisplayTime > 0 ? 3000 : 0);
                        // The fade starts after splashDisplayTime milliseconds: with 2000 the logo
                        // stays 2 s and then fades for 3 s.
                        alphaAnimation.setStartOffset(appConfig.splashDisplayTime.longValue());
                        // fillAfter keeps the splash transparent after the animation ends.
                        alphaAnimation.setFillAfter(true);
                        splashLayout.startAnimation(alphaAnimation);
                        // The listener is set after startAnimation, but onAnimationEnd still fires
                        // because the animation runs on later frames.
                        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationRepeat(Animation a) {}
                            public void onAnimationStart(Animation a) {}
                            public void onAnimationEnd(Animation a) {
                                // The sheet comes back only when the landscape panel is not in
                                // use.
                                if (!shouldShowLandPlayer) {
                                    bottomSheet.setVisibility(View.VISIBLE);
                                }
                                bottomButtonsLayout.setVisibility(View.VISIBLE);
                                volumeLayout.setVisibility(View.VISIBLE);
                                splashLayout.setVisibility(View.GONE);
                                // Tests jump straight to "finish", skipping login, demographics
                                // and prerolls; normal runs start the sequence at "start".
                                if (isInUITest) {
                                    getNextMethod("finish");
                                } else {
                                    getNextMethod("start");
                                }
                            }
                        });
                    }
                });
            } else {
                // Something has gone wrong with creating the app config
                Log.d("CIRRUSDEBUG", "createAppConfig error");
            }
        });
        // Start the runnable up
        createConfigThread.start();
    }

    // Based on the defined 'first things first' mode, perform the appropriate action after the splash screen has been dismissed
    private void getNextMethod(String action) {
        // Steps through the start sequence: start → logindone → demographicsdone → finish. Steps
        // that need user input show a fragment and are resumed by checkLogin,
        // returnFromDemographics or returnFromPrerolls.
        Boolean shouldShowUiElements = true;
        Boolean hideUiElements = false;
        // Unknown action strings fall through the switch and do nothing.
        switch (action) {
            case "start":
                // The drawer stays locked through login, demographics and preroll and is unlocked
                // only in "finish".
                setMenuButton(hideUiElements);
                // Login is shown only when access control is on and the user is not logged in yet;
                // otherwise the next step runs at once.
                if (appConfig.enableAccessControl && !appConfig.userIsLoggedIn) {
                    attachFragment(new FragmentLogin(), "LOGIN", hideUiElements);
                } else {
                    getNextMethod("logindone");
                }
                break;
            // Demographics are skipped in tests and after returnFromDemographics has cleared
            // enableDemographics.
            case "logindone":
                if (appConfig.enableDemographics && !isInUITest) {
                    attachFragment(new FragmentDemographics(), "DEMOGRAPHICS", hideUiElements);
                } else {
                    getNextMethod("demographicsdone");
                }
                break;
            case "demographicsdone":
                // In car mode prerolls are skipped, because audio cannot play then anyway.
                if (appConfig.isInCarMode) {
                    getNextMethod("finish");
                } else {
                    // The preroll fragment shows the bottom UI only on phones or in portrait.
                    attachFragment(new FragmentPreroll(), "PREROLL", (appConfig.deviceType.equals("p") || appConfig.deviceOrientation.equals("p")) );
                }
                break;
            case "finish":
                // The menu is unlocked here for every start mode.
                setMenuButton(shouldShowUiElements);
                // Live start mode shows song history and opens the player, which starts the stream
                // through showFullPlayer or showLandPlayer.
                if (appConfig.streamStartMode.equals("live")) {
                    attachFragment(new FragmentSongHistory(), "SONG HISTORY", shouldShowUiElements);
                    if (appConfig.deviceType.equals("p") || appConfig.deviceOrientation.equals("p")) {
                        showFullPlayer();
                    } else {
                        showLandPlayer(true);
                    }
                } else if (appConfig.streamStartMode.equals("ondemand")) {
                    attachFragment(new FragmentPodcast(), "PODCASTS", shouldShowUiElements);
                    // Any other start mode value shows neither fragment and starts no playback.
                    if (appConfig.podcastAutoStart) {
                        playFirstFile();
                    }
                }
                // If we're in UI Test mode, don't get or start the banner timer for ads
                if (!isInUITest) {
                    // A positive bnrDisplayFor starts rotation, whose first tick runs at once in
                    // addition to the immediate getBannerAd call. Otherwise a single banner is
                    // loaded now and refreshed per song by the metadata receiver.
                    if (appConfig.ads.bnrDisplayFor > 0) {
                        getBannerAd();
                        bannerAdRotator("start");
                    } else {
                        getBannerAd();
                    }
                }
                break;
        }
    }

    // Set the repeat mode and change button icons and colors appropriately depending on mode
    public void setRepeatMode() {
        // Cycles 0 → 1 → 2 → 0 on each tap.
        repeatMode++;
        if (repeatMode > 2) {
            repeatMode = 0;
        }
        // Repeat one or repeat all turns shuffle off and greys its buttons, so at most one mode is
        // active.
        if (repeatMode > 0) {
            shuffleMode = 0;
            buttonShuffle.getBackground().setTint(Color.DKGRAY);
            buttonShuffleLand.getBackground().setTint(Color.DKGRAY);
        }
        switch (repeatMode) {
            case 0:
                buttonRepeat.setBackground(ContextCompat.getDrawable(this, R.drawable.repeat));
                buttonRepeatLand.setBackground(ContextCompat.getDrawable(this, R.drawable.repeat));
                buttonRepeat.getBackground().setTint(Color.DKGRAY);
                buttonRepeatLand.getBackground().setTint(Color.DKGRAY);
                Toast.makeText(this, getString(R.string.repeat_off), Toast.LENGTH_SHORT).show();
                break;
            case 1:
                buttonRepeat.setBackground(ContextCompat.getDrawable(this, R.drawable.repeat_one));
                buttonRepeatLand.setBackground(ContextCompat.getDrawable(this, R.drawable.repeat_one));
                buttonRepeat.getBackground().setTint( Color.parseColor("#"+appConfig.colors.transport) );
                buttonRepeatLand.getBackground().setTint( Color.parseColor("#"+appConfig.colors.transport) );
                Toast.makeText(this, getString(R.string.repeat_one), Toast.LENGTH_SHORT).show();
                break;
            case 2:
                buttonRepeat.setBackground(ContextCompat.getDrawable(this, R.drawable.repeat));
                buttonRepeatLand.setBackground(ContextCompat.getDrawable(this, R.drawable.repeat));
                buttonRepeat.getBackground().setTint( Color.parseColor("#"+appConfig.colors.transport) );
                buttonRepeatLand.getBackground().setTint( Color.parseColor("#"+appConfig.colors.transport) );
                Toast.makeText(this, getString(R.string.repeat_all), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    // Set the shuffle mode and change button icons and colors appropriately depending on mode
    private void setShuffleMode() {
        // Shuffle toggles between 0 and 1.
        shuffleMode++;
        if (shuffleMode > 1) {
            shuffleMode = 0;
        }
        // Turning shuffle on resets repeat to 0 and restores the plain repeat icon in grey.
        if (shuffleMode > 0) {
            repeatMode = 0;
            buttonRepeat.setBackground(ContextCompat.getDrawable(this, R.drawable.repeat));
            buttonRepeatLand.setBackground(ContextCompat.getDrawable(this, R.drawable.repeat));
            buttonRepeat.getBackground().setTint(Color.DKGRAY);
            buttonRepeatLand.getBackground().setTint(Color.DKGRAY);
        }
        switch (shuffleMode) {
            case 0:
                buttonShuffle.getBackground().setTint(Color.DKGRAY);
                buttonShuffleLand.getBackground().setTint(Color.DKGRAY);
                Toast.makeText(this, getString(R.string.shuffle_off), Toast.LENGTH_SHORT).show();
                break;
            case 1:
                buttonShuffle.getBackground().setTint( Color.parseColor("#"+appConfig.colors.transport) );
                buttonShuffleLand.getBackground().setTint( Color.parseColor("#"+appConfig.colors.transport) );
                Toast.makeText(this, getString(R.string.shuffle_on), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    // Set up the bottom buttons depending on what our global config has stored
    private void setupBottomButtons(ArrayList<BottomButton> bottomButtons) {
        // One handler serves every generated bottom button and dispatches on the string tag set
        // from config. Tags with no branch do nothing.
        View.OnClickListener handler = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Boolean shouldShowUiElements = true;
                // The "live_stream" and "podcasts" tags can swap on the same button: playLive and
                // playFile change the tag and icon when both live and podcasts exist.
                if ( view.getTag().equals("live_stream") ) {
                    playLive();
                    if (appConfig.deviceType.equals("p") || appConfig.deviceOrientation.equals("p")) {
                        showFullPlayer();
                    } else {
                        showLandPlayer(true);
                    }
                } else if ( view.getTag().equals("podcasts") ) {
                    attachFragment(new FragmentPodcast(), "PODCASTS", shouldShowUiElements);
                } else if ( view.getTag().equals("song_alerts") ) {
                    attachFragment(new FragmentSongAlerts(), "SONG ALERTS", shouldShowUiElements);
                } else if ( view.getTag().equals("shoutout") ) {
                    attachFragment(new FragmentShoutout(), "SHOUT-OUT", shouldShowUiElements);
                } else if ( view.getTag().equals("other_stations") ) {
                    attachFragment(new FragmentOtherStations(), "OTHER STATIONS", shouldShowUiElements);
                } else if ( view.getTag().equals("station_info") ) {
                    attachFragment(new FragmentInfoContact(), "INFO / CONTACT", shouldShowUiElements);
                } else if ( view.getTag().equals("song_request") ) {
                    attachFragment(new FragmentSongRequest(), "SONG REQUEST", shouldShowUiElements);
                } else if ( view.getTag().equals("share") ) {
                    util.openShareSheet(MainActivity.this);
                }
            }
        };
        // Old buttons are removed first, so a repeat config load does not add duplicates.
        bottomButtonsLayout.removeAllViews();
        for (BottomButton bottomButton : bottomButtons) {
            ImageButton imageButton = new ImageButton(this);
            // Zero width with weight 1 gives every button an equal share of the row.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            p.weight = 1.0f;
            // Margins are in raw pixels, not dp, so the gap looks smaller on denser screens.
            p.setMargins(16,16,16,16);
            imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageButton.setBackgroundColor(Color.TRANSPARENT);
            imageButton.setImageDrawable(ContextCompat.getDrawable(this, bottomButton.drawableRes));
            imageButton.setColorFilter(Color.parseColor("#"+appConfig.colors.transport), PorterDuff.Mode.SRC_ATOP);
            imageButton.setTag(bottomButton.tag);
            imageButton.setOnClickListener(handler);
            imageButton.setLayoutParams(p);
            imageButton.setContentDescription(bottomButton.contentDescription);
            bottomButtonsLayout.addView(imageButton);
        }
    }

    // Toggles audio stream playback
    public void togglePlayback() {
        // Starts playback when idle and stops it when playing. Live mode checks geolocation and
        // whether the stream is enabled first, except in tests; on-demand resumes the loaded file.
        if (!audioPlayerService.isPlaying()) {
            // Any mode other than "live" goes to mediaContinuePlay.
            if (appConfig.currentStreamMode.equals("live")) {
                // For UI Tests, always setup and start the Live Stream
                if (isInUITest) {
                    playLive();
                } else {
                    // Either a disallowed location or a disabled stream gives the same restriction
                    // alert, and nothing starts.
                    if ( util.isGeoLocAllowed() && appConfig.enableStream ) {
                        playLive();
                    } else {
                        // Invalid location or streams disabled. Need to alert the user
                        util.showAlert(this, getString(R.string.geo_restriction_title), getString(R.string.geo_restriction_message));
                    }
                }
            } else {
                // Not in Live Stream mode? We may be in On Demand mode.
                audioPlayerService.mediaContinuePlay();
            }
        } else {
            // Stop is used instead of pause for both live and on-demand.
            audioPlayerService.mediaStop();
        }
    }

    // Stops audio stream playback
    public void stopPlayback() {
        // Used by decideNextFile when neither repeat nor shuffle is on.
        audioPlayerService.mediaStop();
    }

    // Setup and play the live stream
    public void playLive() {
        // Only allow playing the live stream if we're not in car mode
        if (!appConfig.isInCarMode) {
            // First, remove any existing seek bar listeners
            seekbarProgress.setOnSeekBarChangeListener(null);
            // playLive switches the UI into live mode and starts the live, backup or blackout
            // audio, except in car mode, where nothing happens. Removing the seek listeners stops
            // the progress bars from seeking a live stream.
            seekbarProgressLand.setOnSeekBarChangeListener(null);
            // Also need to disable and hide the slider thumbs
            seekbarProgress.getThumb().mutate().setAlpha(0);
            // mutate() gives each thumb its own drawable state so the alpha change does not reach
            // other users of the same resource; alpha 0 hides the thumb while the bar stays
            // visible.
            seekbarProgressLand.getThumb().mutate().setAlpha(0);
            // Hide and disable Prev / Next / Repeat / Shuffle buttons
            buttonPrev.setVisibility(View.GONE);
            // Full-size prev/next are GONE, but the mini versions are INVISIBLE so the mini bar
            // keeps its spacing.
            buttonPrevLand.setVisibility(View.GONE);
            buttonPrevMini.setVisibility(View.INVISIBLE);
            buttonNext.setVisibility(View.GONE);
            buttonNextLand.setVisibility(View.GONE);
            buttonNextMini.setVisibility(View.INVISIBLE);
            buttonRepeat.setVisibility(View.GONE);
            buttonRepeatLand.setVisibility(View.GONE);
            buttonShuffle.setVisibility(View.GONE);
            buttonShuffleLand.setVisibility(View.GONE);
            // Make other buttons visible
            if (appConfig.enableMediaRating) {
                // Vote and alert buttons reappear only when their features are enabled; the
                // more-options buttons need a status URL.
                buttonVoteUp.setVisibility(View.VISIBLE);
                buttonVoteUpLand.setVisibility(View.VISIBLE);
                buttonVoteDown.setVisibility(View.VISIBLE);
                buttonVoteDownLand.setVisibility(View.VISIBLE);
            }
            if (appConfig.enableSongAlerts) {
                buttonAlertAdd.setVisibility(View.VISIBLE);
                buttonAlertAddLand.setVisibility(View.VISIBLE);
            }
            if (appConfig.urls.status != null) {
                buttonMore.setVisibility(View.VISIBLE);
                buttonMoreLand.setVisibility(View.VISIBLE);
            }
            // Reset the repeat and shuffle modes to 0
            repeatMode = 0;
            // Both modes are reset so a later on-demand session starts with them off.
            shuffleMode = 0;

            // Tests start the main stream straight away, with no blackout or geolocation check and
            // no blackout timer.
            if (isInUITest) {
                if (audioIntent != null) {
                    startForegroundService(audioIntent);
                    audioPlayerService.mediaPlay(appConfig.urls.liveStream, "live", 0);
                }
            } else {
                // The result array holds: [0] "true" when a blackout is active, [1] seconds until
                // the next check, [2] the blackout kind and [3] an optional custom message. After
                // any branch below, a check is scheduled after [1] seconds, even while the normal
                // stream plays.
                String[] blackoutStatus = util.checkForBlackout();
                Log.d("CIRRUSDEBUG", "Blackout is " + (blackoutStatus[0].equals("true") ? "" : "not ") + "active, checking again in " + blackoutStatus[1] + "s");
                // Either start backup stream, blackout bed recording, blackout bed stream or live main stream depending on blackout status
                if (blackoutStatus[0].equals("true")) {
                    // Stop anything that's playing at the moment
                    audioPlayerService.mediaStop();
                    // Show an alert indicating that a blackout is active, use a custom message or the default one
                    String blackoutMessage = getString(R.string.blackout_message);
                    if (blackoutStatus[3].length() > 0) {
                        blackoutMessage = blackoutStatus[3];
                    }
                    util.showAlert(
                            this,
                            getString(R.string.sorry),
                            blackoutMessage
                    );
                    // Handle a blackout condition
                    // Either play a stream URL or an MP3 file
                    switch (blackoutStatus[2]) {
                        // "BKA" switches to the first podcast file; "REC" plays the blackout bed
                        // URL in "blackout_rec" mode. Any other kind only stops playback and
                        // alerts.
                        case "BKA":
                            // Play a normal MP3 file
                            playFirstFile();
                            break;
                        case "REC":
                            // Play a stream
                            if (audioIntent != null) {
                                startForegroundService(audioIntent);
                                audioPlayerService.mediaPlay(appConfig.urls.blackoutBed.toString(), "blackout_rec", 0);
                            }
                            break;
                    }
                } else {
                    // Outside a blackout, only an allowed location starts the main stream;
                    // otherwise the restriction alert is shown.
                    if ( util.isGeoLocAllowed() ) {
                        if (audioIntent != null) {
                            startForegroundService(audioIntent);
                            audioPlayerService.mediaPlay(appConfig.urls.liveStream, "live", 0);
                            // Check for podcast mode
                            if (appConfig.urls.podcastRss != null || appConfig.hasHostedPodcasts) {
                                ImageButton podcastButton = bottomButtonsLayout.findViewWithTag("live_stream");
                                if (podcastButton != null) {
                                    podcastButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.podcasts));
                                    podcastButton.setTag("podcasts");
                                }
                            }
                        }
                    } else {
                        // Invalid location or streams disabled. Need to alert the user
                        util.showAlert(this, getString(R.string.geo_restriction_title), getString(R.string.geo_restriction_message));
                    }
                }

                // Check for blackout every <X> seconds in the background while a stream is loaded, even if a non-blackout stream is active (like the backup stream)
                checkNextBlackout( Long.parseLong(blackoutStatus[1]) );
            }
        }
    }

    // When a file has finished, this method decides which file to play next based on the repeat and shuffle modes
    private void decideNextFile() {
        // If Repeat or Repeat One is set, obey that
        if (repeatMode == 1) {
            // Repeat One
            playFile( appConfig.currentFilePlaying );
        } else if (repeatMode == 2) {
            // Repeat All
            playNext();
        } else if (shuffleMode == 1) {
            // Shuffle - decide a new file randomly
            int randomPodcast = util.getRandomNumber(0, appConfig.podcasts.size()-1);
            // In shuffle mode decideNextFile picks a random podcast, then a random show in it,
            // then a random file in that show, passing size-1 as each upper bound. Repeat one
            // replays currentFilePlaying, repeat all calls playNext, and with both modes off
            // playback stops.
            int randomShow = util.getRandomNumber(0, appConfig.podcasts.get(randomPodcast).channelShows.size()-1);
            int randomFile = util.getRandomNumber(0, appConfig.podcasts.get(randomPodcast).channelShows.get(randomShow).showFiles.size()-1);
            playFile( randomPodcast + "_" + randomShow + "_" + randomFile );
        } else if (repeatMode == 0 && shuffleMode == 0) {
            // All modes are off, just stop after the current file finishes
            stopPlayback();
        }
    }

    // Play the next file passively, meaning from the top of the shows when end of list is reached
    public void playNext() {
        // Skip Next
        int newPodcastIndex = Integer.parseInt( appConfig.currentFilePlaying.split("_")[0] );
        // playNext parses the current "podcast_show_file" id and steps to the next file, rolling
        // over to the next show and then the next podcast. After the last podcast it wraps to 0.
        // With 3 files in show 1 of podcast 0, "0_1_2" becomes "0_2_0", or "1_0_0" when that was
        // the last show.
        int newShowIndex = Integer.parseInt( appConfig.currentFilePlaying.split("_")[1] );
        int newShowFileIndex = Integer.parseInt( appConfig.currentFilePlaying.split("_")[2] ) + 1;
        if (newShowFileIndex > appConfig.podcasts.get(newPodcastIndex).channelShows.get(newShowIndex).showFiles.size() - 1) {
            newShowFileIndex = 0;
            newShowIndex++;
            if (newShowIndex > appConfig.podcasts.get(newPodcastIndex).channelShows.size() - 1) {
                newShowIndex = 0;
                newPodcastIndex++;
                if (newPodcastIndex > appConfig.podcasts.size() - 1) {
                    newPodcastIndex = 0;
                }
            }
        }
        playFile(newPodcastIndex + "_" + newShowIndex + "_" + newShowFileIndex);
    }

    // Play the previous playing file passively, meaning from the top when end of list is reached
    public void playPrev() {
        // Skip previous
        int newPodcastIndex = Integer.parseInt( appConfig.currentFilePlaying.split("_")[0] );
        // playPrev steps back one file, rolling over to the previous show's last file and then the
        // previous podcast's last show, and wraps to the last podcast below 0. For example "1_0_0"
        // becomes podcast 0's last show and last file.
        int newShowIndex = Integer.parseInt( appConfig.currentFilePlaying.split("_")[1] );
        int newShowFileIndex = Integer.parseInt( appConfig.currentFilePlaying.split("_")[2] ) - 1;
        if (newShowFileIndex < 0) {
            newShowIndex--;
            if (newShowIndex < 0) {
                newPodcastIndex--;
                if (newPodcastIndex < 0) {
                    newPodcastIndex = appConfig.podcasts.size() - 1;
                }
                newShowIndex = appConfig.podcasts.get(newPodcastIndex).channelShows.size()-1;
            }
            newShowFileIndex = appConfig.podcasts.get(newPodcastIndex).channelShows.get(newShowIndex).showFiles.size()-1;
        }
        playFile(newPodcastIndex + "_" + newShowIndex + "_" + newShowFileIndex);
    }

    /**
     * This method starts audio playback of a podcast file stored in the global config
     * @param id An underscore-delimited value which encodes the podcast, show and file indices
     */
    public void playFile(String id) {
        // Only allow playing this if we're not in car mode
        if (!appConfig.isInCarMode) {
            // playFile puts the UI into on-demand mode and plays the file addressed by the
            // "podcast_show_file" id. Nothing happens in car mode.
            Log.d("CIRRUSDEBUG", "playFile = "+id);
            // Add the seek bar listener back
            seekbarProgress.setOnSeekBarChangeListener(seekbarListener);
            // The seek listener is reattached so the progress bars can seek within the file again.
            seekbarProgressLand.setOnSeekBarChangeListener(seekbarListener);
            // Re-enable the slider thumb
            seekbarProgress.getThumb().mutate().setAlpha(255);
            seekbarProgressLand.getThumb().mutate().setAlpha(255);
            // Make Prev / Next / Repeat / Shuffle buttons visible
            buttonPrev.setVisibility(View.VISIBLE);
            buttonPrevLand.setVisibility(View.VISIBLE);
            buttonPrevMini.setVisibility(View.VISIBLE);
            buttonNext.setVisibility(View.VISIBLE);
            buttonNextLand.setVisibility(View.VISIBLE);
            buttonNextMini.setVisibility(View.VISIBLE);
            buttonRepeat.setVisibility(View.VISIBLE);
            buttonRepeatLand.setVisibility(View.VISIBLE);
            buttonShuffle.setVisibility(View.VISIBLE);
            buttonShuffleLand.setVisibility(View.VISIBLE);
            // Hide other buttons which should be disabled while playing a podcast file
            buttonVoteUp.setVisibility(View.GONE);
            buttonVoteUpLand.setVisibility(View.GONE);
            buttonVoteDown.setVisibility(View.GONE);
            buttonVoteDownLand.setVisibility(View.GONE);
            buttonAlertAdd.setVisibility(View.GONE);
            buttonAlertAddLand.setVisibility(View.GONE);
            buttonMore.setVisibility(View.GONE);
            buttonMoreLand.setVisibility(View.GONE);
            // Switch play button back to 'Live Stream' icon if we're in podcast+livestream mode
            if (appConfig.urls.liveStream != null) {
                // When a live stream exists, a "podcasts" bottom button becomes "live_stream"
                // again, giving the user a way back to live.
                ImageButton podcastButton = bottomButtonsLayout.findViewWithTag("podcasts");
                if (podcastButton != null) {
                    podcastButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.play_circle_filled));
                    podcastButton.setTag("live_stream");
                }
            }

            // Stored before parsing, so prev, next and repeat one work from this id; an id with
            // fewer than three parts throws before playback starts.
            appConfig.currentFilePlaying = id;
            int podcastIndex = Integer.parseInt( id.split("_")[0] );
            int showIndex = Integer.parseInt( id.split("_")[1] );
            int showFileIndex = Integer.parseInt( id.split("_")[2] );

            // Indices outside the podcast lists raise IndexOutOfBoundsException, which is caught
            // and shown as the generic error. currentFilePlaying has already been set to the bad
            // id.
            try {
                if (audioIntent != null) {
                    startForegroundService(audioIntent);
                    audioPlayerService.mediaPlay(appConfig.podcasts.get(podcastIndex).channelShows.get(showIndex).showFiles.get(showFileIndex).streamUrl, "ondemand", 0);
                }
                if (appConfig.deviceType.equals("p") || appConfig.deviceOrientation.equals("p")) {
                    showFullPlayer();
                } else {
                    showLandPlayer(true);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                util.showAlert(this, getString(R.string.sorry), getString(R.string.sorry_error));
            }
        }
    }

    // Finds the very first streamable podcast audio file in our podcasts config
    private void playFirstFile() {
        // Scans podcasts, shows and files in order and stops at the first file with a non-empty
        // stream URL. When none is found nothing plays.
        String newFile = "";
        loop:
        for (int i = 0; i < appConfig.podcasts.size(); i++) {
            for (int j = 0; j < appConfig.podcasts.get(i).channelShows.size(); j++) {
                for (int k = 0; k < appConfig.podcasts.get(i).channelShows.get(j).showFiles.size(); k++) {
                    if (!appConfig.podcasts.get(i).channelShows.get(j).showFiles.get(k).streamUrl.isEmpty()) {
                        newFile = i + "_" + j + "_" + k;
                        break loop;
                    }
                }
            }
        }

        if (!newFile.equals("")) {
            playFile(newFile);
        }
    }

    // Allows for playing prerolls and other audio ads in the background using the audio player
    public void playAudioAd(String streamUrl, String mode) {
        // Only allow playing this if we're not in car mode
        if (!appConfig.isInCarMode) {
            // Starts an ad stream in the caller's mode; car mode blocks it like any other audio.
            if (audioIntent != null) {
                startForegroundService(audioIntent);
                audioPlayerService.mediaPlay(streamUrl, mode, 0);
            }
        }
    }

    // Seek to a specific position in a track (on demand only)
    public void seekTo(int percentage) {
        // The percentage is the progress bar value, 0–100, passed straight to the service.
        audioPlayerService.seekTo(percentage);
    }

    // When a change in playback state is detected from our service, update the UI here
    public void updatePlaybackState(String state) {
        // Updates the play/pause icons and the listening timer from the service's state string;
        // states other than the three below only reapply the tint.
        switch (state) {
            // Buffering is shown the same as playing
            case "buffering":
            // Buffering counts as playing, so the pause icon shows while the stream loads.
            case "playing":
                buttonPlay.setBackground( ResourcesCompat.getDrawable(getResources(), R.drawable.pause_circle_filled, null) );
                buttonPlayLand.setBackground( ResourcesCompat.getDrawable(getResources(), R.drawable.pause_circle_filled, null) );
                buttonPlayMini.setBackground( ResourcesCompat.getDrawable(getResources(), R.drawable.pause_circle_filled, null) );
                if (oneMinutePlayTimer != null) {
                    oneMinutePlayTimer.cancel();
                    oneMinutePlayTimer.purge();
                }
                // Each playing or buffering report replaces the timer, so the first event comes a
                // full 60 s after the latest such report.
                oneMinutePlayTimer = new Timer();
                TimerTask oneMinutePlayTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Log GA event to Firebase
                        Bundle bundle = new Bundle();
                        firebaseAnalytics.logEvent("one_minute_play", bundle);
                    }
                };
                // First run after 60000 ms, then every 60000 ms until paused or replaced.
                oneMinutePlayTimer.scheduleAtFixedRate(oneMinutePlayTimerTask, 60000, 60000);
                break;
            case "paused":
                buttonPlay.setBackground( ResourcesCompat.getDrawable(getResources(), R.drawable.play_circle_filled, null) );
                buttonPlayLand.setBackground( ResourcesCompat.getDrawable(getResources(), R.drawable.play_circle_filled, null) );
                buttonPlayMini.setBackground( ResourcesCompat.getDrawable(getResources(), R.drawable.play_circle_filled, null) );
                if (oneMinutePlayTimer != null) {
                    oneMinutePlayTimer.cancel();
                    oneMinutePlayTimer.purge();
                }
                break;
        }
        // setBackground above installs new drawables, so the transport colour filter must be
        // reapplied after every state change.
        if (appConfig.colors.transport != null) {
            buttonPlay.getBackground().setColorFilter( Color.parseColor("#"+appConfig.colors.transport), PorterDuff.Mode.SRC_ATOP );
            buttonPlayLand.getBackground().setColorFilter( Color.parseColor("#"+appConfig.colors.transport), PorterDuff.Mode.SRC_ATOP );
            buttonPlayMini.getBackground().setColorFilter( Color.parseColor("#"+appConfig.colors.transport), PorterDuff.Mode.SRC_ATOP );
        }
    }

    // Controller for our Advertising class, a programmable ad interface
    private void bannerAdRotator(String action) {
        // "start" replaces any running rotation timer with a new one; "stop" only cancels it.
        // Other strings do nothing.
        Log.d("CIRRUSDEBUG", "bannerAdRotator: "+action);
        if (action.equals("start")) {
            if (bannerAdTimer != null) {
                bannerAdTimer.cancel();
                bannerAdTimer.purge();
            }

            // A cancelled Timer cannot be reused, so a new one is created on every start.
            bannerAdTimer = new Timer();
            TimerTask bannerAdTask = new TimerTask() {
                @Override
                public void run() {
                    getBannerAd();
                }
            };
            // First banner at once, then every bnrDisplayFor seconds: 30 gives a 30000 ms period.
            // The task runs on the timer's thread, which is why getBannerAd posts its view work to
            // the UI thread.
            bannerAdTimer.scheduleAtFixedRate(bannerAdTask, 0, 1000L * appConfig.ads.bnrDisplayFor);
        } else if (action.equals("stop")) {
            if (bannerAdTimer != null) {
                bannerAdTimer.cancel();
                bannerAdTimer.purge();
            }
        }
    }

    /**
     * Chooses the script for the ad page and loads that page into the ad WebView for the current
     * layout; onPageFinished then runs the script. Called from the UI thread and from the rotation
     * timer's thread.
     */
    private void getBannerAd() {
        // The rotation timer calls this on its own thread: views are touched on the UI thread only
        if (!appConfig.enableAlbumArtUnderAd) {
            // Album art is hidden while an ad loads unless art may show under the ad;
            // JavaScriptInterface.sendData can make it visible again.
            runOnUiThread(() -> {
                albumArt.setVisibility(View.INVISIBLE);
                albumArtLand.setVisibility(View.INVISIBLE);
            });
        }
        // Picked from shouldShowLandPlayer at call time, so a banner requested before a layout
        // switch goes to the old view.
        WebView webViewToUse = (shouldShowLandPlayer ? adViewLand : adView);

        // Tests only hide the ad view and load nothing.
        if (isInUITest) {
            runOnUiThread(() -> webViewToUse.setVisibility(View.GONE));
        } else {
            // "ADN" mode always uses the prebid request script.
            if (appConfig.ads.adMode.equals("ADN")) {
                appConfig.ads.jsStringToRender = appConfig.ads.prebidRequestJsString;
            } else {
                // Other modes ask the ad config for the current banner; the value "resetToADN"
                // falls back to the prebid script.
                String currentBanner = appConfig.ads.getBanner(appConfig);
                // A null banner leaves the previous script in place and restores album art to its
                // configured visibility; the ad page is still reloaded below.
                if (currentBanner != null) {
                    if (currentBanner.equals("resetToADN")) {
                        appConfig.ads.jsStringToRender = appConfig.ads.prebidRequestJsString;
                    } else {
                        // A banner script gets a semicolon, then a call that shows the page's
                        // close button.
                        appConfig.ads.jsStringToRender = currentBanner + ";";
                        // Add a JS call to show a button to hide the banner by clicking on it
                        appConfig.ads.jsStringToRender = appConfig.ads.jsStringToRender+"$('#adClose').show();";
                    }
                } else {
                    // Runs on the UI thread because the rotation timer can call this method from
                    // its own thread.
                    runOnUiThread(
                            () -> {
                                albumArt.setVisibility(appConfig.enableAlbumArt ? View.VISIBLE : View.INVISIBLE);
                                albumArtLand.setVisibility(appConfig.enableAlbumArt ? View.VISIBLE : View.INVISIBLE);
                            }
                    );
                }
            }
            // Load the ad page once its script is set: the page runs it when loaded
            runOnUiThread(() -> webViewToUse.loadUrl(appConfig.urls.adRenderUrl));
        }
    }

    // Handle a new station (from first launch) that a user selects
    public void selectNewStation(int arrayPos) {
        // Set first so the processConfig run below goes to the splash and start sequence instead
        // of the station list.
        didAlreadySelectStation = true;
        // If anything is playing, make sure to stop that
        audioPlayerService.mediaStop();
        // Remove existing fragment in FragmentManager
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        // Process config
        processConfig(appConfig.stations.get(arrayPos).callSign, appConfig.stations.get(arrayPos).authToken);
    }

    // The demographics fragment will call this when user is finished entering data
    public void returnFromDemographics() {
        // The demographics fragment is removed with commitAllowingStateLoss, so this also works
        // after the activity state has been saved.
        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        Fragment mFragment = mFragmentManager.findFragmentByTag("DEMOGRAPHICS");
        if (mFragment != null) {
            mFragmentTransaction.remove(mFragment);
            mFragmentTransaction.commitAllowingStateLoss();
        }
        // Save flag to Shared Prefs that demographics were completed
        SharedPreferences.Editor prefsEditor = getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        // The completion flag is saved in prefs and enableDemographics is cleared here, so the
        // step is not shown again this session.
        prefsEditor.putBoolean("didCompleteDemographics", true);
        prefsEditor.apply();
        appConfig.enableDemographics = false;
        getNextMethod("demographicsdone");
    }

    // The preroll fragment will call this when both audio and video have finished or been skipped
    public void returnFromPrerolls() {
        // Removes the preroll fragment and stops any preroll audio still playing. It then marks
        // prerolls done, which unlocks play and sheet dragging, and moves to the finish step.
        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        Fragment mFragment = mFragmentManager.findFragmentByTag("PREROLL");
        if (mFragment != null) {
            mFragmentTransaction.remove(mFragment);
            mFragmentTransaction.commitAllowingStateLoss();
        }
        // Must be set before getNextMethod("finish"), because the finish step's player calls check
        // this flag before starting live audio.
        prerollsDone = true;
        // Playing media file could still be running, so stop it
        audioPlayerService.mediaStop();

        // Set the current stream mode to our default start mode
        appConfig.currentStreamMode = appConfig.streamStartMode;
        // currentStreamMode is reset to the start mode just above, so the finish step and the
        // player act on the configured mode rather than on "ad" mode.
        getNextMethod("finish");
    }

    // This is where the blackout stream checker methods begin
    private void checkNextBlackout(long inTimeInSeconds) {
        // Cancels any pending check so at most one blackout timer is active.
        if (blackoutCheckTimer != null) {
            blackoutCheckTimer.cancel();
            blackoutCheckTimer.purge();
        }
        // Schedules one check after the given delay. Each active result schedules the next, so
        // checks repeat only while a blackout lasts.
        blackoutCheckTimer = new Timer();
        // The task hops to the UI thread at once; the blackout check itself runs there too,
        // because it is inside that block.
        TimerTask blackoutCheckTimerTask = new TimerTask() {
            @Override
            public void run() {
                // We're back in the UI thread this is run in
                runOnUiThread(() -> {
                    // Same result array as in playLive.
                    String[] blackoutStatus = util.checkForBlackout();
                    Log.d("CIRRUSDEBUG", "Blackout is " + (blackoutStatus[0].equals("true") ? "" : "not ") + "active, checking again in " + blackoutStatus[1] + "s");
                    // Unlike playLive, this path always shows the default blackout message and
                    // ignores the custom text in [3].
                    if (blackoutStatus[0].equals("true")) {
                        // Stop anything that's playing at the moment
                        audioPlayerService.mediaStop();
                        // Show an alert indicating that a blackout is active
                        util.showAlert(
                                MainActivity.this,
                                getString(R.string.sorry),
                                getString(R.string.blackout_message)
                        );
                        // Handle a blackout condition
                        // Either play a stream URL or an MP3 file
                        switch (blackoutStatus[2]) {
                            // "BKA" switches to the first podcast file and "REC" plays the
                            // blackout bed stream, as in playLive.
                            case "BKA":
                                // Play a normal MP3 file
                                playFirstFile();
                                break;
                            case "REC":
                                // Play a stream
                                if (audioIntent != null) {
                                    startForegroundService(audioIntent);
                                    audioPlayerService.mediaPlay(appConfig.urls.blackoutBed.toString(), "blackout_rec", 0);
                                }
                                break;
                        }
                        // Nest a new timer so this keeps happening until a blackout is supposed to finish
                        checkNextBlackout( Long.parseLong(blackoutStatus[1]) );
                    } else {
                        // When the blackout has ended no new check is scheduled; the stream mode
                        // is reset to the start mode, but no playback is started here.
                        appConfig.currentStreamMode = appConfig.streamStartMode;
                    }
                });
            }
        };

        // Seconds become milliseconds: 120 gives 120000 ms.
        blackoutCheckTimer.schedule(blackoutCheckTimerTask, inTimeInSeconds * 1000);
    }

    /**
     * Checks the credentials on a worker thread; success sets userIsLoggedIn and resumes at
     * "logindone".
     */
    public void checkLogin(String username, String password) {
        // Nothing is posted to the UI thread until the check returns, so the screen stays on the
        // login fragment meanwhile.
        Thread checkLoginThread = new Thread(() -> {
            boolean result = util.checkLogin(username, password);
            if (result) {
                runOnUiThread(() -> {
                    appConfig.userIsLoggedIn = true;
                    getNextMethod("logindone");
                });
            } else {
                // We're back in the UI thread this is run in
                runOnUiThread(() -> {
                    appConfig.userIsLoggedIn = false;
                    setMenuButton(false);
                    // The tag "FRAGMENT_LOGIN" differs from "LOGIN" used in getNextMethod, so
                    // attachFragment finds no fragment under it and adds another login fragment.
                    attachFragment(new FragmentLogin(), "FRAGMENT_LOGIN", false);
                    util.showAlert(MainActivity.this, getString(R.string.sorry), getString(R.string.user_pass_incorrect));
                });
            }
        });
        // Start the runnable up
        checkLoginThread.start();
    }

    /**
     * Opens any URL in an external app; with no app to handle it the exception is only printed and
     * nothing visible happens.
     */
    public void openBrowserIntent(String urlString) {
        try {
            Uri webpage = Uri.parse(urlString);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
    }

    // Shows a fragment in the main content area, hiding any other open fragments
    public void attachFragment(Fragment fragment, String tag, Boolean shouldShowBottomUi) {
        // Shows the fragment under the tag in the main area. An existing fragment with that tag is
        // reused and the passed one discarded; every other fragment is hidden.
        Log.d("CIRRUSDEBUG", "attachFragment " + fragment.getClass().getSimpleName() + " shouldShowBottomUi = " + shouldShowBottomUi);
        // The sheet is shown only when bottom UI is wanted and the landscape panel is not active;
        // buttons and volume follow the flag alone.
        bottomSheet.setVisibility((shouldShowBottomUi && !shouldShowLandPlayer ? View.VISIBLE : View.GONE));
        bottomButtonsLayout.setVisibility((shouldShowBottomUi ? View.VISIBLE : View.GONE));
        volumeLayout.setVisibility((shouldShowBottomUi ? View.VISIBLE : View.GONE));
        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();

        // Hide all other open fragments before the new one is shown
        for (Fragment f : mFragmentManager.getFragments()) {
            // Every fragment is hidden, including the one about to be shown; show() later in the
            // same transaction makes it visible again.
            mFragmentTransaction.hide(f);
        }

        // The first use of a tag adds the new fragment; later uses show the one already added.
        if(mFragmentManager.findFragmentByTag(tag) == null) {
            mFragmentTransaction.add(R.id.main_content, fragment, tag);
            mFragmentTransaction.commitAllowingStateLoss();
        } else {
            mFragmentTransaction.show( Objects.requireNonNull(mFragmentManager.findFragmentByTag(tag)) ).commitAllowingStateLoss();
        }

        // Closes the drawer and collapses the sheet so the chosen screen is visible.
        drawerLayout.closeDrawer(GravityCompat.START);
        // Collapsing here means any navigation that also wants the full player must call
        // showFullPlayer after this, as the home item does.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        // Log fragment views to Firebase
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, tag);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, fragment.getClass().getSimpleName());
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * No call to super, so the back button does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
        // Disable back button on this activity
    }

    /**
     * Stops banner rotation when the screen turns off and restarts it when the screen turns on.
     */
    BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                bannerAdRotator("stop");
            } else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
                // Rotation restarts only when timed rotation is configured and prerolls are
                // finished, matching when "finish" first starts it.
                if (appConfig.ads.bnrDisplayFor > 0 && prerollsDone) {
                    bannerAdRotator("start");
                }
            }
        }
    };

    /**
     * Created in onCreate before registration; unregistered in onDestroy.
     */
    BroadcastReceiver playerReceiver;

    /**
     * Bridge object exposed to ad page script; each ad WebView has its own instance.
     */
    public class JavaScriptInterface {
        Context mContext;

        /**
         * The context is stored but not read by sendData.
         */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * Script calls arrive on a WebView background thread, so the view change is posted to the
         * UI thread. The value argument is not read; any call just reveals the album art.
         */
        @JavascriptInterface
        public void sendData(String value) {
            MainActivity.this.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    albumArt.setVisibility(View.VISIBLE);
                    albumArtLand.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Receives location fixes and keeps the best one in appConfig, where the geolocation checks
     * read it. In live mode it stops playback when the new position is not allowed.
     */
    public class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {

            // A fix replaces the stored one only when isBetterLocation prefers it; the first fix
            // is compared against null.
            if ( util.isBetterLocation(loc, previousBestLocation) ) {
                previousBestLocation = loc;
                appConfig.curLat = loc.getLatitude();
                appConfig.curLon = loc.getLongitude();
                Log.d("CIRRUSDEBUG", "Location changed - new Lat = "+loc.getLatitude());
                Log.d("CIRRUSDEBUG", "Location changed - new Lon = "+loc.getLongitude());

                // Do GeoLoc related checks if we are in Live mode
                if ( appConfig.currentStreamMode.equals("live") ) {
                    // The check runs only on accepted fixes in live mode; outside tests, a
                    // disallowed location shows the restriction alert and stops playback.
                    boolean isValidLocationResult = util.isGeoLocAllowed();
                    // Don't alert user if UI Test mode
                    if (!isValidLocationResult && !isInUITest) {
                        util.showAlert(MainActivity.this, getString(R.string.geo_restriction_title), getString(R.string.geo_restriction_message));
                        audioPlayerService.mediaStop();
                    }
                }
            }
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
        @Override
        public void onProviderDisabled(String provider) {

        }

    }
}
