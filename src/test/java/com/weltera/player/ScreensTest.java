/*
 * Robolectric tests that open the app's secondary screens and check what a user would see and what
 * reaches the server side. Each test calls launch, then reaches a screen through pickMenu with a
 * menu id or through the player's options dialog, finds the fragment by its tag and reads its
 * views. Effects are checked through started intents, alerts read with lastAlert, and the StandIn
 * counters, uploads and requests, which are read before an action and compared after it so earlier
 * activity does not matter. The main looper is idled after taps so that posted work has run before
 * the asserts.
 */
package com.weltera.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandIn;

// The screens opened from the drawer menu and the player's "more" button, on the default station W281CM.
public class ScreensTest extends AppTestBase {

    /** The view of the fragment shown under the tag, once it is there. */
    private View screen(String tag) {
        // Polls with waitFor until the fragment is added and its view created; the && stops
        // getView being called while the lookup still gives null.
        waitFor(() -> fragment(tag) != null && fragment(tag).getView() != null, 5);
        return fragment(tag).getView();
    }

    /**
     * Looks the screen up by the tag it was added under, such as "SHOUT-OUT"; this is null while
     * no such fragment is in the manager.
     */
    private androidx.fragment.app.Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The address of the next activity the app started with ACTION_VIEW. */
    private String viewed() {
        // Robolectric removes the intent from its queue as it returns it, so each call reads one
        // intent. It gives null when none is queued, which fails the test at getAction. Callers
        // clear the queue first so that an older intent is not read.
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    /** Taps a row of a list as a user would. */
    private void tapRow(ListView list, int position) {
        // performItemClick needs a row view, so the adapter builds a fresh one for the position,
        // and the id comes from the list. Idling the main looper afterwards runs what the click
        // posted, such as a dialog or a fragment change, before the caller checks.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void shoutoutRecordsUpToTheMaximumAndUploadsWithTheSession() throws Exception {
        // Notifications and location were allowed earlier: the microphone is the only permission asked for here
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION);
        launch(null, null);
        pickMenu(GlobalAppClass.MENU_ID_SHOUTOUT);
        View v = screen("SHOUT-OUT");
        FragmentShoutout f = (FragmentShoutout) fragment("SHOUT-OUT");
        TextView label = v.findViewById(R.id.label_shoutout);
        TextView name = v.findViewById(R.id.input_name_shoutout), email = v.findViewById(R.id.input_email_shoutout);
        Button record = v.findViewById(R.id.btn_record_shoutout), send = v.findViewById(R.id.btn_send_shoutout);
        // The label gives the limit in seconds; the recorder below must get the same limit in
        // milliseconds, 30 × 1000 = 30000.
        assertTrue(label.getText().toString().contains("30 seconds"));
        assertEquals(View.VISIBLE, name.getVisibility());

        // With empty fields the send fails on the fields. Once both are filled, the same tap fails
        // on the missing recording, so the fields are checked before the recording.
        send.performClick();
        assertEquals("Error: Please fill in every field.", lastAlert());
        name.setText("Ana Ferry");
        email.setText("ana@harbour.example");
        send.performClick();
        assertEquals("Sorry: Please record a shout-out first.", lastAlert());

        // The microphone is asked for, the user allows it and recording starts with the station's maximum
        record.performClick();
        shadowOf(getMainLooper()).idle();
        // The record tap only asks for the microphone. The test plays the system's part: it grants
        // the permission in Robolectric and hands the result to the activity with the same request
        // code, after which recording starts.
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, ask.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(getMainLooper()).idle();
        // The fragment's recorder field is set while recording; the end of recording below expects
        // it to be null again.
        MediaRecorder recorder = f.recorder;
        assertEquals(30000, shadowOf(recorder).getMaxDuration());
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
        assertEquals("Stop", record.getText().toString());

        // The microphone's stand-in writes the recording; the recorder reports the maximum reached and recording stops
        byte[] sound = new byte[1500];
        // Fills 1500 varied bytes, with the product wrapping into a byte: for example 37 × 7 = 259
        // becomes 3. The length reappears as "1500-byte" in the thanks text.
        for (int i = 0; i < sound.length; i++) sound[i] = (byte) (i * 7);
        // The recorder writes no file under Robolectric, so the bytes are written to the output
        // path the fragment gave it.
        Files.write(Paths.get(shadowOf(recorder).getOutputPath()), sound);
        // Calls the fragment's own info listener with the maximum-duration event. The listener
        // must release the recorder, null the field and reset the button to Record.
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertNull(f.recorder);
        assertEquals("Record", record.getText().toString());

        // Read before sending: the new upload is expected at index uploads of the list, and the
        // station's shout-out counter must rise by exactly one.
        int uploads = StandIn.uploads().size(), count = StandIn.count("shoutout:W281CM");
        send.performClick();
        // The thanks text appears some time after the click, so the test polls for it instead of
        // checking at once.
        waitFor(() -> label.getText().toString().startsWith("Thanks"), 10);
        assertEquals("Thanks Ana Ferry! Your 1500-byte shout-out is with Weltera Radio.", label.getText().toString());
        assertEquals(count + 1, StandIn.count("shoutout:W281CM"));
        Map<String, String> up = StandIn.uploads().get(uploads);
        // ISO-8859-1 maps each byte value from 0 to 255 to one character, so comparing the strings
        // compares the uploaded file byte for byte; bytes of 0x80 and up would not survive as
        // UTF-8.
        assertEquals(new String(sound, StandardCharsets.ISO_8859_1), up.get("shoutoutFile"));
        assertEquals("W281CM", up.get("stationCallSign"));
        // The upload must carry the app's current play session id together with the station call
        // sign.
        assertEquals(app.playSessionId, up.get("playSessionID"));
        assertEquals("Ana Ferry", up.get("shoutoutName"));
        assertEquals("ana@harbour.example", up.get("shoutoutEmail"));
        // After a successful send the recording file has been deleted.
        assertFalse(f.recordingFile.exists());
    }

