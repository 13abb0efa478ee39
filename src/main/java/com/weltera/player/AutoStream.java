/*
 * Holds one stream's title, image URL, duration and stream URL as package-visible fields set by
 * the constructor.
 */
package com.weltera.player;

public class AutoStream {
    String streamTitle, streamImageUrl, streamUrl;
    long streamDuration;

    public AutoStream(int streamId, String streamTitle, String streamImageUrl, long streamDuration, String streamUrl) {
        this.streamTitle = streamTitle;
        this.streamImageUrl = streamImageUrl;
        this.streamDuration = streamDuration;
        this.streamUrl = streamUrl;
    }
}
