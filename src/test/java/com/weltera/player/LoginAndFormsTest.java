/*
 * Fills in the login, demographics and song request screens as a user would, and checks the server
 * counters and the screens that follow. Screens are found by fragment tag through screen(), which
 * waits until the fragment has a view. Alerts are read and dismissed with closeAlert, so each
 * check sees its own alert. Counters are read before each action, and only their differences are
 * compared.
 */
package com.weltera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

// Login, demographics form and song request form, filled in as a listener would.
public class LoginAndFormsTest extends AppTestBase {

    /**
     * Waits for the fragment with this tag to exist and have a view, then returns its root view.
     * requireView throws if the wait ran out without it.
     */
    private View screen(String tag) {
        waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        }, 20);
        return activity.getSupportFragmentManager().findFragmentByTag(tag).requireView();
    }

    /**
     * Sets the field's text directly; no key events are sent.
     */
    private void type(View screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /**
     * Fills in both fields on the screen with this tag and presses login.
     */
    private void logIn(String tag, String user, String password) {
        View login = screen(tag);
        type(login, R.id.username, user);
        type(login, R.id.password, password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /**
     * Returns null when no alert is up. Otherwise it dismisses the alert, so the next alert read
     * is a new one.
     */
    private String closeAlert() {
        String text = lastAlert();
        if (text != null) ShadowDialog.getLatestDialog().dismiss();
        return text;
    }

    @Test
    public void loginRefusesWrongPasswordThenAdmitsListener() {
        int refused = StandIn.count("login:WPOD:refused"), ok = StandIn.count("login:WPOD:ok"), forms = StandIn.count("demographics:WPOD");
        launch("WPOD", "WPOD_TOKEN_7");
        // The wrong password is refused and counted as refused on the server.
        logIn("LOGIN", "listener", "letmeout");
        // After a refusal the login comes back under the tag FRAGMENT_LOGIN, which is why the
        // second try uses that tag.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_LOGIN") != null, 20);
        assertEquals(refused + 1, StandIn.count("login:WPOD:refused"));
        assertEquals("Sorry: Username or password is incorrect.", closeAlert());
        assertFalse(app.userIsLoggedIn);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DEMOGRAPHICS"));

        // The right password opens demographics, with no alert and one ok count.
        logIn("FRAGMENT_LOGIN", "listener", "letmein");
        View form = screen("DEMOGRAPHICS");
        assertEquals(ok + 1, StandIn.count("login:WPOD:ok"));
        assertTrue(app.userIsLoggedIn);
        assertNull(lastAlert());

        // "No thanks" leads to the preroll and sends no form, yet it still stores
        // didCompleteDemographics as true.
        form.findViewById(R.id.btn_no_thanks_demographics).performClick();
        screen("PREROLL");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DEMOGRAPHICS"));
        assertEquals(forms, StandIn.count("demographics:WPOD"));
        assertTrue(app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("didCompleteDemographics", false));
    }

    @Test
    public void demographicsFormNeedsEveryFieldThenReachesStation() {
        int forms = StandIn.count("demographics:WPOD");
        launch("WPOD", "WPOD_TOKEN_7");
        logIn("LOGIN", "listener", "letmein");
        View form = screen("DEMOGRAPHICS");
        type(form, R.id.input_name_demographics, "Ann Lee");
        type(form, R.id.input_postal_code_demographics, "10001");
        type(form, R.id.input_email_demographics, "ann@example.org");
        type(form, R.id.input_how_found_demographics, "A friend");
        form.findViewById(R.id.btn_submit_demographics).performClick();
        // Age is left empty, so the form is refused locally and nothing reaches the server.
        assertEquals("Error: Please fill in every field.", closeAlert());
        assertEquals(forms, StandIn.count("demographics:WPOD"));

        type(form, R.id.input_age_demographics, "34");
        TextView label = form.findViewById(R.id.label_demographics);
        String intro = label.getText().toString();
        form.findViewById(R.id.btn_submit_demographics).performClick();
        assertEquals(intro, label.getText().toString()); // the tap does not wait for the station; its answer comes on the UI thread
        // The label changes only when the station's answer arrives.
        waitFor(() -> !label.getText().toString().equals(intro), 10);
        assertEquals(forms + 1, StandIn.count("demographics:WPOD"));
        assertEquals("Thank you, Ann Lee! Weltera Talk got your details.", label.getText().toString());
        // The request carries the typed age along with gender Female, which the test never sets.
        assertTrue(StandIn.requests().stream().anyMatch(r -> r.contains("demographicsFormAge=34") && r.contains("demographicsFormGender=Female")));
        screen("PREROLL");
        assertNull(lastAlert());
    }

    @Test
    public void songRequestNeedsEveryFieldThenShowsStationAnswer() {
        launch(null, null);
        pickMenu(GlobalAppClass.MENU_ID_SONG_REQUEST);
        View form = screen("SONG REQUEST");
        type(form, R.id.input_name_song_request, "Ann");
        type(form, R.id.input_email_song_request, "ann@example.org");
        form.findViewById(R.id.btn_submit_song_request).performClick();
        assertEquals("Error: Please fill in every field.", closeAlert());

        // Read after the refused try, so the later count proves one request per valid submit.
        int before = StandIn.count("songRequest:W281CM");
        type(form, R.id.input_song_request, "Harbor Lights");
        TextView label = form.findViewById(R.id.label_song_request);
        String intro = label.getText().toString();
        form.findViewById(R.id.btn_submit_song_request).performClick();
        assertEquals(intro, label.getText().toString()); // answered later, on the UI thread
        waitFor(() -> !label.getText().toString().equals(intro), 10);
        assertEquals(before + 1, StandIn.count("songRequest:W281CM"));
        // The request number is the counter after the submit. For example, with before = 4 the
        // text says "#5".
        assertEquals("Thanks Ann, \"Harbor Lights\" is request #" + (before + 1) + " at W281CM.", label.getText().toString());
        // After a successful request the submit button is hidden but keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, form.findViewById(R.id.btn_submit_song_request).getVisibility());
    }
}
