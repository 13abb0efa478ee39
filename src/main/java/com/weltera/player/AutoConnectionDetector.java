/*
 * Reports only the transitions between connected and not connected to one listener. After
 * registerCarConnectionReceiver, each broadcast and one initial check posted on the main looper
 * query the provider again and compare the result with the last stored state.
 */
package com.weltera.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

// Follows Android Auto's connection state: its broadcast, then its content provider's CarConnectionState (0 = none, 1 = native, 2 = projection)
public class AutoConnectionDetector {
    private static final String ACTION_CAR_CONNECTION_UPDATED = "androidx.car.app.connection.action.CAR_CONNECTION_UPDATED";
    private static final Uri CAR_CONNECTION_URI = Uri.parse("content://androidx.car.app.connection");
    private static final String CAR_CONNECTION_STATE = "CarConnectionState";

    private final Context context;
    /**
     * The listener can be set before or after registering. A transition seen while it is null is
     * stored but never reported.
     */
    private OnCarConnectionStateListener listener;
    /**
     * Starting at 0 lets the first check report a connection that already exists at registration.
     */
    private int connectionState = 0;

    public interface OnCarConnectionStateListener {
        void onCarConnected();
        void onCarDisconnected();
    }

    public AutoConnectionDetector(Context context) {
        this.context = context;
    }

    public void setListener(OnCarConnectionStateListener listener) {
        this.listener = listener;
    }

    public void registerCarConnectionReceiver() {
        BroadcastReceiver carConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkConnectionState();
            }
        };
        ContextCompat.registerReceiver(context, carConnectionReceiver, new IntentFilter(ACTION_CAR_CONNECTION_UPDATED), ContextCompat.RECEIVER_EXPORTED);
        // The initial check catches a car that is already connected, since no broadcast arrives
        // until the state changes.
        new Handler(Looper.getMainLooper()).post(this::checkConnectionState);
    }

    private void checkConnectionState() {
        int newState = 0;
        try (Cursor cursor = context.getContentResolver().query(CAR_CONNECTION_URI, new String[]{CAR_CONNECTION_STATE}, null, null, null)) {
            // A null cursor, no rows, a missing column or a failed query all leave the state at 0,
            // meaning disconnected.
            if (cursor != null && cursor.moveToNext() && cursor.getColumnIndex(CAR_CONNECTION_STATE) >= 0) {
                newState = cursor.getInt(cursor.getColumnIndex(CAR_CONNECTION_STATE));
            }
        } catch (Exception e) {
            Log.d("CIRRUSDEBUG", "Car connection query failed: " + e.getMessage());
        }
        // A callback fires only when the state crosses zero. A change from 1 to 2 is stored
        // without a callback.
        if ((newState > 0) != (connectionState > 0) && listener != null) {
            if (newState > 0) {
                listener.onCarConnected();
            } else {
                listener.onCarDisconnected();
            }
        }
        connectionState = newState;
    }
}
