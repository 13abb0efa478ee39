/*
 * Holds one song alert record: id, how many alerts it has, song title, artist, album, art URL and
 * the entry date string.
 */
package com.weltera.player;

public class SongAlertItem {
    int id, alertCount;
    String title, artist, album, artUrl, dateEntered;

    public SongAlertItem(int id, int alertCount, String title, String artist, String album, String artUrl, String dateEntered) {
        this.id = id;
        this.alertCount = alertCount;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.artUrl = artUrl;
        this.dateEntered = dateEntered;
    }
}
