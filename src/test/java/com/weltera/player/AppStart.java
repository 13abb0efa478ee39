/*
 * Launches the app on the default station, waits up to 40 s for a now-playing title and 20 s for
 * album art, prints the toolbar title, drawer menu items, bottom buttons and title, then draws the
 * window into target/screen.png.
 */
package com.weltera.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

// The README's start command: runs the app in Robolectric against the station stand-in and prints what it shows.
// Asserts nothing; its name keeps it out of the plain test run.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        launch(null, null);
        TextView title = view(R.id.title);
        // Prerolls (if any) run after the splash, then the stream's now-playing title comes in.
        try {
            // A timeout only prints a note: waitFor's AssertionError is caught so the printout
            // still runs.
            waitFor(() -> title.length() > 0, 40);
        } catch (AssertionError e) {
            System.out.println("No now-playing title yet");
        }
        ImageView art = view(R.id.album_art);
        try {
            waitFor(() -> art.getDrawable() != null, 20);
        } catch (AssertionError e) {
            System.out.println("No album art yet");
        }
        Menu menu = menu();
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
            view(R.id.splash_layout).clearAnimation();
            View root = activity.getWindow().getDecorView();
            // Sized to the decor view; the config's w411dp-h891dp at xxhdpi, 3 px per dp, makes a
            // 1233 by 2673 px screen.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("Screen not written: " + e);
        }
    }
}
