package com.weltera.player;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

// Audio output for the playback tests: plays what was written at the real rate on the app clock. Robolectric's own
// AudioTrack counts each write as played at once, so a ten-minute stream or a 5 s file would be over in a moment.
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long playedMs;
    private long since = -1;

    @Implementation
    @Override
    protected void play() {
        super.play();
        if (since < 0) since = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_pause() {
        hold();
    }

    @Implementation
    protected void native_stop() {
        hold();
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playedMs = 0;
        if (since >= 0) since = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long ms = playedMs + (since < 0 ? 0 : SystemClock.uptimeMillis() - since);
        return (int) Math.min(super.getPlaybackHeadPosition(), ms * track.getSampleRate() / 1000);
    }

    private void hold() {
        if (since >= 0) playedMs += SystemClock.uptimeMillis() - since;
        since = -1;
    }
}
