/*
 * Holds one podcast episode: id, stream URL, title, image URL, a boxed duration that can be null,
 * and its play order.
 */
package com.weltera.player;

public class PodcastFile {
    String fileId, streamUrl, title, imageUrl;
    Double duration;
    int playOrder;

    public PodcastFile(String fileId, String streamUrl, String title, Double duration, String imageUrl, int playOrder) {
        this.fileId = fileId;
        this.streamUrl = streamUrl;
        this.title = title;
        this.duration = duration;
        this.imageUrl = imageUrl;
        this.playOrder = playOrder;
    }
}