    @Test
    public void infoPageShowsPhoneMailAndWebAsLinks() {
        launch(null, null);
        pickMenu(GlobalAppClass.MENU_ID_INFO_CONTACT);
        TextView text = screen("INFO / CONTACT").findViewById(R.id.text_info_contact);
        assertTrue(text.getText().toString().startsWith("Weltera Radio plays new pop and indie"));
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        List<String> urls = new ArrayList<>();
        for (URLSpan l : links) urls.add(l.getURL());
        assertEquals(List.of("tel:+1-555-0102", "mailto:studio@weltera.example", "https://www.weltera.example/"), urls);
        // Without LinkMovementMethod, a tap on the text would not reach the spans' onClick.
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        // Clears earlier intents so that viewed reads the one started by the span's click.
        shadowOf(activity).clearNextStartedActivities();
        // URLSpan.onClick starts an ACTION_VIEW intent for its URL, which viewed then reads.
        links[0].onClick(text);
        assertEquals("tel:+1-555-0102", viewed());
    }

    @Test
    public void pollTakesUpToMaxAnswersSubmitsOnceThenShowsAnswered() {
        launch(null, null);
        pickMenu(GlobalAppClass.MENU_ID_POLLING_BLOCK_START);
        View v = screen("LISTENER POLLING");
        run(300);
        TextView question = v.findViewById(R.id.poll_question), max = v.findViewById(R.id.poll_max_answers);
        ListView answers = v.findViewById(R.id.list_poll_answers);
        Button submit = v.findViewById(R.id.btn_poll_submit);
        assertEquals("Which song is your summer anthem?", question.getText().toString());
        // This poll allows one answer; the second poll below allows two and uses the plural.
        assertEquals("Choose up to 1 answer.", max.getText().toString());
        assertEquals(3, answers.getAdapter().getCount());

        tapRow(answers, 0);
        // Clears Robolectric's dialogs so that the alert read next comes from the second pick,
        // which goes over the limit of one.
        ShadowDialog.reset();
        tapRow(answers, 1);
        assertEquals("Sorry: You have chosen the most answers allowed.", lastAlert());
        tapRow(answers, 0); // unpicks it
        // With row 0 unpicked, the single slot is free again, so row 2 is taken.
        tapRow(answers, 2);
        // Counters read before submitting: only the first may rise, by one, so the answer that was
        // picked and then unpicked must not be sent.
        int northbound = StandIn.count("poll:1:13"), harbor = StandIn.count("poll:1:11");
        submit.performClick();
        assertEquals("Thanks!: Thanks for voting!", lastAlert());
        assertEquals(northbound + 1, StandIn.count("poll:1:13"));
        assertEquals(harbor, StandIn.count("poll:1:11"));
        // Once the vote is sent, the submit button is hidden.
        assertEquals(View.GONE, submit.getVisibility());

        // Another poll has its own limit; back on the answered one, it shows as answered
        pickMenu(GlobalAppClass.MENU_ID_POLLING_BLOCK_START + 1);
        run(300);
        // The views found at the start now show the second poll, so switching polls refills the
        // same screen in place.
        assertEquals("Pick up to two shows for Saturday.", question.getText().toString());
        assertEquals("Choose up to 2 answers.", max.getText().toString());
        assertEquals(View.VISIBLE, submit.getVisibility());
        tapRow(answers, 0); // picked, not sent
        pickMenu(GlobalAppClass.MENU_ID_POLLING_BLOCK_START);
        run(300);
        // The first poll is remembered as answered after switching away and back.
        assertEquals("You have answered this poll.", max.getText().toString());
        assertEquals(View.GONE, submit.getVisibility());
        pickMenu(GlobalAppClass.MENU_ID_POLLING_BLOCK_START + 1); // the pick was not sent: the poll is still open
        run(300);
        assertEquals("Choose up to 2 answers.", max.getText().toString());
    }

