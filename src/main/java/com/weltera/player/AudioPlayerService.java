/*
 * Runs a bindable service, which can also run in the foreground, that wraps one ExoPlayer and
 * plays a live stream, an on-demand file or a preroll clip, with the mode kept in currentMode.
 * Callers bind through AudioServiceBinder and drive playback with mediaPlay, mediaStop and
 * mediaContinuePlay. Player events and a handler loop that runs once a second report back only as
 * package-scoped broadcasts: updateTransport, updatePosition, updateMetadata, and the intents for
 * end and error. In live mode a background thread reads the status XML every third tick to find
 * song changes, then updates the shared cur* fields and the notification text. Notification text
 * updates are only posted after onStartCommand has set isForeground.
 */
package com.weltera.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AudioPlayerService extends Service {
    private static final String CHANNEL_ID = "audio_player";
    /**
     * startForeground and the notify call in setNowPlaying both use this id, so each update
     * replaces the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 222222;

    private final IBinder binder = new AudioServiceBinder();
    private GlobalAppClass appConfig;
    private Util util;
    private ExoPlayer player;
    private Handler handler;

    /**
     * Compared against "live", "ondemand" and "preroll". Any other value, including the starting
     * empty string, makes the listener and the position loop skip their mode-specific work.
     */
    private String currentMode = "";
    /**
     * Holds the last state broadcast in updateTransport. It starts empty, so the first onEvents
     * call always broadcasts.
     */
    private String playerState = "";
    private String nowPlaying = "";
    private Boolean isForeground = false;
    /**
     * Counts positionUpdater runs since the last startPositionUpdates. It is reset to 0 there, so
     * a status check runs on the first tick.
     */
    private int tick = 0;
    /**
     * These are written by the checkStatus thread and read by positionUpdater on the main thread.
     * curSong is the title joined to the start timestamp, so a repeated title with a new start
     * still counts as a change.
     */
    private volatile String curSong = "";
    private volatile String curStartTs = "";
    private volatile long curDuration = 0;

    public class AudioServiceBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appConfig = (GlobalAppClass) getApplication();
        util = new Util(this);
        handler = new Handler(Looper.getMainLooper());

        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);

        //Create ExoPlayer instance
        player = new ExoPlayer.Builder(this).build();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .build(), true);
        player.addListener(new Player.Listener() {
            @Override
            public void onEvents(@NonNull Player p, @NonNull Player.Events events) {
                // Reports "buffering" only when playback is wanted and the player is in
                // STATE_BUFFERING. Every other non-playing case, including idle and ended, is
                // reported as "paused".
                String state = player.isPlaying() ? "playing" : (player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_BUFFERING ? "buffering" : "paused");
                // onEvents fires for many kinds of event, so only real state changes are
                // broadcast.
                if (!state.equals(playerState)) {
                    playerState = state;
                    sendUpdate(new Intent("updateTransport").putExtra("playerState", state));
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // The end of a live stream sends nothing here. On-demand and preroll endings use
                // different intents so the app can react to each.
                if (state == Player.STATE_ENDED) {
                    if (currentMode.equals("ondemand")) {
                        sendUpdate(new Intent("filePlaybackEnded"));
                    } else if (currentMode.equals("preroll")) {
                        sendUpdate(new Intent("prerollAudioEnded"));
                    }
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                appConfig.LogD("AudioPlayerService error (" + currentMode + "): " + error.getMessage());
                // A live error marks the app as using its backup stream and asks the app to switch
                // to it. A preroll error is treated like a finished preroll so the flow goes on.
                // On-demand errors are only logged.
                if (currentMode.equals("live")) {
                    appConfig.isInBackup = true;
                    sendUpdate(new Intent("toggleStreamBackup"));
                } else if (currentMode.equals("preroll")) {
                    sendUpdate(new Intent("prerollAudioEnded"));
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Promotes the service to foreground on every start command, using the current nowPlaying
        // text. START_NOT_STICKY means the system does not recreate the service after killing it.
        startForeground(NOTIFICATION_ID, buildNotification());
        isForeground = true;
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The loop is removed before the player is released because the loop reads player getters.
        handler.removeCallbacks(positionUpdater);
        player.release();
        super.onDestroy();
    }

    /**
     * Clears the live metadata so the next status check always counts as a song change. It then
     * sets the notification text to the stream name for live, or else to the last path segment
     * (".../shows/ep12.mp3" gives "ep12.mp3"). Finally it loads the item at position milliseconds
     * and plays it.
     */
    public void mediaPlay(String url, String mode, int position) {
        appConfig.LogD("mediaPlay(" + url + ", " + mode + ")");
        appConfig.currentStreamMode = mode;
        currentMode = mode;
        curSong = "";
        curStartTs = "";
        curDuration = 0;
        setNowPlaying(mode.equals("live") ? getString(R.string.live_stream) : Uri.parse(url).getLastPathSegment());
        player.setMediaItem(MediaItem.fromUri(url), position);
        player.prepare();
        player.play();
        startPositionUpdates();
    }

    public void mediaStop() {
        handler.removeCallbacks(positionUpdater);
        player.stop();
    }

    /**
     * Prepares and plays the item set by the last mediaPlay again, and restarts the position loop.
     */
    public void mediaContinuePlay() {
        player.prepare();
        player.play();
        startPositionUpdates();
    }

    /**
     * True when playback is wanted and the player is ready or buffering. Unlike
     * player.isPlaying(), it stays true while buffering.
     */
    public Boolean isPlaying() {
        return player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_IDLE && player.getPlaybackState() != Player.STATE_ENDED;
    }

    public void setVolume(float volume) {
        player.setVolume(volume);
    }

    public float getVolume() {
        return player.getVolume();
    }

    /**
     * percentage is a share of the known duration: 25 on a 200000 ms file seeks to 50000 ms. The
     * product is computed as a long. Nothing happens while the duration is C.TIME_UNSET.
     */
    public void seekTo(int percentage) {
        if (player.getDuration() != C.TIME_UNSET) {
            player.seekTo(player.getDuration() * percentage / 100);
        }
    }

    /**
     * Clearing isForeground stops later setNowPlaying calls from posting the notification.
     */
    public void removeNotification() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        isForeground = false;
    }

    /**
     * Removing before posting keeps a single loop running even when this is called repeatedly.
     */
    private void startPositionUpdates() {
        tick = 0;
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    // Each second: position to the app; in live mode the song on the status URL every few seconds
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (currentMode.equals("live")) {
                // tick is post-incremented, so the check runs on ticks 0, 3, 6 and so on: every
                // three seconds, starting at once. It runs on its own thread because it opens a
                // network stream.
                if (tick++ % 3 == 0 && appConfig.urls.status != null) {
                    new Thread(() -> checkStatus()).start();
                }
                // Live position comes from the program start timestamp through
                // util.getCurrentElapsed, not from the player. It is 0 until a timestamp is known.
                sendPosition(curStartTs.isEmpty() ? 0 : util.getCurrentElapsed(curStartTs), curDuration, curStartTs);
            } else if (currentMode.equals("ondemand") && player.getDuration() != C.TIME_UNSET) {
                sendPosition(player.getCurrentPosition(), player.getDuration(), "");
            }
            // Reschedules on every run, so the loop continues in any mode until mediaStop or
            // onDestroy removes it.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Reads the first playlist element. Any programType other than PGM keeps the placeholder
     * texts, the default art, an empty start and a zero duration. Duration text in seconds becomes
     * milliseconds: "215.4" gives 215400. A missing element or a parse failure throws and is only
     * printed, which leaves the current metadata unchanged.
     */
    private void checkStatus() {
        try {
            Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(appConfig.urls.status.openStream());
            Element e = (Element) d.getElementsByTagName("playlist").item(0);
            //Not a program (dead air/"be right back") unless PGM
            String title = getString(R.string.please_wait);
            String artist = getString(R.string.be_right_back);
            String album = "";
            String cover = appConfig.urls.albumArtDefault;
            String startTs = "";
            long duration = 0;
            if (e.getElementsByTagName("programType").item(0).getTextContent().equals("PGM")) {
                title = e.getElementsByTagName("title").item(0).getTextContent();
                artist = e.getElementsByTagName("artist").item(0).getTextContent();
                album = e.getElementsByTagName("album").item(0).getTextContent();
                // An empty cover keeps the default album art.
                if (e.getElementsByTagName("cover").item(0).getTextContent().length() > 0) {
                    cover = e.getElementsByTagName("cover").item(0).getTextContent();
                }
                startTs = e.getElementsByTagName("programStartTS").item(0).getTextContent();
                duration = Math.round(Float.parseFloat(e.getElementsByTagName("duration").item(0).getTextContent()) * 1000);
            }
            // The mode is checked again because mediaPlay may have switched away from live while
            // this thread was fetching.
            if (currentMode.equals("live") && !curSong.equals(title + startTs)) {
                appConfig.LogD("Song change: " + curSong + " => " + title + startTs);
                curSong = title + startTs;
                curStartTs = startTs;
                curDuration = duration;
                setNowPlaying(getString(R.string.title_artist_string, title, artist));
                sendUpdate(new Intent("updateMetadata")
                        .putExtra("title", title)
                        .putExtra("artist", artist)
                        .putExtra("album", album)
                        .putExtra("cover", cover));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sendPosition(long elapsed, long duration, String startTs) {
        sendUpdate(new Intent("updatePosition")
                .putExtra("elapsed", elapsed)
                .putExtra("duration", duration)
                .putExtra("startTs", startTs));
    }

    // Broadcasts go to this app only (its receivers are not exported)
    private void sendUpdate(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void setNowPlaying(String text) {
        nowPlaying = text;
        if (isForeground) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * SINGLE_TOP reuses a MainActivity already on top when the notification is tapped. Request
     * code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every rebuild, and
     * setOnlyAlertOnce keeps title updates silent.
     */
    private Notification buildNotification() {
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(nowPlaying)
                .setContentText(getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .build();
    }
}
