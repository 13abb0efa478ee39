package com.weltera.player;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandIn;

// Runs the app as Android would, against the station stand-in: what the host does before the activity
// (Firebase's init provider, binding AudioPlayerService), then helpers to wait for the app and read the screen.
// Audio plays in real time on the app clock (RealTimeAudioTrack); what a test started is closed after it.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public abstract class AppTestBase {
    protected GlobalAppClass app;
    protected MainActivity activity;
    protected AudioPlayerService player;

    @Before
    public void startHost() {
        StandIn.start();
        app = (GlobalAppClass) RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1:android:1")
                    .setApiKey("AIza" + "0".repeat(35)).setProjectId("weltera-local").build());
        }
        player = Robolectric.buildService(AudioPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class), player.onBind(null));
    }

    @After
    public void closeApp() {
        if (activity != null && !activity.isDestroyed()) close();
        player.onDestroy();
    }

    /** Closes the activity as Android does when the user leaves it, so its timers and stream do not run on into the next test. */
    protected void close() {
        Instrumentation i = InstrumentationRegistry.getInstrumentation();
        i.callActivityOnPause(activity);
        i.callActivityOnStop(activity);
        i.callActivityOnDestroy(activity);
        shadowOf(getMainLooper()).idle();
    }

    /** Starts MainActivity on a station (null: the default one), as a favourite picked earlier would, and waits for the splash to go. */
    protected MainActivity launch(String callSign, String authToken) {
        if (callSign != null) {
            app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putInt("favorite_station", 0)
                    .putString("favorite_station_callsign", callSign).putString("favorite_station_authtoken", authToken).commit();
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View splash = activity.findViewById(R.id.splash_layout);
        waitFor(() -> app.menuList != null && menu().size() > 0 && splash.getVisibility() == View.GONE, 30);
        return activity;
    }

    /** Runs the main looper (and lets background threads work) until the condition holds; fails after the given seconds. */
    protected void waitFor(BooleanSupplier condition, int seconds) {
        for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not met within " + seconds + " s");
    }

    /** Lets the app run for the given time (main looper and background threads). */
    protected void run(int millis) {
        for (int i = 0; i < millis / 50; i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    protected android.view.Menu menu() {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    /** Picks a drawer menu item as a user would. */
    protected void pickMenu(int id) {
        menu().performIdentifierAction(id, 0);
        shadowOf(getMainLooper()).idle();
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** Title and message of the dialog shown last, or null. */
    protected String lastAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = d.findViewById(android.R.id.message);
        return (title == null ? "" : title.getText() + ": ") + (message == null ? "" : message.getText());
    }
}
