package com.weltera.player;

/**
 * Holds one played song: title, artist, album, play time text and cover art URL.
 */
public class SongHistoryItem {
    String title, artist, album, playTime, artUrl;

    public SongHistoryItem(String title, String artist, String album, String playTime, String artUrl) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.playTime = playTime;
        this.artUrl = artUrl;
    }
}
