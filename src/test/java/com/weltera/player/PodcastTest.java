package com.weltera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

// Podcasts and on demand files: the tree, playing a file, next/previous across shows and channels,
// repeat and shuffle, what follows a file's end, seeking, and autostart.
public class PodcastTest extends PlaybackTestBase {

    @Test
    public void hostedPodcastsPlayFromTreeWrapNextPrevRepeatShuffleAndSeek() {
        launch(null, null);
        waitFor(() -> "live".equals(app.currentStreamMode) && player.isPlaying(), 60);

        // The tree: channels, then their shows and files as the user opens them; a file plays on demand
        pickMenu(GlobalAppClass.MENU_ID_PODCAST);
        node("Weltera Stories");
        tap("Weltera Radio");
        node("Podcasts");
        tap("Artist Spotlight");
        tap("The Lumen Keys & the Harbour");
        assertEquals("ondemand", app.currentStreamMode);
        assertEquals("0_1_0", app.currentFilePlaying);
        waitFor(() -> player.isPlaying() && requests("GET /W281CM/spotlight-lumen-keys.wav") > 0, 10);

        // Previous: into the show before (its last file), then back past the first file to the last channel's last file
        String[] prev = {"0_0_1", "0_0_0", "1_0_0"};
        for (String id : prev) {
            view(R.id.button_prev).performClick();
            assertEquals(id, app.currentFilePlaying);
        }
        // Next: from the very last file to the first, then across a show and a channel
        String[] next = {"0_0_0", "0_0_1", "0_1_0", "1_0_0"};
        for (String id : next) {
            view(R.id.button_next).performClick();
            assertEquals(id, app.currentFilePlaying);
        }

        // Repeat cycles off/one/all, shuffle on/off; each turns the other off
        String[] toasts = {"Repeat one", "Repeat all", "Repeat off", "Shuffle on", "Repeat one", "Shuffle on", "Repeat one"};
        for (String t : toasts) {
            view(t.startsWith("Repeat") ? R.id.button_repeat : R.id.button_shuffle).performClick();
            assertEquals(t, ShadowToast.getTextOfLatestToast());
        }

        // At a file's end: repeat one plays it again, repeat all the next one, all off stops
        long ferry = requests("GET /W281CM/local-voices-1.wav");
        waitFor(() -> requests("GET /W281CM/local-voices-1.wav") > ferry, 20);
        assertEquals("1_0_0", app.currentFilePlaying);
        view(R.id.button_repeat).performClick();
        waitFor(() -> "0_0_0".equals(app.currentFilePlaying), 20);
        view(R.id.button_repeat).performClick();
        assertEquals("Repeat off", ShadowToast.getTextOfLatestToast());
        waitFor(() -> !player.isPlaying(), 20);
        run(2000);
        assertEquals("0_0_0", app.currentFilePlaying);
        assertFalse(player.isPlaying());

        // Seek: the progress bar moves the file to that point
        view(R.id.button_next).performClick();
        view(R.id.button_next).performClick();
        waitFor(() -> text(R.id.total_time).equals("00:05") && player.isPlaying(), 10);
        assertTrue(text(R.id.current_time).matches("00:0[01]"));
        SeekBar progress = view(R.id.seekbar_progress);
        progress.setProgress(80);
        shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
        waitFor(() -> text(R.id.current_time).equals("00:04"), 2);
        SeekBar land = view(R.id.seekbar_progress_land); // the tablet's landscape bar
        land.setProgress(20);
        shadowOf(land).getOnSeekBarChangeListener().onStopTrackingTouch(land);
        waitFor(() -> text(R.id.current_time).equals("00:01"), 2);
    }

    @Test
    public void autostartPlaysFirstFileAfterStart() {
        launch("KGEO", "KGEO_TOKEN_3");
        waitFor(() -> player.isPlaying() && requests("GET /KGEO/porch-1.wav") > 0, 20);
        assertEquals("ondemand", app.currentStreamMode);
        assertEquals("0_0_0", app.currentFilePlaying);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PODCASTS"));
    }

    /** The tree node showing that text. */
    private View node(String label) {
        View v = find(view(R.id.fragment_podcast), label);
        assertNotNull(label, v);
        return v;
    }

    /** Taps a tree node as the user does: the node view that takes the click. */
    private void tap(String label) {
        View v = node(label);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static View find(View v, String label) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }
}