    @Test
    public void rssReaderListsEachFeedAndOpensTheTappedArticle() {
        launch(null, null);
        // Each row holds the menu id, the screen tag, the expected item count, the title of the
        // first item, and the link of the second item, which is the row tapped below.
        String[][] feeds = {{"913", "RSS READER - NEWS", "3", "Harbour bridge reopens after repairs", "https://news.weltera.example/ferry-line"},
                {"914", "RSS READER - SPORTS", "2", "Mariners win the derby 2-1", "https://sports.weltera.example/marathon"},
                {"915", "RSS READER - ENTERTAINMENT", "2", "The Lumen Keys announce a harbour show", "https://fun.weltera.example/film-festival"}};
        shadowOf(activity).clearNextStartedActivities();
        for (String[] feed : feeds) {
            pickMenu(Integer.parseInt(feed[0]));
            ListView list = screen(feed[1]).findViewById(R.id.list_rss_items);
            // The list gets its adapter only once the feed has been read, so the test waits for
            // it.
            waitFor(() -> list.getAdapter() != null, 10);
            // The tag is the assertion message, so a failure names the feed.
            assertEquals(feed[1], Integer.parseInt(feed[2]), list.getAdapter().getCount());
            View first = list.getAdapter().getView(0, null, list);
            assertEquals(feed[3], ((TextView) first.findViewById(R.id.rss_item_title)).getText().toString());
            // Taps the second row (index 1), so the link checked is that item's and not the first
            // item's.
            tapRow(list, 1);
            assertEquals(feed[4], viewed());
        }
    }

