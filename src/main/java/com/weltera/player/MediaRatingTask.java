/*
 * Packs the arguments of one media-rating request so it can run later as a Runnable: the
 * constructor stores them in final fields, and run passes them unchanged, in the same order, to
 * util.sendMediaRatingRequest.
 */
package com.weltera.player;

public final class MediaRatingTask implements Runnable {

    public final Util util;
    public final Boolean prevVote;
    public final String title;
    public final String artist;
    public final String album;
    public final long duration;
    public final String startTS;
    public final String[] results;

    public MediaRatingTask(Util util, Boolean prevVote, String title, String artist, String album, long duration, String startTS, String[] results)
    {
        this.util = util;
        this.prevVote = prevVote;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.startTS = startTS;
        // The caller's array itself is kept, not a copy, so writes to it are shared.
        this.results = results;
    }

    @Override
    public final void run() {

        this.util.sendMediaRatingRequest(this.prevVote, this.title, this.artist, this.album, this.duration, this.startTS, this.results);
    }
}
