/*
 * Plays a custom alarm sound from the "media" extra as a foreground service. onStartCommand posts
 * a silent high-priority notification, promotes the service with startForeground, then hands the
 * source to a MediaPlayer that prepares asynchronously. onPrepared starts playback. When playback
 * ends or fails, onCompletion stops the player and the service, and onDestroy releases the player.
 */
package com.weltera.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.util.Objects;

public class AlarmAudioService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * A channel's sound is fixed once the channel is created. This channel is therefore created
     * without sound, so only the media plays.
     */
    private static final String CHANNEL_ID = "channel_id_alarm_sound";
    /**
     * Same number as the receiver's notification, but that one is posted with a tag, so the two do
     * not replace each other.
     */
    private static final int NOTIFICATION_ID = 111111;
    //MediaPlayer
    private MediaPlayer mediaPlayer;
    private String mediaFile;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * startForeground has to run on every start, ahead of the media work. The service is launched
     * through startForegroundService, and the system stops it if it is not promoted promptly.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        resultIntent.setPackage(getApplicationContext().getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getApplicationContext().getString(R.string.alarm_title))
                .setContentText(getApplicationContext().getString(R.string.app_name))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                .setSound(null)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        // Creating the channel again on later starts is allowed; an existing channel keeps its
        // sound and importance.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Activity Opening Notification", importance);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        notificationChannel.setDescription("Activity opening notification");
        notificationChannel.setSound(null, null);
        builder.setChannelId(CHANNEL_ID);
        Objects.requireNonNull(notificationManager).createNotificationChannel(notificationChannel);
        startForeground(NOTIFICATION_ID, builder.build());
        // A null intent, or a missing or empty media extra, leaves the service in the foreground
        // with nothing playing. START_NOT_STICKY means the system does not recreate it after
        // killing it.
        if (intent != null) {
            mediaFile = intent.getExtras().getString("media");
            if(mediaFile != null && !mediaFile.equals("")) {
                initMediaPlayer();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            stopMedia();
            mediaPlayer.release();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopMedia();
        stopSelf();
    }

    /**
     * Logs the error kind. Returning false makes MediaPlayer call onCompletion, which stops the
     * service.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.d("MediaPlayer Error", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.d("MediaPlayer Error", "MEDIA ERROR SERVER DIED " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.d("MediaPlayer Error", "MEDIA ERROR UNKNOWN " + extra);
                break;
        }
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        playMedia();
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    /**
     * getService hands out the enclosing service instance to whoever holds the binder.
     */
    public class LocalBinder extends Binder {
        public AlarmAudioService getService() {
            return AlarmAudioService.this;
        }
    }

    /**
     * Function to initialize the mediaplayer object for the current mediaFile
     */
    private void initMediaPlayer() {
        // Releasing a previous player stops a second start command from leaving the old one
        // allocated. The new instance gets this service as all six listeners.
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        //Set up MediaPlayer event listeners
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);
        //Reset so that the MediaPlayer is not pointing to another data source
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        //Set the data source to the mediaFile location
        try {
            // A source that cannot be set stops the service immediately.
            mediaPlayer.setDataSource(mediaFile);
        } catch (IOException e) {
            e.printStackTrace();
            stopSelf();
            return;
        }
        // prepareAsync returns at once; playback begins later in onPrepared.
        mediaPlayer.prepareAsync();
    }

    /**
     * Function to start playing the currently initialized media
     */
    private void playMedia() {
        // start is skipped when audio is already playing.
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    /**
     * Function to stop playback of the current media
     */
    private void stopMedia() {
        // The null check lets onDestroy and onCompletion call this in any player state. stop is
        // called only while playing.
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }
}
