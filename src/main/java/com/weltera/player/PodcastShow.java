/*
 * Holds one podcast show's id, name, image URL and its list of episode files, all assigned as
 * given.
 */
package com.weltera.player;

import java.util.ArrayList;

public class PodcastShow {
    String showId, showName, showImageUrl;
    ArrayList<PodcastFile> showFiles;

    public PodcastShow(String showId, String showName, String showImageUrl, ArrayList<PodcastFile> showFiles) {
        this.showId = showId;
        this.showName = showName;
        this.showImageUrl = showImageUrl;
        this.showFiles = showFiles;
    }
}
