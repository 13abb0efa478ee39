package com.weltera.player;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import org.w3c.dom.Document;

import java.net.URL;
import java.time.Duration;

import javax.xml.parsers.DocumentBuilderFactory;

import standin.StandIn;

// Helpers of the playback, podcast and ads tests: screen text, what the stand-in got or says, the member station's forms.
abstract class PlaybackTestBase extends AppTestBase {

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Resource id of the drawable a view's background was made from. */
    int icon(int id) {
        return shadowOf(view(id).getBackground()).getCreatedFromResId();
    }

    /** How many requests the stand-in got whose "METHOD path?query" contains the given part. */
    static long requests(String part) {
        return StandIn.requests().stream().filter(r -> r.contains(part)).count();
    }

    /** Text of each tag of that name in the XML at the URL (the stand-in's answer as the app reads it). */
    static String[] xml(URL url, String tag) {
        try {
            Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.openStream());
            String[] r = new String[d.getElementsByTagName(tag).getLength()];
            for (int i = 0; i < r.length; i++) r[i] = d.getElementsByTagName(tag).item(i).getTextContent();
            return r;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Launches the member station WPOD and gets past its login and demographics forms as a listener does. */
    void launchWpod() {
        launch("WPOD", "WPOD_TOKEN_7");
        waitFor(() -> view(R.id.username) != null, 10);
        ((EditText) view(R.id.username)).setText("listener");
        ((EditText) view(R.id.password)).setText("letmein");
        view(R.id.btn_login).performClick();
        waitFor(() -> view(R.id.btn_no_thanks_demographics) != null, 10);
        view(R.id.btn_no_thanks_demographics).performClick();
    }

    /** Runs the main looper through the given seconds of app time in one-second steps (timers on it fire in order). */
    void fastForward(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            run(50);
        }
    }
}