    @Test
    public void moreOnThePlayerListsArtistLinksAndLoadsSongfactsInfoAndAlbums() {
        launch(null, null);
        // Waits for playback to start and for the more button to show.
        waitFor(() -> player.isPlaying() && view(R.id.button_more).getVisibility() == View.VISIBLE, 40);
        view(R.id.button_play).performClick(); // pause, so the status checks do not change the song under the test
        run(1000);
        // Sends the now-playing details as the app's own updateMetadata broadcast, limited to its
        // package, so the options below are built for this artist; the cover is left empty.
        activity.sendBroadcast(new Intent("updateMetadata").setPackage(app.getPackageName()).putExtra("title", "Harbor Lights")
                .putExtra("artist", "The Lumen Keys").putExtra("album", "Night Signals").putExtra("cover", ""));
        shadowOf(getMainLooper()).idle();
        shadowOf(activity).clearNextStartedActivities();
        // A negative index only lists the options and dismisses the dialog.
        List<String> options = more(-1);
        // containsAll together with the size check of six means exactly these options and no
        // others.
        assertTrue(options.toString(), options.containsAll(List.of("Songfacts", "Artist Info", "More Albums", "Artist Website", "Facebook", "Twitter")));
        assertEquals(6, options.size());
        // Spaces in the artist are sent as plus signs, as form encoding gives.
        assertTrue(StandIn.requests().contains("GET /api/api.php?action=getArtistUrls&artist=The+Lumen+Keys")); // encoded like every other request
        // Picking this option opens the address that was fetched for the artist.
        more(options.indexOf("Facebook"));
        assertEquals("https://www.facebook.example/thelumenkeys", viewed());

        // Each option loads its page into the HYPERMEDIA screen's WebView, and the phrase is one
        // expected in that page's HTML. The loop ends on More Albums, which the check after the
        // direct delivery relies on.
        String[][] pages = {{"Songfacts", "recorded in one take on the last ferry"}, {"Artist Info", "four-piece from the harbour district"},
                {"More Albums", "Tidewater"}};
        for (String[] page : pages) {
            more(options.indexOf(page[0]));
            WebView web = screen("HYPERMEDIA").findViewById(R.id.hypermedia_webview);
            // getLastLoadData holds the HTML last handed to the WebView; the test polls because
            // the page arrives later.
            waitFor(() -> shadowOf(web).getLastLoadData().data.contains(page[1]), 5);
        }

        // The page is fetched off the UI thread: its receiver returns before the page shows
        WebView web = screen("HYPERMEDIA").findViewById(R.id.hypermedia_webview);
        // Hands the songfacts request straight to each registered hypermediaData receiver, not
        // through the broadcast queue, so each onReceive runs and returns inside this loop.
        Intent facts = new Intent("hypermediaData").putExtra("action", "songfacts").putExtra("artist", "The Lumen Keys").putExtra("title", "Harbor Lights");
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction("hypermediaData")) w.broadcastReceiver.onReceive(activity, facts);
        }
        // Right after onReceive returns, the WebView still holds the More Albums page from the
        // last pass of the loop.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("Tidewater"));
        waitFor(() -> shadowOf(web).getLastLoadData().data.contains("recorded in one take"), 5);
        remove("HYPERMEDIA");
        // Removing the screen must unregister its hypermediaData receiver, leaving none.
        assertEquals(0, listeners("hypermediaData"));
    }

    /** How many receivers listen for the action. */
    private long listeners(String action) {
        // Counts the receivers registered with Robolectric whose filter includes the action;
        // callers compare the count before and after removing a screen.
        return shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.intentFilter.hasAction(action)).count();
    }

    /** Removes the screen, as a station change does. */
    private void remove(String tag) {
        // commitNow removes the fragment at once, so a receiver count read right after already
        // reflects the removal. The fragment must be shown, because fragment(tag) is passed
        // straight to remove.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment(tag)).commitNow();
    }

    @Test
    public void songAlertFailedDeleteIsNotToldAsDoneAndGoneScreensStopListening() throws Exception {
        launch(null, null);
        // Creates one song alert for this device by calling the songAlert address directly, so the
        // list shows exactly one row. The stream is closed at once because only the request
        // matters.
        new URL(app.urls.songAlert + "?saAction=create&stationCallSign=W281CM&deviceId=" + app.deviceUuid + "&title=Harbor+Lights&artist=The+Lumen+Keys").openStream().close();
        pickMenu(GlobalAppClass.MENU_ID_SONG_ALERTS);
        ListView alerts = screen("SONG ALERTS").findViewById(R.id.list_song_alerts);
        assertEquals(1, alerts.getAdapter().getCount());
        String url = app.urls.songAlert;
        app.urls.songAlert = url.replace("song_alerts", "off_air"); // the station does not answer
        ShadowDialog.reset();
        // Tapping the row tries to delete the alert; with the address unanswered, no alert may
        // report it as done.
        tapRow(alerts, 0);
        assertNull(lastAlert());
        // app.urls is shared app state, so the working address is put back before the screen is
        // removed and before other tests run.
        app.urls.songAlert = url;
        remove("SONG ALERTS");
        // The removed screen must have unregistered its songAlertAdded receiver.
        assertEquals(0, listeners("songAlertAdded"));

        // Song history: a row handed back for reuse shows its new song; the screen stops listening when it goes
        SongHistoryAdapter a = new SongHistoryAdapter(activity, new ArrayList<>(List.of(new SongHistoryItem("Harbor Lights", "The Lumen Keys", "", "3:10", ""),
                new SongHistoryItem("Low Orbit", "Nova Reed", "", "7:20", ""))));
        // Builds row 0 and hands it back as the reused view for row 1; the title must be rebound
        // to the second item.
        View row = a.getView(1, a.getView(0, null, null), null);
        assertEquals("Low Orbit", ((TextView) row.findViewById(R.id.song_history_title)).getText().toString());
        pickMenu(GlobalAppClass.MENU_ID_SONG_HISTORY);
        screen("SONG HISTORY");
        // The count is taken before removal because the screen may not be the only listener, and
        // it must drop by exactly one.
        long n = listeners("updateMetadata");
        remove("SONG HISTORY");
        assertEquals(n - 1, listeners("updateMetadata"));
    }

    /** Presses "more" on the player; picks the option at the index (none if negative); returns the options shown. */
    private List<String> more(int pick) {
        view(R.id.button_more).performClick();
        shadowOf(getMainLooper()).idle();
        // The options dialog is the latest dialog Robolectric recorded, and its ListView holds the
        // options in the order shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        List<String> options = new ArrayList<>();
        // String.valueOf turns each item, whatever CharSequence it is, into a String for
        // comparison.
        for (int i = 0; i < list.getAdapter().getCount(); i++) options.add(String.valueOf(list.getAdapter().getItem(i)));
        if (pick >= 0) tapRow(list, pick);
        else dialog.dismiss();
        return options;
    }

    @Test
    public void linksOpenSocialFeedsPrivacyAndShareAndTheVideoFeedPauses() {
        launch(null, null);
        // Waits until the live stream plays, since the video feed check at the end expects
        // playback to stop.
        waitFor(() -> player.isPlaying() && "live".equals(app.currentStreamMode), 40);
        shadowOf(activity).clearNextStartedActivities();
        // Each pair holds a menu id and the address it must open with ACTION_VIEW; the last pair
        // is the first custom menu entry.
        Object[][] links = {{GlobalAppClass.MENU_ID_FACEBOOK, "https://www.facebook.example/welteraradio"}, {GlobalAppClass.MENU_ID_INSTAGRAM, "https://www.instagram.example/welteraradio"},
                {GlobalAppClass.MENU_ID_THREADS, "https://www.threads.example/@welteraradio"}, {GlobalAppClass.MENU_ID_TWITTER, "https://x.example/welteraradio"},
                {GlobalAppClass.MENU_ID_YOUTUBE, "https://www.youtube.example/@welteraradio"}, {GlobalAppClass.MENU_ID_PRIVACY, "https://www.streaming-host.example/mobile-app-privacy/?ASSTNID=STATION_ID"},
                {GlobalAppClass.MENU_ID_CUSTOM_BLOCK_START, "https://www.weltera.example/traffic/"}};
        for (Object[] link : links) {
            pickMenu((Integer) link[0]);
            assertEquals(link[1], viewed());
        }
        assertTrue(player.isPlaying()); // Traffic Cam does not pause
        // The second custom entry opens the video page and must pause the player.
        pickMenu(GlobalAppClass.MENU_ID_CUSTOM_BLOCK_START + 1);
        assertEquals("https://video.streamhost.example/lounge.html", viewed());
        assertFalse(player.isPlaying());

        pickMenu(GlobalAppClass.MENU_ID_SHARE);
        // Sharing does not use ACTION_VIEW, so the intent is read here instead of through viewed.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listen with the Station Player app: https://play.google.com/store/apps/details?id=com.weltera.player",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
