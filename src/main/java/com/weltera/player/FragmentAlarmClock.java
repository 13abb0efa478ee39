/*
 * Lets the user pick a time and schedules an alarm that wakes the device and goes to
 * AlarmBroadcastReceiver, optionally carrying a custom sound URL. The time is saved in shared
 * preferences under alarm_time, which is the only record showAlarm reads. Cancel clears both the
 * scheduled alarm and the saved time. Set and cancel build the PendingIntent the same way, which
 * is what lets cancel match the alarm set earlier.
 */
package com.weltera.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Date;

public class FragmentAlarmClock extends Fragment {

    private GlobalAppClass appConfig;
    private SharedPreferences prefs;
    private AlarmManager alarmManager;
    private TextView label;
    private TimePicker timePicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = (GlobalAppClass) getActivity().getApplicationContext();
        prefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_alarm_clock, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        label = view.findViewById(R.id.label_alarm_clock);
        timePicker = view.findViewById(R.id.time_picker_alarm_clock);
        Button btnSet = view.findViewById(R.id.btn_set_alarm_clock);
        Button btnCancel = view.findViewById(R.id.btn_cancel_alarm_clock);

        // Config colors lack the leading "#", so one is added before parsing.
        label.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        btnSet.setBackgroundColor(Color.parseColor("#" + appConfig.colors.background));
        btnSet.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        btnCancel.setBackgroundColor(Color.parseColor("#" + appConfig.colors.background));
        btnCancel.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));

        btnSet.setOnClickListener(v -> {
            // Next occurrence of the picked time
            Calendar alarmTime = Calendar.getInstance();
            alarmTime.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            alarmTime.set(Calendar.MINUTE, timePicker.getMinute());
            alarmTime.set(Calendar.SECOND, 0);
            alarmTime.set(Calendar.MILLISECOND, 0);
            // A time at or before now moves to the next day: picking 07:00 at 08:15 schedules
            // 07:00 tomorrow.
            if (alarmTime.getTimeInMillis() <= System.currentTimeMillis()) {
                alarmTime.add(Calendar.DAY_OF_MONTH, 1);
            }
            // From Android 12 (S), exact alarms need the user's permission. Without it an inexact
            // alarm is set, which may fire after the picked time. Both kinds still fire while the
            // device is idle.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), alarmIntent());
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), alarmIntent());
            }
            // The time is saved after scheduling so showAlarm shows the new alarm.
            prefs.edit().putLong("alarm_time", alarmTime.getTimeInMillis()).apply();
            showAlarm();
        });

        btnCancel.setOnClickListener(v -> {
            alarmManager.cancel(alarmIntent());
            prefs.edit().remove("alarm_time").apply();
            showAlarm();
        });

        showAlarm();
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes each new alarm replace the previous one
     * instead of adding another. Cancel matches it because intent matching ignores extras.
     */
    private PendingIntent alarmIntent() {
        Intent intent = new Intent(getContext(), AlarmBroadcastReceiver.class);
        if (appConfig.enableCustomAlarmSound) {
            intent.putExtra("alarmCustomSoundUrl", appConfig.urls.customAlarmSound);
        }
        return PendingIntent.getBroadcast(getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Show the alarm that is set, if it is still ahead
    private void showAlarm() {
        // Reads 0 when nothing is saved. A saved time that has passed shows as not set, even
        // though the key stays stored.
        long alarmTime = prefs.getLong("alarm_time", 0);
        if (alarmTime > System.currentTimeMillis()) {
            label.setText(getString(R.string.alarm_set_for, DateFormat.getTimeFormat(getContext()).format(new Date(alarmTime))));
        } else {
            label.setText(R.string.alarm_not_set);
        }
    }
}
