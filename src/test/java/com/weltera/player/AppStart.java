package com.weltera.player;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.StandIn;

// The README's start command: runs the app in Robolectric against the station stand-in and prints what it shows.
// Asserts nothing; its name keeps it out of the plain test run.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        StandIn.start();
        // What Android does before the activity and Robolectric doesn't: Firebase's init provider, and
        // binding the activity to the app's own AudioPlayerService.
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1:android:1")
                .setApiKey("AIza" + "0".repeat(35)).setProjectId("weltera-local").build());
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class), service.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View splash = activity.findViewById(R.id.splash_layout);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        TextView title = activity.findViewById(R.id.title);
        // The config loads on a background thread and posts to the UI thread; the splash then fades out,
        // prerolls (if any) run, and the stream's now-playing title comes in.
        for (int i = 0; i < 400 && (menu.size() == 0 || splash.getVisibility() != View.GONE || title.length() == 0); i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("Toolbar title: " + ((Toolbar) activity.findViewById(R.id.toolBar)).getTitle());
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        ViewGroup buttons = activity.findViewById(R.id.bottom_buttons_layout);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            System.out.println("Bottom button: " + buttons.getChildAt(i).getContentDescription());
        }
        System.out.println("Now playing: " + title.getText());
        try {
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("Screen not written: " + e);
        }
    }
}
