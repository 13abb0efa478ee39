/*
 * Serves a browsable catalogue of radio stations and their streams to media clients such as
 * Android Auto, and plays the chosen stream with ExoPlayer behind a MediaSessionCompat. Station
 * data comes from an XML config cached in the external cache dir. It is read at start, then
 * refreshed from the network once the app config has been rebuilt, and stations with an RSS source
 * gain on-demand episodes. Browsing and playback both address a stream by a media ID of the form
 * "station_stream", such as "1_2", which parseMediaId turns back into list indices. Session
 * callbacks drive mediaPlayFromId, mediaPause, mediaStop and mediaSkip, which share player,
 * currentMediaId, curTitle, curElapsed and isPlaying, while a one-second Timer polls status XML
 * for live streams and pushes song metadata and elapsed time into the session.
 */
package com.weltera.player;

import android.media.MediaMetadata;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.prof.rssparser.Article;
import com.prof.rssparser.Channel;
import com.prof.rssparser.OnTaskCompleted;
import com.prof.rssparser.Parser;

import org.jetbrains.annotations.NotNull;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every callback and loader indexes stationData directly, so the list's order defines the station
 * and stream numbers inside media IDs.
 */
public class MusicBrowserService extends MediaBrowserServiceCompat {
    /**
     * Supplies logging, the config URLs and the podcast limit used while parsing.
     */
    private GlobalAppClass appConfig;

    private ExoPlayer player;
    /**
     * Replaced as a whole, not edited, each time the cached or downloaded config is parsed. While
     * it is empty, browsing shows nothing and every play request ends in the error state, because
     * parseStationIndex rejects every index.
     */
    private ArrayList<AutoStation> stationData;
    private MediaSessionCompat mSession;
    private Util util;

    /**
     * Holds whether playback was last requested; the pause, stop and metadata paths pass it to
     * updatePlaybackState, while the player listener uses the player's own flag instead.
     */
    private Boolean isPlaying = false;
    /**
     * Media ID of the stream last sent to playback; onPlay and mediaSkip start from it, and it is
     * only overwritten by IDs that parseMediaId accepts.
     */
    private String currentMediaId = "0_0";
    /**
     * Last song title seen by the status poller; each poll compares the new title with it and only
     * pushes metadata when they differ.
     */
    private String curTitle = "*G#%21038aHQ#zTIo*02";
    /**
     * Position in milliseconds reported to the session; the poller adds 1000 on each tick and
     * resets it from the program start time when the song changes.
     */
    private long curElapsed = 0;
    /**
     * At most one poller exists at a time, because toggleMetadataChecker cancels this one before
     * creating another.
     */
    private Timer metadataChecker;
    /**
     * The only root-level media ID; any other parent ID is read as a station index.
     */
    private final String ROOT_ID = "rootId";

