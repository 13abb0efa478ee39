/*
 * Holds one station's title, image, default album art and status URLs plus its list of AutoStream
 * entries, all set once in the constructor and read back through getters.
 */
package com.weltera.player;

import java.util.ArrayList;

public class AutoStation {
    private String title, imageUrl, dftAlbumArtUrl, statusUrl;
    private ArrayList<AutoStream> streams;

    public AutoStation(int stationId, String callSign, String title, String imageUrl, String dftAlbumArtUrl, String statusUrl, ArrayList<AutoStream> streams) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.dftAlbumArtUrl = dftAlbumArtUrl;
        this.statusUrl = statusUrl;
        this.streams = streams;
    }

    /**
     * Returns the list that was passed in, not a copy, so later changes to that list show up here.
     */
    public ArrayList<AutoStream> getStationStreams() {
        return streams;
    }

    public String getStationTitle() {
        return title;
    }

    public String getStationImageUrl() {
        return imageUrl;
    }

    public String getStationStatusUrl() {
        return statusUrl;
    }

    public String getStationDftAlbumArtUrl() {
        return dftAlbumArtUrl;
    }
}
