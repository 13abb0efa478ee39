/*
 * Shows the device's song alerts in a list bound to appConfig.currentSongAlerts and deletes an
 * alert when the user taps it. The heading and messages insert a configured prefix word, chosen by
 * the device's display language. The list is reloaded through util.getSongAlerts with the stored
 * device UUID in four cases: when the view is built, when a "songAlertAdded" broadcast arrives,
 * when the fragment is shown or hidden, and after a successful delete. Deletion sends an HTTP
 * request on a worker thread, but the tap handler waits for that thread to finish before it
 * continues.
 */
package com.weltera.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class FragmentSongAlerts extends Fragment {
    private GlobalAppClass appConfig;
    /**
     * Worker thread of the latest delete request; each call to deleteSongAlert replaces it.
     */
    private Thread songAlertsThread;
    private TextView songAlertsHeading;
    private ListView songAlertsView;
    private SharedPreferences sharedPrefs;
    /**
     * Backed by the shared appConfig.currentSongAlerts list, so changes to that list appear after
     * notifyDataSetChanged.
     */
    private ArrayAdapter songAlertsAdapter;
    private Util util;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = (GlobalAppClass) getActivity().getApplicationContext();
        util = new Util(getContext());
        sharedPrefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // From API 33 (TIRAMISU) registration takes an export flag; older versions use the
        // two-argument form. The receiver is registered on the activity here and removed in
        // onDestroy, so the pair spans the fragment's whole life rather than the life of its view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(songAlertAddedReceiver, new IntentFilter("songAlertAdded"), Context.RECEIVER_EXPORTED);
        } else {
            getActivity().registerReceiver(songAlertAddedReceiver, new IntentFilter("songAlertAdded"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(songAlertAddedReceiver);
    }

    /**
     * Any "songAlertAdded" broadcast reloads the list; refreshSongAlerts uses the adapter and list
     * view that onViewCreated sets.
     */
    private final BroadcastReceiver songAlertAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshSongAlerts();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_song_alerts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set main heading text/color
        songAlertsHeading = view.findViewById(R.id.song_alerts_heading);
        songAlertsHeading.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        String specialWord;
        // getDisplayLanguage names the language in the default locale, so a Spanish locale yields
        // "español" and selects the Spanish prefix; every other language uses the English one.
        if (Locale.getDefault().getDisplayLanguage().equals("español")) {
            specialWord = appConfig.songAlertsPrefix_es.toLowerCase();
        } else {
            specialWord = appConfig.songAlertsPrefix_en.toLowerCase();
        }
        // The same lower-cased prefix fills both placeholders of the heading string.
        songAlertsHeading.setText(getContext().getString(R.string.song_alerts_heading, specialWord, specialWord));

        // Populate list
        songAlertsAdapter = new SongAlertsAdapter(getActivity(), appConfig.currentSongAlerts);
        songAlertsView = view.findViewById(R.id.list_song_alerts);
        songAlertsView.setAdapter(songAlertsAdapter);
        songAlertsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Guards the index: with 3 alerts, positions 0 to 2 pass (3 >= 3 at position 2),
                // and a position past the end of the list is ignored.
                if (appConfig.currentSongAlerts.size() >= (position + 1)) {
                    // Blocks until the server request finishes; nothing further happens unless it
                    // reports success.
                    if (deleteSongAlert(appConfig.currentSongAlerts.get(position).id, sharedPrefs.getString("device_uuid", null))) {
                        String specialWord;
                        String specialWordCap;
                        if (Locale.getDefault().getDisplayLanguage().equals("español")) {
                            // The dialog title uses the capitalized prefix and the message uses
                            // the lower-cased one.
                            specialWordCap = util.capitalizeString(appConfig.songAlertsPrefix_es);
                            specialWord = appConfig.songAlertsPrefix_es.toLowerCase();
                        } else {
                            specialWordCap = util.capitalizeString(appConfig.songAlertsPrefix_en);
                            specialWord = appConfig.songAlertsPrefix_en.toLowerCase();
                        }
                        util.showAlert(getContext(), getString(R.string.song_alerts, specialWordCap), getString(R.string.song_alert_removed, specialWord));
                        // Reloads the alerts after the removal and redraws only when
                        // util.getSongAlerts reports true.
                        if (util.getSongAlerts(sharedPrefs.getString("device_uuid", null))) {
                            songAlertsAdapter.notifyDataSetChanged();
                            songAlertsView.invalidate();
                        }
                    }
                }
            }
        });

        // Get alert list (if they exist)
        util.getSongAlerts(sharedPrefs.getString("device_uuid", null));
    }

    /**
     * Runs on both hide and show, so the list is reloaded either way.
     */
    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Called when the fragment is shown or hidden
        refreshSongAlerts();
    }

    private Boolean deleteSongAlert(final int alertId, final String deviceUuid) {
        // A one-element array lets the worker lambda hand its result back, since captured locals
        // must be effectively final.
        final boolean[] deleted = new boolean[1];
        // Only one delete thread is tracked: an earlier one is interrupted and dropped before the
        // new one starts.
        if (songAlertsThread != null) {
            songAlertsThread.interrupt();
            songAlertsThread = null;
        }
        songAlertsThread = new Thread(() -> {
            try {
                StringBuffer stringBuffer = new StringBuffer();
                // The call sign, device id and alert id go into the query string as they are,
                // without URL encoding.
                URL url = new URL(appConfig.urls.songAlert + "?saAction=delete&stationCallSign=" + appConfig.callSign + "&deviceId=" + deviceUuid + "&alertId=" + alertId);
                HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
                httpURLConnection.connect();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuffer.append(line + "\n");
                }
                bufferedReader.close();
                // Success means the connection opened and the whole response was read without an
                // exception; the response text itself is not examined.
                deleted[0] = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        songAlertsThread.start();
        try {
            // join makes the call synchronous: the caller waits for the worker, then reads
            // deleted[0], which the thread wrote before ending. If the wait is interrupted, false
            // is returned.
            songAlertsThread.join();
            return deleted[0];
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reloads with the stored device UUID and redraws, whatever util.getSongAlerts returns.
     */
    private void refreshSongAlerts() {
        util.getSongAlerts(sharedPrefs.getString("device_uuid", null));
        songAlertsAdapter.notifyDataSetChanged();
        songAlertsView.invalidate();
    }
}
