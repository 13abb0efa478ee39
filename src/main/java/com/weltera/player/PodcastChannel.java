/*
 * Holds one podcast channel's id, name, image URL and its list of shows, all assigned as given.
 */
package com.weltera.player;

import java.util.ArrayList;

public class PodcastChannel {
    String channelId, channelName, channelImageUrl;
    ArrayList<PodcastShow> channelShows;

    public PodcastChannel(String channelId, String channelName, String channelImageUrl, ArrayList<PodcastShow> channelShows) {
        this.channelId = channelId;
        this.channelName = channelName;
        this.channelImageUrl = channelImageUrl;
        this.channelShows = channelShows;
    }
}
