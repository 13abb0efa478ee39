/*
 * Handles an alarm broadcast. When the broadcast carries alarmCustomSoundUrl, that URL goes as the
 * "media" extra to AlarmAudioService, started as a foreground service. Otherwise the receiver
 * posts a high-priority notification that opens MainActivity in a fresh task, sounding through its
 * channel's default sound.
 */
package com.weltera.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.util.Objects;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getStringExtra("alarmCustomSoundUrl") != null) {
            Intent alarmSoundIntent = new Intent(context, AlarmAudioService.class);
            alarmSoundIntent.putExtra("media", intent.getStringExtra("alarmCustomSoundUrl"));
            // startForegroundService lets the service run from a background broadcast, provided it
            // calls startForeground promptly. AlarmAudioService does that first.
            context.startForegroundService(alarmSoundIntent);
        } else {
            // Unlike the service's channel, this one keeps the default sound, so the notification
            // itself sounds the alarm.
            String CHANNEL_ID = "channel_id_alarm";
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent resultIntent = new Intent(context, MainActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            resultIntent.setPackage(context.getPackageName());
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across alarms.
            // FLAG_IMMUTABLE keeps the intent from being altered by the notification system.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(R.string.alarm_title))
                    .setContentText(context.getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setContentIntent(pIntent)
                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Activity Opening Notification", importance);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setDescription("Activity opening notification");
            builder.setChannelId(CHANNEL_ID);
            Objects.requireNonNull(notificationManager).createNotificationChannel(notificationChannel);
            // Tag plus id identify the notification, so a repeat alarm replaces the previous one
            // instead of stacking.
            Objects.requireNonNull(notificationManager).notify("NOTIFICATION_ALARM", 111111, builder.build());
        }
    }
}
