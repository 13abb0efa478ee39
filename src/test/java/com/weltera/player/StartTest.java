/*
 * Launching the default station applies its config to the toolbar title and colour, the first
 * drawer item and the four bottom buttons. The app then goes on by itself to the SONG HISTORY
 * screen and a song title, with the live stream playing.
 */
package com.weltera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startLoadsStationConfigThenPrerollsThenLive() {
        launch(null, null);
        assertEquals("Weltera Radio", ((Toolbar) view(R.id.toolBar)).getTitle().toString());
        // The config holds the colour without a leading "#", so one is added before parsing and
        // the result is compared with the toolbar's background.
        assertEquals(Color.parseColor("#" + app.colors.titleBar), ((ColorDrawable) view(R.id.toolBar).getBackground()).getColor());
        assertEquals("Listen Live", menu().getItem(0).getTitle().toString());
        assertEquals(4, ((ViewGroup) view(R.id.bottom_buttons_layout)).getChildCount());
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SONG HISTORY") != null, 30);
        waitFor(() -> ((TextView) view(R.id.title)).length() > 0, 20);
        assertTrue(player.isPlaying());
        assertEquals("live", app.currentStreamMode);
    }
}
