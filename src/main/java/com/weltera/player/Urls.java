/*
 * Holds the addresses the player uses for its configuration, feeds, artwork and server scripts, as
 * public fields that callers read and overwrite directly. The constructor fills only some of them,
 * and any other field stays null until other code assigns it, so readers should check for null.
 */
package com.weltera.player;

import java.net.MalformedURLException;
import java.net.URL;

public class Urls
{
    /**
     * Set in the constructor, and left null if its literal cannot be parsed.
     */
    public URL config;

    // Background image
    public String  backgroundImage;

    // Social Links
    public URL  twitter;
    public URL  youtube;
    public URL  facebook;
    public URL  instagram;

    // App Store
    public URL appStore;

    // Data JSON & Images
    public URL blackoutBed;
    public URL blackoutCheck;
    public URL currentStream;
    public String   liveStream;
    public URL brandImage;
    public URL playlist;

    // Other URLS
    public String songAlert;
    public URL currentRss;
    public URL threads;
    public URL newsRss;
    public String albumArtGeneric;
    public String albumArtDefault;
    public String mediaRate;
    public URL podcastRss;
    public URL entertainmentRss;
    public String geoCheck;
    public URL status;
    public URL configAuto;
    public String songRequest;
    public String shoutout;
    public String customAlarmSound;
    public URL sportsRss;
    public String listenerPolling;
    public String webService;
    public String logo;
    public String adRenderUrl;
    public String adRequest;

    public Urls()
    {
        try
        {
            // The query string carries the station call sign and an auth token.
            this.config = new URL("https://radio.securenetsystems.net/dx/v11/config_app.cfm?stationcallsign=W281CM&authtoken=YOUR_AUTH_TOKEN");
        }
        catch (MalformedURLException e)
        {
            // The failure is only printed, so construction still completes and config stays null.
            e.printStackTrace();
        }

        this.backgroundImage = "";

        // String fields are assigned without parsing, so a malformed value would not be caught
        // here, unlike config.
        this.albumArtGeneric = "https://radio.securenetsystems.net/images/album-art-transparent.png";

        this.liveStream = "";

        this.songRequest = "https://radio.securenetsystems.net/v5/scripts/song_request.cfm";

        this.geoCheck = "";

        this.webService = "https://radio.securenetsystems.net/v5/scripts/web_service_interchange.cfm";
    }
}
