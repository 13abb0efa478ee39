/*
 * Sets an alarm through the drawer menu, checks what AlarmManager holds, then fires the saved
 * PendingIntent by hand and follows it. With a station sound, AlarmBroadcastReceiver starts
 * AlarmAudioService, which the test builds from that started intent; without one, a notification
 * is posted instead. Each test first needs the wall clock aligned with real time and exact alarms
 * allowed, so that the Calendar the helper builds from real time and the app's own clock agree.
 */
package com.weltera.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

// The alarm clock: the exact alarm it sets, what AlarmBroadcastReceiver does when it fires, and the sound stopping.
public class AlarmTest extends AppTestBase {
    /**
     * The sound URL the first test expects in both the alarm intent and the service start; the
     * last test makes the shadow player fail on it.
     */
    private static final String SOUND = "https://media.streamhost.example/W281CM/wake-up.wav?d=5";
    private AlarmManager alarms;

    @Before
    public void deviceClock() {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli()); // the app compares against the wall clock
        // Makes AlarmManager.canScheduleExactAlarms answer true, so an exact alarm can be set.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarms = app.getSystemService(AlarmManager.class);
    }

    /** Opens the alarm clock, picks the time an hour ago and sets it; returns the next occurrence of that time. */
    private long setAlarmAnHourAgo() {
        pickMenu(GlobalAppClass.MENU_ID_ALARM_CLOCK);
        waitFor(() -> view(R.id.btn_set_alarm_clock) != null, 5);
        // Example: at 14:37:12 this gives 13:37:00 today; at 00:20 the hour rolls back to 23:20 of
        // the day before.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, -1);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        TimePicker picker = view(R.id.time_picker_alarm_clock);
        picker.setHour(at.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(at.get(Calendar.MINUTE));
        view(R.id.btn_set_alarm_clock).performClick();
        // The picked time is always already past, so its next occurrence is one day on: 13:37
        // today becomes 13:37 tomorrow, and 23:20 yesterday becomes 23:20 today, still ahead of
        // 00:20.
        at.add(Calendar.DAY_OF_MONTH, 1);
        return at.getTimeInMillis();
    }

    @Test
    public void alarmFiresTheStationSoundAtTheNextOccurrenceAndOpeningTheAppStopsIt() throws Exception {
        launch(null, null);
        long next = setAlarmAnHourAgo();
        TextView label = view(R.id.label_alarm_clock);
        assertEquals("Alarm set for " + DateFormat.getTimeFormat(activity).format(new Date(next)), label.getText().toString());
        List<ShadowAlarmManager.ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
        // Setting must leave exactly one alarm, a wall-clock one that wakes the device, at the
        // next occurrence and with an exact window.
        assertEquals(1, set.size());
        ShadowAlarmManager.ScheduledAlarm alarm = set.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(next, alarm.getTriggerAtMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        // The saved intent is what the PendingIntent delivers: it must go to
        // AlarmBroadcastReceiver and carry the station sound.
        Intent fires = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(new ComponentName(app, AlarmBroadcastReceiver.class), fires.getComponent());
        assertEquals(SOUND, fires.getStringExtra("alarmCustomSoundUrl"));

        // It fires: the receiver starts the sound, which plays
        shadowOf(app).clearStartedServices();
        // Sending delivers the broadcast; idling the looper lets the receiver run and start the
        // sound service.
        alarm.operation.send();
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, AlarmAudioService.class), started.getComponent());
        assertEquals(SOUND, started.getStringExtra("media"));
        // Registers the sound with the shadow player before the service opens it: 5000 ms long,
        // prepared with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOUND), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Robolectric records started services without running them, so the test builds this one
        // from the receiver's intent, then calls onCreate and onStartCommand with start id 1.
        AlarmAudioService sound = Robolectric.buildService(AlarmAudioService.class, started).create().startCommand(0, 1).get();
        shadowOf(getMainLooper()).idle();
        Field player = AlarmAudioService.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        assertTrue(((MediaPlayer) player.get(sound)).isPlaying());
        assertEquals("Alarm", shadowOf(sound).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // Opening the app stops the sound
        while (shadowOf(app).getNextStoppedService() != null) ;
        // With the stopped-service queue drained just above, the next stopped service seen comes
        // from this pause and resume.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        assertEquals(new ComponentName(app, AlarmAudioService.class), shadowOf(app).getNextStoppedService().getComponent());

        // Cancel removes it
        pickMenu(GlobalAppClass.MENU_ID_ALARM_CLOCK);
        view(R.id.btn_cancel_alarm_clock).performClick();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals("No alarm set", label.getText().toString());
    }

    @Test
    public void alarmWithoutStationSoundPostsANotification() throws Exception {
        launch("WPOD", "WPOD_TOKEN_7");
        // Log in and skip the form, as the listener does before the menu opens
        waitFor(() -> view(R.id.btn_login) != null, 10);
        ((TextView) view(R.id.username)).setText("listener");
        ((TextView) view(R.id.password)).setText("letmein");
        view(R.id.btn_login).performClick();
        waitFor(() -> view(R.id.btn_no_thanks_demographics) != null && view(R.id.btn_no_thanks_demographics).isShown(), 10);
        view(R.id.btn_no_thanks_demographics).performClick();
        DrawerLayout drawer = view(R.id.drawer);
        // The menu is usable only once the drawer's lock mode turns unlocked after the login and
        // form, for which 40 s are allowed.
        waitFor(() -> drawer.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED, 40);

        long next = setAlarmAnHourAgo();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(next, alarm.getTriggerAtMs());
        // This station's alarm carries no sound URL, so the receiver must post a notification and
        // start no service.
        assertFalse(shadowOf(alarm.operation).getSavedIntent().hasExtra("alarmCustomSoundUrl"));

        shadowOf(app).clearStartedServices();
        alarm.operation.send();
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        Notification n = null;
        // Keeps the last notification titled Alarm; if none has that title, n stays null and the
        // category check fails the test.
        for (Notification p : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ("Alarm".equals(p.extras.getString(Notification.EXTRA_TITLE))) n = p;
        }
        assertEquals(Notification.CATEGORY_ALARM, n.category);
        assertEquals(new ComponentName(app, MainActivity.class), shadowOf(n.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void alarmSoundThatCannotBeOpenedStopsTheServiceWithoutCrashing() {
        // Setting this data source now throws an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SOUND), new IOException("no such sound"));
        Intent start = new Intent(app, AlarmAudioService.class).putExtra("media", SOUND);
        AlarmAudioService sound = Robolectric.buildService(AlarmAudioService.class, start).create().startCommand(0, 1).get();
        // onStartCommand must end with the service stopping itself instead of throwing out of the
        // test.
        assertTrue(shadowOf(sound).isStoppedBySelf());
    }
}
