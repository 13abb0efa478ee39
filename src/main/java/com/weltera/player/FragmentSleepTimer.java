/*
 * Counts down a chosen number of minutes, then stops playback through MainActivity. While running
 * it shows the time left each second and keeps appConfig.isSleepTimerRunning set. cancelTimer
 * clears that flag on cancel, on finish and when the fragment is destroyed.
 */
package com.weltera.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class FragmentSleepTimer extends Fragment {

    private GlobalAppClass appConfig;
    private Util util;
    private TextView label;
    private NumberPicker minutesPicker;
    /**
     * At most one timer exists, because starting a new one cancels the old one first.
     */
    private CountDownTimer sleepTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = (GlobalAppClass) getActivity().getApplicationContext();
        util = new Util(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sleep_timer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        label = view.findViewById(R.id.label_sleep_timer);
        minutesPicker = view.findViewById(R.id.picker_minutes_sleep_timer);
        Button btnStart = view.findViewById(R.id.btn_start_sleep_timer);
        Button btnCancel = view.findViewById(R.id.btn_cancel_sleep_timer);

        label.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        btnStart.setBackgroundColor(Color.parseColor("#" + appConfig.colors.background));
        btnStart.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        btnCancel.setBackgroundColor(Color.parseColor("#" + appConfig.colors.background));
        btnCancel.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));

        // The picker allows 1 to 120 minutes, starting at 30.
        minutesPicker.setMinValue(1);
        minutesPicker.setMaxValue(120);
        minutesPicker.setValue(30);
        label.setText(R.string.sleep_timer_off);

        btnStart.setOnClickListener(v -> {
            if (sleepTimer != null) {
                sleepTimer.cancel();
            }
            appConfig.isSleepTimerRunning = true;
            // Minutes become milliseconds as a long: 30 gives 1800000 ms, with a tick every 1000
            // ms.
            sleepTimer = new CountDownTimer(minutesPicker.getValue() * 60000L, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Remaining milliseconds are cut to whole seconds before formatting, so
                    // 1799500 ms is shown as 1799 seconds.
                    label.setText(getString(R.string.sleep_timer_left, util.secondsToHmsString((int) (millisUntilFinished / 1000))));
                }

                @Override
                public void onFinish() {
                    // The flag and label are reset before playback is stopped.
                    cancelTimer();
                    ((MainActivity) getActivity()).stopPlayback();
                }
            }.start();
        });

        btnCancel.setOnClickListener(v -> cancelTimer());
    }

    private void cancelTimer() {
        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer = null;
        }
        appConfig.isSleepTimerRunning = false;
        label.setText(R.string.sleep_timer_off);
    }

    @Override
    public void onDestroy() {
        // A removed screen leaves no timer running behind it
        if (sleepTimer != null) {
            cancelTimer();
        }
        super.onDestroy();
    }
}