    @Override
    public void onCreate() {
        super.onCreate();

        // The cast succeeds only when the application object is a GlobalAppClass.
        appConfig = (GlobalAppClass) getApplicationContext();
        util = new Util(this);
        stationData = new ArrayList<AutoStation>();

        //Get Auto config from local storage when starting up
        File autoConfig = new File(getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/" + "android_auto_config");
        // Loading the cached config synchronously lets clients browse stations at once, before the
        // network refresh below finishes.
        if(autoConfig.exists()) {
            appConfig.LogD("Android Auto: Got config data from local storage");
            stationData = parseAutoConfig(autoConfig);
        }

        //Update app config, then Auto config from server...
        final Handler handler = new Handler();
        // createAppConfig runs on its own thread, and only on success is the Auto config fetched,
        // from appConfig.urls.configAuto.
        new Thread(() -> {
            if (util.createAppConfig(null, null)) {
                // The handler belongs to the thread running onCreate, so the AsyncTask is started
                // there after a 2000 ms delay rather than from the worker thread.
                handler.postDelayed(() -> {
                    new GetAutoConfigFromNetwork().execute(appConfig.urls.configAuto);
                }, 2000);
            } else {
                appConfig.LogD("createAppConfig error");
            }
        }).start();

        //Create ExoPlayer instance
        player = new ExoPlayer.Builder(MusicBrowserService.this).build();
        //Add player state listener
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                mSession.setPlaybackState(updatePlaybackState(isPlaying, curElapsed));
                Player.Listener.super.onIsPlayingChanged(isPlaying);
            }
        });

        //Create AudioAttributes
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .build();
        //Pass it along to the player
        player.setAudioAttributes(audioAttributes, true);

        //Create MediaSessionCompat
        mSession = new MediaSessionCompat(MusicBrowserService.this, "mediaSession");
        // The token must be set for clients of the browser service to reach the session, so it is
        // set while the service is created.
        setSessionToken(mSession.getSessionToken());
        mSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                // Resuming applies only to streams other than index 0 that the player still holds
                // in READY or BUFFERING.
                int[] indices = parseMediaId(currentMediaId);
                //Paused on demand stream -> resume where it was
                if (indices != null && indices[1] > 0 && (player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_BUFFERING)) {
                    isPlaying = true;
                    player.play();
                } else {
                    // For a live stream, or once the player has gone idle, playback is rebuilt
                    // from the stream URL of currentMediaId.
                    mediaPlayFromId(currentMediaId);
                }
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                super.onPlayFromMediaId(mediaId, extras);
                mediaPlayFromId(mediaId);
            }

            @Override
            public void onPrepareFromSearch(String query, Bundle extras) {
                super.onPrepareFromSearch(query, extras);
            }

            @Override
            public void onPlayFromSearch(String query, Bundle extras) {
                // An empty query or either spoken live-stream phrase plays the first stream of the
                // first station.
                if(query == null || query.isEmpty() || query.equals("live stream") || query.equals("live streaming")) {
                    mediaPlayFromId("0_0");
                    return;
                }
                // Case-insensitive substring search over stream titles, station by station, where
                // the first hit wins; for example, "news" against station 0 titles "Live Stream",
                // "Evening News" gives "0_1".
                for(int i = 0; i < stationData.size(); i++) {
                    for(int j = 0; j < stationData.get(i).getStationStreams().size(); j++) {
                        if (stationData.get(i).getStationStreams().get(j).streamTitle.toLowerCase().contains(query.toLowerCase())) {
                            appConfig.LogD("Query match found: -> " + stationData.get(i).getStationStreams().get(j).streamTitle);
                            String newMediaId = i + "_" + j;
                            mediaPlayFromId(newMediaId);
                            return;
                        }
                    }
                }
                // When nothing matches, playback of "0_0" still starts instead of reporting an
                // error.
                appConfig.LogD("No query match found for -> " + query);
                mediaPlayFromId("0_0");
            }

            @Override
            public void onPause() {
                super.onPause();
                mediaPause();
            }

            @Override
            public void onStop() {
                super.onStop();
                mediaStop();
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                mediaSkip(1);
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                mediaSkip(-1);
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the poller first so that no timer tick updates the session after it is released
        // below.
        toggleMetadataChecker(false, 0);

        if (player != null) {
            player.release();
            player = null;
        }

        mSession.setActive(false);
        mSession.release();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        final Bundle extras = new Bundle();
        extras.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true);
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1);
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);
        return new BrowserRoot(ROOT_ID, extras);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // detach() marks the result as answered later; getMediaItems then sends it before this
        // method returns.
        result.detach();
        getMediaItems(parentId, result);
    }

    /**
     * The root ID lists stations as browsable items with IDs "0", "1" and so on; a station ID
     * lists its streams as playable items with IDs such as "1_0", "1_1". Any other ID yields an
     * empty list.
     */
    private void getMediaItems(String parentId, Result result) {
        ArrayList<MediaBrowserCompat.MediaItem> listData = new ArrayList<>();
        //Root Title
        if (parentId.equals(ROOT_ID)) {
            //Single station -> autoplay
            if(stationData.size() == 1 && stationData.get(0).getStationStreams().size() == 1) {
                // The prefix is added unless the title already is "Live Stream", so "Morning Show"
                // becomes "Live Stream: Morning Show".
                String stream_title = stationData.get(0).getStationStreams().get(0).streamTitle.equals("Live Stream") ? "" : "Live Stream: ";
                stream_title += stationData.get(0).getStationStreams().get(0).streamTitle;
                listData.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                                .setMediaId("0_0")
                                .setTitle(stream_title)
                                .setIconUri(Uri.parse(stationData.get(0).getStationStreams().get(0).streamImageUrl))
                                .build(),
                        MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                mediaPlayFromId("0_0");
            }
            //Load stations
            else {
                for (int i = 0; i < stationData.size(); i++) {
                    listData.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                                    .setMediaId(String.valueOf(i))
                                    .setTitle(stationData.get(i).getStationTitle())
                                    .setIconUri(Uri.parse(stationData.get(i).getStationImageUrl()))
                                    .build(),
                            MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                }
            }
        }
        //Station children -> on demand options
        else {
            // A non-numeric or out-of-range parent gives -1, which ends the loop before
            // stationData is read, so an empty list is sent.
            int stationIndex = parseStationIndex(parentId);
            for (int i = 0; stationIndex >= 0 && i < stationData.get(stationIndex).getStationStreams().size(); i++) {
                // Only index 0 is the live stream, so only it gets the prefix, and again not when
                // its title already is "Live Stream"; later streams keep their titles.
                String stream_title = i == 0 && !stationData.get(stationIndex).getStationStreams().get(i).streamTitle.equals("Live Stream") ? "Live Stream: " : "";
                stream_title += stationData.get(stationIndex).getStationStreams().get(i).streamTitle;
                listData.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                                .setMediaId(stationIndex + "_" + i)
                                .setTitle(stream_title)
                                .setIconUri(Uri.parse(stationData.get(stationIndex).getStationStreams().get(i).streamImageUrl))
                                .build(),
                        MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
        }

        // Both branches reach this line, empty lists included, so the detached result is answered
        // on each path.
        result.sendResult(listData);
    }

    /**
     * Returns the index only when it names an existing station, else -1; with three stations "2"
     * gives 2, while "3" and "x" give -1.
     */
    private int parseStationIndex(String id) {
        try {
            int index = Integer.parseInt(id);
            return index >= 0 && index < stationData.size() ? index : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Splits "station_stream" and range-checks both halves against stationData, returning null for
     * any malformed or out-of-range ID. With station 1 holding three streams, "1_2" gives {1, 2},
     * while "1_3", "1" and "1_2_0" give null.
     */
    private int[] parseMediaId(String mediaId) {
        if (mediaId == null) {
            return null;
        }
        String[] parts = mediaId.split("_");
        if (parts.length != 2) {
            return null;
        }
        int stationIndex = parseStationIndex(parts[0]);
        if (stationIndex < 0) {
            return null;
        }
        try {
            int streamIndex = Integer.parseInt(parts[1]);
            if (streamIndex < 0 || streamIndex >= stationData.get(stationIndex).getStationStreams().size()) {
                return null;
            }
            return new int[]{stationIndex, streamIndex};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Moves within the current station only and wraps at both ends: with four streams, next from
     * "0_3" goes to "0_0" and previous from "0_0" goes to "0_3". Nothing happens if the current ID
     * no longer parses.
     */
    private void mediaSkip(int direction) {
        int[] indices = parseMediaId(currentMediaId);
        if (indices == null) {
            return;
        }
        int stationIndex = indices[0];
        int streamIndex = indices[1] + direction;
        if(streamIndex < 0) {
            streamIndex = stationData.get(stationIndex).getStationStreams().size() - 1;
        } else if(streamIndex > stationData.get(stationIndex).getStationStreams().size() - 1) {
            streamIndex = 0;
        }
        String newMediaId = stationIndex + "_" + streamIndex;
        mediaPlayFromId(newMediaId);
    }

    /**
     * Loads, prepares and starts the stream, then picks the metadata source. Index 0 of a station
     * with a status URL gets the poller, and every other stream gets fixed metadata from its
     * config. An unparseable ID sets the session error state and leaves currentMediaId unchanged.
     */
    private void mediaPlayFromId(String mediaId) {
        int[] indices = parseMediaId(mediaId);
        if (indices == null) {
            setErrorState(getString(R.string.sorry_error));
            return;
        }
        currentMediaId = mediaId;
        int stationIndex = indices[0];
        int streamIndex = indices[1];
        if (stationData.size() > 0) {
            MediaItem mediaItem = MediaItem.fromUri(stationData.get(stationIndex).getStationStreams().get(streamIndex).streamUrl);
            player.setMediaItem(mediaItem);
            player.prepare();
            player.setPlayWhenReady(true);
            mSession.setActive(true);

            isPlaying = true;

            // The poller supplies metadata for a live stream, so only the playback state is reset
            // here, with position 0.
            if(streamIndex == 0 && stationData.get(stationIndex).getStationStatusUrl().length() > 0) {
                toggleMetadataChecker(true, stationIndex);
                mSession.setPlaybackState(updatePlaybackState(isPlaying, 0L));
            }
            else {
                // Stops any poller left from the previous stream so that it cannot overwrite this
                // stream's metadata.
                toggleMetadataChecker(false, 0);
                // The duration passed below is -1 for a first configured stream, the configured
                // milliseconds for later configured streams and 0 for RSS episodes.
                curTitle = stationData.get(stationIndex).getStationStreams().get(streamIndex).streamTitle;
                // Metadata is set off the calling thread; a failure is only logged and leaves the
                // previous metadata in the session.
                new Thread(() -> {
                    try {
                        setNowPlayingInfo(stationIndex,
                                stationData.get(stationIndex).getStationStreams().get(streamIndex).streamTitle,
                                null,
                                null,
                                stationData.get(stationIndex).getStationStreams().get(streamIndex).streamImageUrl,
                                stationData.get(stationIndex).getStationStreams().get(streamIndex).streamDuration,
                                0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            }
        } else {
            setErrorState(getString(R.string.sorry_error));
        }
    }

    private void mediaPause() {
        // Polling stays off while paused; for a live stream, onPlay restarts it through
        // mediaPlayFromId.
        toggleMetadataChecker(false, 0);

        isPlaying = false;

        player.pause();
        player.setPlayWhenReady(false);

        mSession.setPlaybackState(updatePlaybackState(isPlaying, curElapsed));

        // Emptying curTitle makes the first poll after playback restarts treat any non-empty title
        // as a song change, so fresh metadata is pushed.
        curTitle = "";
    }

    /**
     * Unlike pause, this stops the player and resets the position to 0, so the next onPlay finds
     * the player idle and goes through mediaPlayFromId.
     */
    private void mediaStop() {
        toggleMetadataChecker(false, 0);

        isPlaying = false;

        if (player != null) {
            player.stop();
            player.setPlayWhenReady(false);
        }

        mSession.setPlaybackState(updatePlaybackState(isPlaying, 0L));

        curElapsed = 0;

        curTitle = "";
    }

    /**
     * Called from a worker thread or the Timer thread. After setting metadata it asks clients to
     * reload this station's children, then republishes the playback state at the given elapsed
     * time.
     */
    private void setNowPlayingInfo(int stationIndex, String title, String artist, String album, String albumArt, long duration, long elapsed) {
        appConfig.LogD(String.format("Android Auto: setNowPlayingInfo: stationId:%d, title:%s, artist:%s, album:%s, albumArtUrl:%s, duration:%d, elapsed:%d",
                stationIndex,
                title,
                artist,
                album,
                albumArt,
                duration,
                elapsed));

        mSession.setMetadata(new MediaMetadataCompat.Builder()
                .putText(MediaMetadata.METADATA_KEY_TITLE, title)
                .putText(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putText(MediaMetadata.METADATA_KEY_ALBUM, album)
                .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, albumArt)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, duration)
                .build());

        //Update stream/duration for On Demand streams
        notifyChildrenChanged(String.valueOf(stationIndex));

        mSession.setPlaybackState(updatePlaybackState(isPlaying, elapsed));
    }

    /**
     * Enabling needs a non-empty status URL for the station; otherwise, or when enable is false,
     * any running poller is cancelled and none is started.
     */
    private void toggleMetadataChecker(Boolean enable, int stationIndex) {
        appConfig.LogD("Android Auto: toggleMetadataChecker: " + enable + " " + stationIndex);
        if(enable && stationData.get(stationIndex).getStationStatusUrl().length() > 0) {
            if(metadataChecker != null) {
                metadataChecker.cancel();
                metadataChecker.purge();
            }

            // A new Timer is created each time, since a cancelled Timer cannot schedule further
            // tasks.
            metadataChecker = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Each tick fetches the status XML and reads the first playlist element. A
                        // network error, a missing element or a bad number throws, is logged, and
                        // the next tick tries again one second later.
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Document d = db.parse(
                                new URL(stationData.get(stationIndex).getStationStatusUrl()).openStream()
                        );
                        Element e = (Element) d.getElementsByTagName("playlist").item(0);

                        // Moves the stored position forward by the 1000 ms tick period so it keeps
                        // advancing between song changes.
                        curElapsed += 1000;

                        // Only programType PGM counts as a song; any other value pushes the
                        // be-right-back metadata on every tick, while songs are pushed only on a
                        // title change.
                        if(e.getElementsByTagName("programType").item(0).getTextContent().equals("PGM")) {
                            String new_title = e.getElementsByTagName("title").item(0).getTextContent();
                            // The session is updated only when the title differs from the last one
                            // seen.
                            if(!curTitle.equals(new_title)) {
                                appConfig.LogD("Android Auto: Song change: " + curTitle + " => " + new_title);
                                curTitle = new_title;

                                //Song title exists, get metadata/genuine elapsed time
                                if(!curTitle.equals("")) {
                                    //Set up art
                                    String newAlbumArt = e.getElementsByTagName("cover").item(0).getTextContent().length() > 0 ?
                                            e.getElementsByTagName("cover").item(0).getTextContent() :
                                            stationData.get(stationIndex).getStationDftAlbumArtUrl();

                                    //Get genuine elapsed time from metadata
                                    String programStartTS = e.getElementsByTagName("programStartTS").item(0).getTextContent();
                                    // The position comes from programStartTS rather than from
                                    // counted ticks, so it is correct even when playback joined
                                    // the song partway through.
                                    curElapsed = getCurrentElapsed(programStartTS);

                                    // Duration arrives as seconds in text and becomes
                                    // milliseconds, so "215.4" gives 215400.
                                    setNowPlayingInfo(stationIndex,
                                            curTitle,
                                            e.getElementsByTagName("artist").item(0).getTextContent(),
                                            e.getElementsByTagName("album").item(0).getTextContent(),
                                            newAlbumArt,
                                            Math.round(Float.parseFloat(e.getElementsByTagName("duration").item(0).getTextContent()) * 1000),
                                            curElapsed);
                                }
                                //Song title empty, no metadata
                                else {
                                    // An empty title means no song information, so generic
                                    // live-stream text and the station's default art are shown
                                    // with no duration.
                                    setNowPlayingInfo(stationIndex,
                                            getString(R.string.live_stream),
                                            getString(R.string.live_stream),
                                            "",
                                            stationData.get(stationIndex).getStationDftAlbumArtUrl(),
                                            0,
                                            0);
                                }
                            }
                        }
                        //Not a program, dead air/"be right back"
                        else {
                            setNowPlayingInfo(stationIndex,
                                    getString(R.string.please_wait),
                                    getString(R.string.be_right_back),
                                    "",
                                    stationData.get(stationIndex).getStationDftAlbumArtUrl(),
                                    0,
                                    0);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            // The first run is immediate and later runs follow every 1000 ms; fixed-rate
            // scheduling runs late ticks close together to keep that average rate.
            metadataChecker.scheduleAtFixedRate(task, 0, 1000);
        }
        else {
            if(metadataChecker != null) {
                metadataChecker.cancel();
                metadataChecker.purge();
            }
        }
    }

    /**
     * Builds the state that each path reports: PLAYING or PAUSED at the given position in
     * milliseconds with speed 1, plus the play, pause and skip actions the session callbacks
     * handle.
     */
    PlaybackStateCompat updatePlaybackState(Boolean isPlaying, Long elapsed) {
        int state = isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        return new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                .setState(state, elapsed, 1)
                .build();
    }

    /**
     * Downloads the Auto config text, overwrites the cache file that onCreate reads, then parses
     * it again on the main thread.
     */
    private class GetAutoConfigFromNetwork extends AsyncTask<URL, Void, File> {
        protected File doInBackground(URL... urls) {
            File autoConfig = new File(getApplicationContext().getExternalCacheDir().getAbsolutePath(), "android_auto_config");
            // Lines are joined with "\n" so the cached XML keeps its line breaks.
            try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(urls[0].openStream()))) {
                String inputLine;
                StringBuilder contentBuilder = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    contentBuilder.append(inputLine).append("\n");
                }

                // Creates our new android_auto_config file
                String resultText = contentBuilder.toString();
                // The writer opens only after the whole download has been read, so a failed
                // download leaves the previous cached file as it was.
                FileWriter autoConfigWriter = new FileWriter(autoConfig.getAbsoluteFile());
                BufferedWriter autoConfigBuffer = new BufferedWriter(autoConfigWriter);
                autoConfigBuffer.write(resultText);
                autoConfigBuffer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The file is returned even after a failure, so onPostExecute parses whatever copy the
            // cache holds; a missing or unreadable file parses to an empty list.
            return autoConfig;
        }

        protected void onPostExecute(File result) {
            // Runs on the main thread; the parsed list replaces stationData, and clients are told
            // to reload the root.
            stationData = parseAutoConfig(result);
            notifyChildrenChanged(ROOT_ID);
            appConfig.LogD("Android Auto: Got config data from network... updating UI");
        }
    }

    /**
     * Expects station elements, each with stationcallsign, stationtitle, stationimage,
     * dftalbumart, stationstatusurl and pOnDemandRssSrc, plus stationstreams blocks of stream
     * elements holding streamtitle, streamimage, streamduration and streamurl. A missing element
     * or a bad number throws, and the stations added up to then are returned.
     */
    private ArrayList<AutoStation> parseAutoConfig(File data) {
        ArrayList<AutoStation> results = new ArrayList<>();
        try {
            //Create parsable doc from file
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document d = db.parse(data);
            d.getDocumentElement().normalize();
            //Parse stations
            NodeList stationNodeList = d.getElementsByTagName("station");
            // enter is called once per station, and leave is called once for it after its list is
            // built: inline for live-only stations, and in a parser callback for RSS stations.
            DispatchGroup dispatchGroup = new DispatchGroup();
            for (int i = 0; i < stationNodeList.getLength(); i++) {
                dispatchGroup.enter();

                Element station = (Element) stationNodeList.item(i);
                String stationCallsign = station.getElementsByTagName("stationcallsign").item(0).getTextContent();
                String stationTitle = station.getElementsByTagName("stationtitle").item(0).getTextContent();
                String stationImageUrl = station.getElementsByTagName("stationimage").item(0).getTextContent();
                String stationDftAlbumArtUrl = station.getElementsByTagName("dftalbumart").item(0).getTextContent();
                String stationStatusUpdateUrl = station.getElementsByTagName("stationstatusurl").item(0).getTextContent();

                //RSS source exists -> On demand
                if (station.getElementsByTagName("pOnDemandRssSrc").item(0).getTextContent().length() > 0) {
                    //Pre-fill stream data with server data
                    ArrayList<AutoStream> streamData = new ArrayList<>();
                    // Configured streams come first in XML order, so the RSS episodes are numbered
                    // after them.
                    NodeList streamsListNodeList = station.getElementsByTagName("stationstreams");
                    for(int n = 0; n < streamsListNodeList.getLength(); n++) {
                        //Parse streams info
                        NodeList streamNodeList = ((Element) streamsListNodeList.item(n)).getElementsByTagName("stream");
                        //Create Streams
                        for (int j = 0; j < streamNodeList.getLength(); j++) {
                            Element stream = (Element) streamNodeList.item(j);
                            String streamTitle = stream.getElementsByTagName("streamtitle").item(0).getTextContent();
                            String streamImageUrl = stream.getElementsByTagName("streamimage").item(0).getTextContent();
                            // Seconds are rounded and then scaled, so "1800.6" gives 1801000 ms;
                            // the first stream of each stationstreams block gets -1 instead.
                            long streamDuration = Math.round(Float.parseFloat(stream.getElementsByTagName("streamduration").item(0).getTextContent()));
                            //Convert seconds to milliseconds
                            streamDuration *= 1000;
                            //"Live Stream" has no duration
                            streamDuration = j == 0 ? -1 : streamDuration;
                            String streamUrl = stream.getElementsByTagName("streamurl").item(0).getTextContent();
                            AutoStream autoStream = new AutoStream(j, streamTitle, streamImageUrl, streamDuration, streamUrl);
                            streamData.add(autoStream);
                        }
                    }
                    //Pre-fill, then Add on Demand streams
                    Parser parser = new Parser.Builder().build();
                    int finalI = i;
                    parser.onFinish(new OnTaskCompleted() {
                        @Override
                        public void onTaskCompleted(@NotNull Channel channel) {
                            //Create a clone of the array
                            ArrayList<Article> articles = new ArrayList<>(channel.getArticles());
                            //Only add as many on demand streams as the configured limit allows
                            for (int k = streamData.size(), a = 0; a < articles.size() && k < appConfig.podcastLimitAuto; k++, a++) {
                                // An article without an image falls back to the app's default
                                // album art; episodes have duration 0 and play the article's audio
                                // URL.
                                AutoStream autoStream = new AutoStream(k,
                                        articles.get(a).getTitle(),
                                        articles.get(a).getImage() == null ? appConfig.urls.albumArtDefault : articles.get(a).getImage(),
                                        0L,
                                        articles.get(a).getAudio());
                                streamData.add(autoStream);
                            }
                            AutoStation autoStation = new AutoStation(finalI,
                                    stationCallsign,
                                    stationTitle,
                                    stationImageUrl,
                                    stationDftAlbumArtUrl,
                                    stationStatusUpdateUrl,
                                    streamData);
                            results.add(autoStation);

                            dispatchGroup.leave();
                        }

                        @Override
                        public void onError(@NotNull Exception e) {
                            e.printStackTrace();

                            dispatchGroup.leave();
                        }
                    });
                    parser.execute(station.getElementsByTagName("pOnDemandRssSrc").item(0).getTextContent());
                }
                //No RSS source exists -> Live radio only
                else {
                    ArrayList<AutoStream> streamData = new ArrayList<>();
                    //Parse streams list
                    NodeList streamsListNodeList = station.getElementsByTagName("stationstreams");
                    for(int n = 0; n < streamsListNodeList.getLength(); n++) {
                        //Parse streams info
                        NodeList streamNodeList = ((Element) streamsListNodeList.item(n)).getElementsByTagName("stream");
                        //Create Streams
                        for (int j = 0; j < streamNodeList.getLength(); j++) {
                            Element stream = (Element) streamNodeList.item(j);
                            String streamTitle = stream.getElementsByTagName("streamtitle").item(0).getTextContent();
                            String streamImageUrl = stream.getElementsByTagName("streamimage").item(0).getTextContent();
                            long streamDuration = Math.round(Float.parseFloat(stream.getElementsByTagName("streamduration").item(0).getTextContent()));
                            //Convert seconds to milliseconds
                            streamDuration *= 1000;
                            //"Live Stream" has no duration
                            streamDuration = j == 0 ? -1 : streamDuration;
                            String streamUrl = stream.getElementsByTagName("streamurl").item(0).getTextContent();
                            AutoStream autoStream = new AutoStream(j, streamTitle, streamImageUrl, streamDuration, streamUrl);
                            streamData.add(autoStream);
                        }
                    }
                    AutoStation autoStation = new AutoStation(i,
                            stationCallsign,
                            stationTitle,
                            stationImageUrl,
                            stationDftAlbumArtUrl,
                            stationStatusUpdateUrl,
                            streamData);
                    results.add(autoStation);

                    dispatchGroup.leave();
                }

                dispatchGroup.notify(() -> notifyChildrenChanged(ROOT_ID));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Reports STATE_ERROR with position 0, speed 0 and the given message; later playback state
     * updates replace it.
     */
    void setErrorState(String errorMessage) {
        PlaybackStateCompat.Builder errorStateBuilder = new PlaybackStateCompat.Builder();
        errorStateBuilder.setState(PlaybackStateCompat.STATE_ERROR, 0, 0f);
        errorStateBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, errorMessage);
        PlaybackStateCompat errorState = errorStateBuilder.build();
        mSession.setPlaybackState(errorState);
    }

    /* Elapsed time since the given start time, measured against the current UTC time */
    private long getCurrentElapsed(String startTime) {
        Date playlistStarted = null;
        SimpleDateFormat playlistStartedDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
        try {
            playlistStarted = playlistStartedDateFormat.parse(startTime);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        if (playlistStarted != null) {
            long curElapsed = localToGMT().getTime() - playlistStarted.getTime();
            return curElapsed < 0 ? 0 : curElapsed;
        } else {
            return 0;
        }
    }

    /**
     * Formats the current time in UTC and parses the text again in the default zone, giving a Date
     * whose local fields show the UTC time; seconds are kept and milliseconds dropped.
     */
    private static Date localToGMT() {
        Date localTime = new Date();
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new Date(dateFormatGmt.format(localTime));
    }
}
