package com.weltera.player;

import java.net.URL;

/**
 * Holds a station's callsign, auth token, slogan and the logo and now-playing feed URLs used when
 * its row is drawn and when it is picked as the favorite.
 */
public class Station {
    public String callSign;
    public String authToken;
    public String slogan;
    public URL logoUrl;
    public URL nowPlayingUrl;

    public Station(String callSign, String authToken, String slogan, URL logoUrl, URL nowPlayingUrl) {
        this.callSign = callSign;
        this.authToken = authToken;
        this.slogan = slogan;
        this.logoUrl = logoUrl;
        this.nowPlayingUrl = nowPlayingUrl;
    }
}
