/*
 * Builds the app-wide station configuration and runs the station's network requests, storing the
 * results on the shared GlobalAppClass instance. createAppConfig downloads the station XML and
 * copies its values into appConfig. Along the way it fetches listener polls, song alerts, podcasts
 * and default album art, and at the end it derives the side menu from whatever features are
 * enabled. createBottomButtons and the menu both read that state, so createAppConfig must have
 * succeeded first. Several request methods run their I/O on the single backgroundThread field and
 * join it at once, so the caller blocks until the result sits in a final array or map.
 */
package com.weltera.player;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.UrlQuerySanitizer;
import android.util.Log;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.prof.rssparser.Article;
import com.prof.rssparser.Channel;
import com.prof.rssparser.OnTaskCompleted;
import com.prof.rssparser.Parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds no results of its own: every value it produces lands in appConfig or the "prefs"
 * preference file, so separate Util instances read and write the same data. Each instance has its
 * own worker thread field.
 */
public class Util {

    /**
     * The Application object cast to GlobalAppClass; the constructor's cast throws
     * ClassCastException unless the manifest's application class is GlobalAppClass.
     */
    private GlobalAppClass appConfig;
    /**
     * Application context, used for resources and strings; holding it instead of the caller's
     * context means a Util kept around does not keep an Activity alive.
     */
    private Context mContext;
    /**
     * Private preference file read for the demographics flag, the favourite station, the device id
     * and the cached song-alert JSON.
     */
    private SharedPreferences sharedPrefs;
    /**
     * Worker thread shared by every blocking request below. Each request interrupts whatever
     * thread the field still holds, replaces it, starts the new one and joins it before returning.
     */
    private Thread backgroundThread;

    /**
     * Any Context works here; only its application context is kept.
     */
    public Util(Context context){
        mContext = context.getApplicationContext();
        appConfig = (GlobalAppClass) context.getApplicationContext();
        sharedPrefs = mContext.getSharedPreferences("prefs",Context.MODE_PRIVATE);
    }

    /**
     * Rebuilds the station configuration from the server's XML and returns true only when every
     * step got through. Any exception (network, parse, missing tag, bad number or URL) is logged
     * and yields false; fields assigned before the failure stay set. It opens network streams on
     * the calling thread, so it must not run on the main thread. When callSign and authToken are
     * both given, the config URL is built from them; otherwise the existing config URL only gets
     * the device and platform parameters appended.
     */
    public Boolean createAppConfig(String callSign, String authToken){
        // New Urls, Colors and Advertising objects on every call, so URLs and ad settings from a
        // previously loaded station do not carry over; the other appConfig fields are overwritten
        // one by one below.
        appConfig.urls = new Urls();
        appConfig.colors = new Colors();
        appConfig.ads = new Advertising();

        if(callSign != null && authToken != null){
            try {
                appConfig.urls.config = new URL("https://radio.streamhost.example/dx/v11/config_app.cfm?stationcallsign=" + callSign + "&authtoken=" + authToken + "&deviceId=" + appConfig.deviceUuid + "&platform=ADR");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(appConfig.deviceUuid != null){
            try {
                appConfig.urls.config = new URL(appConfig.urls.config + "&deviceId=" + appConfig.deviceUuid + "&platform=ADR");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.d("CIRRUSDEBUG","createAppConfig URL: " + appConfig.urls.config);

        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Blocking download and parse on the calling thread; the whole document is read before
            // any field is set.
            Document doc = db.parse(new InputSource(appConfig.urls.config.openStream()));
            doc.getDocumentElement().normalize();
            // Every later lookup searches under the first station element. getElementsByTagName
            // matches descendants at any depth in document order, so a lookup returns the first
            // matching tag under the station element, which can lie inside a nested block such as
            // stationGroup or songAlert.
            Element root = (Element) doc.getElementsByTagName("station").item(0);

            // initialCallSign comes from the stationcallsign query parameter of the request URL,
            // so it is the call sign that was asked for. callSign below is whatever the server
            // returns, and branding later compares entries against both.
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(appConfig.urls.config.toString());

            appConfig.initialCallSign = sanitizer.getValue("stationcallsign");

            appConfig.callSign = getElementText("callSign", root);
            appConfig.authToken = getElementText("authToken", root);
            appConfig.playSessionId = getElementText("playSessionID", root);
            // The device type letter is taken from the isTablet boolean resource.
            appConfig.deviceType = mContext.getResources().getBoolean(R.bool.isTablet) ? "t" : "p";

            // Flags are true only for the exact text true; True, 1 or any other text gives false.
            appConfig.enableStream = getElementText("enableStream", root).equals("true");
            appConfig.enableAccessControl = getElementText("accessControlEnabled", root).equals("true");

            // new URL throws MalformedURLException on empty or invalid text, which ends the parse
            // with false, so these tags must hold full URLs.
            appConfig.urls.blackoutCheck = new URL(getElementText("blackoutCheckUrl", root));
            appConfig.urls.blackoutBed = new URL(getElementText("blackoutBedUrl", root));
            appConfig.urls.geoCheck = getElementText("geoCheckURL", root);
            // The auto config URL gets the device id and its own platform value, androidauto, in
            // place of the phone's ADR.
            appConfig.urls.configAuto = new URL(getElementText("carplayConfigUrl", root) + "&deviceId=" + appConfig.deviceUuid + "&platform=androidauto");

            // With a status URL, metadataUpdateOffset records server time minus device time, and
            // getCurrentElapsed subtracts it from song start times. Both parses use the same
            // pattern and the device's default time zone, so any zone shift in reading the server
            // text cancels out. Example: a server clock 5000 ms ahead of the device gives an
            // offset of +5000.
            if (getElementText("statusUrl", root).length() > 0) {
                appConfig.urls.status = new URL(getElementText("statusUrl", root));
                // Locale.US keeps English month names parseable whatever the device language is.
                Long st = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US).parse(getElementText("localServerTSUTC", root)).getTime();
                Long nt = System.currentTimeMillis();
                appConfig.metadataUpdateOffset = st - nt;
            }
            // Without a playlist URL, urls.playlist keeps the value the new Urls object started
            // with; the song history menu item is added only when it is non-null.
            if (getElementText("playlistUrl", root).length() > 0)
                appConfig.urls.playlist = new URL(getElementText("playlistUrl", root));
            // The live stream URL is kept as a string; an empty tag leaves the Urls object's
            // starting value, and the menu below calls length() on it.
            if (getElementText("streamUrl", root).length() > 0)
                appConfig.urls.liveStream = getElementText("streamUrl", root);

            appConfig.urls.backgroundImage = getElementText("bgImage", root);
            appConfig.urls.logo = getElementText("logoUrl", root);

            // The same tag seeds both the configured start mode and the current mode, so the two
            // start out equal.
            appConfig.streamStartMode = getElementText("streamStartMode", root);
            appConfig.currentStreamMode = getElementText("streamStartMode", root);

            // Colours are stored as the server's text, unparsed.
            appConfig.colors.background = getElementText("backgroundColor", root);
            appConfig.colors.transport = getElementText("transportColor", root);
            appConfig.colors.text = getElementText("textColor", root);
            appConfig.colors.uiText = getElementText("UItextColor", root);
            appConfig.colors.main = getElementText("mainColor", root);
            appConfig.colors.menu = getElementText("menuColor", root);

            // Alpha arrives as a fraction, is scaled to 0–255 and truncated: 0.5 gives 127.5, cast
            // to 127; 1 gives 255. Non-numeric text throws NumberFormatException and fails the
            // whole config.
            appConfig.colors.menuAlpha = (int) (Float.parseFloat(Objects.requireNonNull(getElementText("menuColorAlpha", root))) * 255);

            appConfig.colors.titleBar = getElementText("titleBarColor", root);

            appConfig.splashDisplayTime = Double.parseDouble(getElementText("splashDisplayTime", root));
            appConfig.enableAlbumArt = getElementText("dspAlbumArt", root).equals("true");
            appConfig.enableAlbumArtUnderAd = getElementText("dspAlbumArtUnderAd", root).equals("true");
            if (getElementText("dftAlbumArt", root).length() > 0) {
                appConfig.urls.albumArtDefault = getElementText("dftAlbumArt", root).replace("http://", "https://");
            } else {
                appConfig.urls.albumArtDefault = appConfig.urls.albumArtGeneric;
            }


            appConfig.persistSongInfo = getElementText("persistAlbumArt", root).equals("true");

            // Downloads the default album art synchronously; an IOException here aborts the config
            // with false.
            appConfig.albumArtDefaultDrawable = drawableFromUrl(appConfig.urls.albumArtDefault);

            // An empty slogan falls back to the app_name string. The slogan also names hosted
            // podcast channels called Default.
            if (getElementText("stationSlogan", root).length() > 0) {
                appConfig.stationSlogan = getElementText("stationSlogan", root);
            } else {
                appConfig.stationSlogan = mContext.getString(R.string.app_name);
            }

            appConfig.liveStreamMenuTitle = getElementText("liveStreamMenuTitle", root);

            // stationInfo is HTML: the server's info text, then one paragraph each for a non-empty
            // phone, email and web value, with tel: and mailto: links. Example: phone 555-0100
            // adds a paragraph linking tel:555-0100. A non-empty result enables the info menu item
            // and bottom button.
            String stationInfo = getElementText("stationInfo", root);
            if (getElementText("stationPhone", root).length() > 0)
                stationInfo += "<p>Phone: <a href='tel:" + getElementText("stationPhone", root) + "'>" + getElementText("stationPhone", root) + "</a></p>";
            if (getElementText("stationEmail", root).length() > 0)
                stationInfo += "<p>Email: <a href='mailto:" + getElementText("stationEmail", root) + "'>" + getElementText("stationEmail", root) + "</a></p>";
            if (getElementText("stationUrl", root).length() > 0)
                stationInfo += "<p>Web: <a href='" + getElementText("stationUrl", root) + "'>" + getElementText("stationUrl", root) + "</a></p>";
            appConfig.stationInfo = stationInfo;

            // Each social link is set only when its tag has text; an invalid value throws and
            // fails the config. Non-null links become menu entries later.
            if (getElementText("socURLFacebook", root).length() > 0)
                appConfig.urls.facebook = new URL(getElementText("socURLFacebook", root));
            if (getElementText("socURLTwitter", root).length() > 0)
                appConfig.urls.twitter = new URL(getElementText("socURLTwitter", root));
            if (getElementText("socURLYouTube", root).length() > 0)
                appConfig.urls.youtube = new URL(getElementText("socURLYouTube", root));
            if (getElementText("socURLInstagram", root).length() > 0)
                appConfig.urls.instagram = new URL(getElementText("socURLInstagram", root));
            if (getElementText("socURLThreads", root).length() > 0)
                appConfig.urls.threads = new URL(getElementText("socURLThreads", root));


            // A feed URL is parsed only when its enable flag is exactly true. The menu checks the
            // URL, not the flag.
            if (getElementText("enableNews", root).equals("true"))
                appConfig.urls.newsRss = new URL(getElementText("newsRSSsrc", root));
            if (getElementText("enableSports", root).equals("true"))
                appConfig.urls.sportsRss = new URL(getElementText("sportsRSSsrc", root));
            if (getElementText("enableEntertainment", root).equals("true"))
                appConfig.urls.entertainmentRss = new URL(getElementText("entertainmentRSSsrc", root));

            // A store link turns sharing on. Without one, both the URL and the share flag are
            // cleared, so the share menu item and bottom button are left out.
            if (getElementText("appStoreLinkAndroid", root).length() > 0) {
                appConfig.urls.appStore = new URL(getElementText("appStoreLinkAndroid", root));
                appConfig.enableAppStoreLinkShare = true;
            } else {
                appConfig.urls.appStore = null;
                appConfig.enableAppStoreLinkShare = false;
            }

            // The demographics form is offered only while the server enables it and the
            // didCompleteDemographics preference is still false; false is the default when it was
            // never written.
            if (getElementText("enableDemographicsForm", root).equals("true")) {
                appConfig.enableDemographics = !sharedPrefs.getBoolean("didCompleteDemographics", false);
            } else appConfig.enableDemographics = false;

            appConfig.enableSongRequest = getElementText("enableSongReq", root).equals("true");

            //polling
            appConfig.urls.listenerPolling = getElementText("listenerPollingUrl", root);
            //get polls
            Boolean success = getListenerPolls(appConfig.urls.listenerPolling);
            // A poll failure is only logged and does not fail the config. The menu later adds one
            // entry per poll when listenerPolls is non-null.
            if (success) {
                Log.d("CIRRUSDEBUG", "Got listener polls");
            } else {
                Log.d("CIRRUSDEBUG", "Error getting listener polls");
            }

            //song alerts
            Element songAlert = (Element) root.getElementsByTagName("songAlert").item(0);

            // Song alerts need both the server flag and the status URL set earlier from statusUrl,
            // so this block must stay after that one. The list is created here because
            // getSongAlerts clears it before filling it.
            if (getElementText("enabled", songAlert).equals("true") && appConfig.urls.status != null) {
                appConfig.enableSongAlerts = true;
                appConfig.urls.songAlert = getElementText("url", songAlert);
                appConfig.currentSongAlerts = new ArrayList<SongAlertItem>();
                //get current alerts
                Boolean gotSongAlerts = getSongAlerts(sharedPrefs.getString("device_uuid", null));
                // getSongAlerts returns false only when waiting on its thread is interrupted;
                // request errors are logged inside it.
                if (gotSongAlerts) {
                    Log.d("CIRRUSDEBUG", "Received current song alerts");
                } else {
                    Log.e("CIRRUSDEBUG", "Error receiving current song alerts");
                }
                //song alert prefixes
                Element lang = (Element) songAlert.getElementsByTagName("lang").item(0);
                // English and Spanish prefixes come from the lang block inside songAlert; the menu
                // picks one by device language.
                appConfig.songAlertsPrefix_en = getElementText("en", lang);
                appConfig.songAlertsPrefix_es = getElementText("es", lang);
            } else appConfig.enableSongAlerts = false;

            // The rating URL is read only when rating is enabled.
            appConfig.enableMediaRating = getElementText("dspMediaRate", root).equals("true");
            if (appConfig.enableMediaRating) {
                appConfig.urls.mediaRate = getElementText("mediaRateURL", root);
            }

            // Shoutout settings are read only when shoutouts are enabled.
            appConfig.enableShoutout = getElementText("dspShoutout", root).equals("true");
            if (appConfig.enableShoutout) {
                appConfig.urls.shoutout = getElementText("shoutoutUploadUrl", root);
                // shoutOutMaxDuration must parse as an integer, or the config fails.
                appConfig.shoutoutMaxDuration = Integer.parseInt(getElementText("shoutOutMaxDuration", root));
                appConfig.enableShoutoutExtraFields = getElementText("dspShoutoutExtraFields", root).equals("true");
            }


            //custom feeds
            if (getElementText("customAvFeeds", root) != null) {
                // Collects every customFeed under every customAvFeeds element into maps keyed
                // label, externalUrl and shouldPause, all holding raw text; shouldPause is the
                // autoPause text, not a boolean. List order sets menu ids: the item at index i
                // becomes MENU_ID_CUSTOM_BLOCK_START + i.
                List<Map<String, String>> customAvFeeds = new ArrayList<>();

                NodeList avFeeds = root.getElementsByTagName("customAvFeeds");

                for (int x = 0; x < avFeeds.getLength(); x++) {

                    Element avfeedElement = (Element) avFeeds.item(x);

                    NodeList customFeedElements = avfeedElement.getElementsByTagName("customFeed");

                    for (int f = 0; f < customFeedElements.getLength(); f++) {
                        Element customFeedElement = (Element) customFeedElements.item(f);

                        Map<String, String> customAvFeedItem = new HashMap<String, String>();
                        customAvFeedItem.put("label", getElementText("title", customFeedElement));
                        customAvFeedItem.put("externalUrl", getElementText("url", customFeedElement));
                        customAvFeedItem.put("shouldPause", getElementText("autoPause", customFeedElement));

                        customAvFeeds.add(customAvFeedItem);
                    }
                }
                appConfig.customMenuItems = customAvFeeds;
            }

            // The station picker opens first only when the server enables it and no
            // favorite_station has been saved; -1 is the default that marks none.
            if(getElementText("dspStationSelectMenu", root).equals("true")){
                if(sharedPrefs.getInt("favorite_station", -1) == -1){
                    appConfig.showStationMenuFirst = true;
                } else appConfig.showStationMenuFirst = false;
            }else appConfig.showStationMenuFirst = false;

            //other stations
            if (getElementText("stationGroup", root) != null) {
                // Every stGstation in every stationGroup is added, including an entry for the
                // current station if the server lists it.
                ArrayList<Station> secondaryStations = new ArrayList<>();

                NodeList statGr = root.getElementsByTagName("stationGroup");

                for (int x = 0; x < statGr.getLength(); x++) {
                    Element stationGr = (Element) statGr.item(x);
                    // With several groups, the title of the last group wins; an empty dspTitle
                    // falls back to the other_stations string.
                    if (getElementText("dspTitle", stationGr).length() > 0) {
                        appConfig.otherStationsTitle = getElementText("dspTitle", stationGr);
                    } else {
                        appConfig.otherStationsTitle = mContext.getResources().getString(R.string.other_stations);
                    }

                    NodeList statList = stationGr.getElementsByTagName("stGstation");

                    for (int n = 0; n < statList.getLength(); n++) {
                        Element stationElement = (Element) statList.item(n);
                        String stSlogan;
                        // The slogan is chosen in this order: stationSloganAlt, then
                        // stationSlogan, then callSign.
                        if (getElementText("stationSloganAlt", stationElement) != null) {
                            stSlogan = getElementText("stationSloganAlt", stationElement);
                        } else if (getElementText("stationSlogan", stationElement) != null) {
                            stSlogan = getElementText("stationSlogan", stationElement);
                        } else {
                            stSlogan = getElementText("callSign", stationElement);
                        }

                        // Brand text and image come from the entry whose callSign equals the
                        // requested call sign, or else the one that equals the server's call sign.
                        // Entries are visited in order, so a later match overwrites an earlier
                        // one, and empty values leave the previous brand in place.
                        if (Objects.equals(getElementText("callSign", stationElement), appConfig.initialCallSign)) {
                            if (getElementText("brandText", stationElement).length() > 0) {
                                appConfig.brandText = getElementText("brandText", stationElement);
                            }
                            if (getElementText("brandImage", stationElement).length() > 0) {
                                appConfig.urls.brandImage = new URL(getElementText("brandImage", stationElement));
                            }
                        } else if (Objects.equals(getElementText("callSign", stationElement), appConfig.callSign)) {
                            if (getElementText("brandText", stationElement).length() > 0) {
                                appConfig.brandText = getElementText("brandText", stationElement);
                            }
                            if (getElementText("brandImage", stationElement).length() > 0) {
                                appConfig.urls.brandImage = new URL(getElementText("brandImage", stationElement));
                            }
                        }

                        // stationLogo and nowPlayingSRC must be valid URLs; a bad one throws and
                        // fails the whole config.
                        secondaryStations.add(new Station(getElementText("callSign", stationElement), getElementText("authToken", stationElement), stSlogan, new URL(getElementText("stationLogo", stationElement)), new URL(getElementText("nowPlayingSRC", stationElement))));
                    }
                }

                appConfig.stations = secondaryStations;
            }

            //podcasts
            if (getElementText("pOnDemandTitle", root).length() > 0) {
                // Without pOnDemandTitle, podcastViewTitle keeps its earlier value. It also names
                // hosted shows called Default and the podcast menu item.
                appConfig.podcastViewTitle = getElementText("pOnDemandTitle", root);
            }

            // There are two podcast sources: an RSS feed when pOnDemandRssSrc has text, otherwise
            // the hosted ondemand block in this XML.
            if (getElementText("pOnDemandRssSrc", root).length() > 0) {
                appConfig.urls.podcastRss = new URL(getElementText("pOnDemandRssSrc", root));

                if (backgroundThread != null) {
                    backgroundThread.interrupt();
                    backgroundThread = null;
                }

                // The parser runs on backgroundThread, which is joined right away, so this method
                // waits until the thread's body returns. appConfig.podcasts is assigned only from
                // the parser's completion callback.
                backgroundThread = new Thread(() -> {
                    Parser parser = new Parser.Builder().build();

                    parser.onFinish(new OnTaskCompleted() {

                        @Override
                        public void onTaskCompleted(@NonNull Channel channel) {
                            // The feed maps to one channel holding one show; both take the feed
                            // title and image, falling back to the default album art.
                            ArrayList<PodcastChannel> ch = new ArrayList<>();
                            ArrayList<PodcastShow> sh = new ArrayList<>();
                            ArrayList<PodcastFile> fi = new ArrayList<>();

                            ArrayList<Article> articleList = new ArrayList(channel.getArticles());

                            // Only the first ten articles are kept: the break at n == 10 stops
                            // after indexes 0 to 9.
                            for (int n = 0; n < articleList.size(); n++) {
                                if (n == 10) break;
                                float seconds = 0;

                                // A missing duration leaves the file at 0 seconds.
                                if(articleList.get(n).getItunesArticleData().getDuration() != null) {
                                    try {
                                        //[[HH:]mm:]ss
                                        for (String part : articleList.get(n).getItunesArticleData().getDuration().split(":")) {
                                            // Each part multiplies the running total by 60 and
                                            // then adds itself: 1:02:03 gives ((1·60)+2)·60+3 =
                                            // 3723, 4:05 gives 245, and 90 gives 90. A non-numeric
                                            // part is caught, and the seconds reached so far are
                                            // kept.
                                            seconds = seconds * 60 + Float.parseFloat(part);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // File id and play position are both the article index; an article
                                // without an image uses the default album art.
                                fi.add(new PodcastFile(String.valueOf(n), articleList.get(n).getAudio(), articleList.get(n).getTitle(), (double) seconds, (articleList.get(n).getImage() != null ?  articleList.get(n).getImage() : appConfig.urls.albumArtDefault), n));
                            }
                            sh.add(new PodcastShow(String.valueOf(0), channel.getTitle(), (channel.getImage() != null ? channel.getImage().getUrl() : appConfig.urls.albumArtDefault), fi));
                            ch.add(new PodcastChannel(String.valueOf(0), channel.getTitle(), (channel.getImage() != null ? channel.getImage().getUrl() : appConfig.urls.albumArtDefault), sh));
                            appConfig.podcasts = ch;
                        }

                        @Override
                        public void onError(@NonNull Exception e) {
                            // Feed errors are only printed; appConfig.podcasts is not touched on
                            // this path.
                            e.printStackTrace();
                        }
                    });

                    parser.execute(appConfig.urls.podcastRss.toString());

                });

                backgroundThread.start();

                try {
                    backgroundThread.join();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {

                // Hosted path: the ondemand element must exist, or the lookup on null throws and
                // fails the config. The walk goes channel, then show, then file.
                Element onDemand = (Element) root.getElementsByTagName("ondemand").item(0);

                NodeList channels = onDemand.getElementsByTagName("channel");

                ArrayList<PodcastChannel> ch = new ArrayList<>();

                for (int i = 0; i < channels.getLength(); i++) {

                    Element channel = (Element) channels.item(i);

                    NodeList shows = channel.getElementsByTagName("show");

                    ArrayList<PodcastShow> sh = new ArrayList<>();

                    for (int j = 0; j < shows.getLength(); j++) {
                        Element show = (Element) shows.item(j);

                        NodeList files = show.getElementsByTagName("file");

                        ArrayList<PodcastFile> fi = new ArrayList<>();

                        for (int k = 0; k < files.getLength(); k++) {
                            // Any hosted file sets hasHostedPodcasts; this method only ever sets
                            // it to true, so a true from an earlier load remains.
                            appConfig.hasHostedPodcasts = true;
                            Element file = (Element) files.item(k);

                            // Each file needs id and playPos attributes, a url, a fileDspName and
                            // a numeric duration. A missing attribute reads as empty text, which
                            // Integer.parseInt rejects. coverArt is optional and falls back to the
                            // default art.
                            fi.add(new PodcastFile(file.getAttribute("id"), getElementText("url", file), getElementText("fileDspName", file), Double.parseDouble(getElementText("duration", file)), (file.getElementsByTagName("coverArt").item(0) != null ? getElementText("coverArt", file) : appConfig.urls.albumArtDefault), Integer.parseInt(file.getAttribute("playPos"))));
                        }
                        String pDspName = getElementText("showName", show);
                        // A show named exactly Default is shown under podcastViewTitle.
                        if (pDspName.equals("Default")) pDspName = appConfig.podcastViewTitle;
                        // Show ids are their index within the channel, so the same ids repeat
                        // across channels.
                        sh.add(new PodcastShow(String.valueOf(j), pDspName, (show.getElementsByTagName("showImage").item(0) != null ? getElementText("showImage", show) : appConfig.urls.albumArtDefault), fi));
                    }
                    String cName = getElementText("channelName", channel);
                    // A channel named exactly Default takes the station slogan instead.
                    if (cName.equals("Default")) {
                        if (appConfig.stationSlogan != null) {
                            cName = appConfig.stationSlogan;
                        } else {
                            cName = "Default Channel";
                        }
                    }
                    ch.add(new PodcastChannel(String.valueOf(i), cName, (channel.getElementsByTagName("channelImage").item(0) != null ? getElementText("channelImage", channel) : appConfig.urls.albumArtDefault), sh));
                }

                appConfig.podcasts = ch;
                // A missing autostart attribute reads as empty text, giving false.
                appConfig.podcastAutoStart = onDemand.getAttribute("autostart").equals("true");
            }

            //geolocation
            if (getElementText("geoLocLat", root).length() > 0 && appConfig.curLat == null) {
                // Server coordinates fill in only when none are held, so values already in curLat
                // and curLon are kept.
                appConfig.curLat = Double.parseDouble(getElementText("geoLocLat", root));
            }

            if (getElementText("geoLocLon", root).length() > 0 && appConfig.curLon == null) {
                appConfig.curLon = Double.parseDouble(getElementText("geoLocLon", root));
            }

            //advertising
            Element advertising = (Element) root.getElementsByTagName("advertising").item(0);

            // The advertising element must exist, or these lookups throw and fail the config.
            if (getElementText("playerAdvertisingMode", advertising) != null)
                appConfig.ads.adMode = getElementText("playerAdvertisingMode", advertising);
            if (getElementText("bannerRotationFqcy", advertising) != null)
                appConfig.ads.bnrDisplayFor = Integer.parseInt(getElementText("bannerRotationFqcy", advertising));
            if (getElementText("adCampaignGetURL", advertising) != null)
                appConfig.urls.adRequest = getElementText("adCampaignGetURL", advertising);
            if (getElementText("adRenderUrl", advertising) != null)
                appConfig.urls.adRenderUrl = getElementText("adRenderUrl", advertising);
            if (getElementText("prerollBannerDuration", advertising) != null)
                appConfig.ads.prbDisplayFor = Integer.parseInt(getElementText("prerollBannerDuration", advertising));

            // The preroll skip delay is parsed only when it has text; otherwise the ads object
            // keeps its starting value.
            if (getElementText("prerollSkip", advertising).length() > 0)
                appConfig.ads.allowPrerollSkip = Integer.parseInt(getElementText("prerollSkip", advertising));

            // The skip delay is capped at the preroll banner duration: banner 5 and skip 8 gives
            // skip 5; banner 10 and skip 3 stays 3.
            if (appConfig.ads.prbDisplayFor < appConfig.ads.allowPrerollSkip)
                appConfig.ads.allowPrerollSkip = appConfig.ads.prbDisplayFor;

            if (getElementText("rejoinPriority", advertising) != null)
                appConfig.ads.araRejoinPriority = getElementText("rejoinPriority", advertising);

            if (getElementText("geoCTCode", root) != null)
                appConfig.ads.geoCTCode = getElementText("geoCTCode", root);
            if (getElementText("geoDMACode", root) != null)
                appConfig.ads.geoDMACode = getElementText("geoDMACode", root);

            if (getElementText("sGenre", advertising) != null)
                appConfig.ads.genre = getElementText("sGenre", advertising);

            appConfig.ads.enableServerSideAra = getElementText("adReplacementStatus", advertising).equals("true");

            //alarm clock
            appConfig.enableAlarmClock = getElementText("enableAlarmClock", root).equals("true");
            // A custom alarm sound is used only when its URL has text.
            if (getElementText("alarmClockCustomSoundUrl", root).length() > 0) {
                appConfig.urls.customAlarmSound = getElementText("alarmClockCustomSoundUrl", root);
                appConfig.enableCustomAlarmSound = true;
            } else {
                appConfig.enableCustomAlarmSound = false;
            }

            //sleep timer
            appConfig.enableSleepTimer = getElementText("enableSleepTimer", root).equals("true");

            // prebid
            appConfig.ads.prebidRequestJsString = "";
            // Assembles a JavaScript snippet of var statements for ad requests. Each value goes
            // through jsString, so it becomes a quoted, escaped JS string; a null becomes the
            // quoted word null.
            appConfig.ads.prebidRequestJsString += "var deviceOs = 'android';";
            appConfig.ads.prebidRequestJsString += "var callsign = " + jsString(appConfig.callSign) + ";";
            appConfig.ads.prebidRequestJsString += "var authtoken = " + jsString(appConfig.authToken) + ";";
            appConfig.ads.prebidRequestJsString += "var playsessionid = " + jsString(appConfig.playSessionId) + ";";
            appConfig.ads.prebidRequestJsString += "var adcampaigngeturl = " + jsString(appConfig.urls.adRequest) + ";";
            appConfig.ads.prebidRequestJsString += "var geoctcode = " + jsString(appConfig.ads.geoCTCode) + ";";
            appConfig.ads.prebidRequestJsString += "var geodmacode = " + jsString(appConfig.ads.geoDMACode) + ";";
            appConfig.ads.prebidRequestJsString += "var sgenre = " + jsString(appConfig.ads.genre) + ";";
            appConfig.ads.prebidRequestJsString += "var cgeolocationlevel = " + jsString(getElementText("cGeoLocationLevel", root)) + ";";
            // Coordinates are quoted as well, so 40.5 reaches the script as the string 40.5, not a
            // number.
            appConfig.ads.prebidRequestJsString += "var geoloclat = " + jsString(appConfig.curLat) + ";";
            appConfig.ads.prebidRequestJsString += "var geoloclon = " + jsString(appConfig.curLon) + ";";
            // The prebid element's text is inserted unquoted after all whitespace is removed, so
            // it is evaluated as a JavaScript expression. The final statement calls createPrebidAd
            // only when that value is truthy.
            appConfig.ads.prebidRequestJsString += "var prebidobj = " + getElementText("prebid", advertising).replaceAll("\\s", "") + ";";
            appConfig.ads.prebidRequestJsString += "if(prebidobj)createPrebidAd();";

            //menu items
            List<GlobalAppClass.MenuItem> menus = new ArrayList<GlobalAppClass.MenuItem>();
            // The menu is built last because it reads values set throughout this method. The first
            // argument groups items: 0 for playback features, 1 for info, polls, custom links and
            // social links, 2 for feeds, 3 for tools and app entries. List order follows the order
            // of these checks.
            if (appConfig.urls.liveStream.length() > 0) {
                menus.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_HOME, appConfig.liveStreamMenuTitle, R.drawable.play_circle));
            }
            if (appConfig.urls.playlist != null) {
                menus.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_SONG_HISTORY, mContext.getString(R.string.song_history), R.drawable.song_history));
            }
            if (appConfig.enableSongAlerts) {
                // getDisplayLanguage names the language in the device's own locale, so a Spanish
                // locale yields español and the Spanish prefix; every other language uses the
                // English one. The prefix is capitalized and placed into the song_alerts string.
                String songAlertsPrefix = Locale.getDefault().getDisplayLanguage().equals("español") ? appConfig.songAlertsPrefix_es : appConfig.songAlertsPrefix_en;
                menus.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_SONG_ALERTS, mContext.getString(R.string.song_alerts, capitalizeString(songAlertsPrefix)), R.drawable.alert));
            }
            if (appConfig.enableShoutout) {
                menus.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_SHOUTOUT, mContext.getString(R.string.shoutout), R.drawable.mic));
            }
            if (appConfig.enableSongRequest) {
                menus.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_SONG_REQUEST, mContext.getString(R.string.song_request), R.drawable.request));
            }
            // The podcast item appears for either source: an RSS URL or hosted files.
            if ((appConfig.urls.podcastRss != null) || (appConfig.hasHostedPodcasts)) {
                menus.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_PODCAST, appConfig.podcastViewTitle, R.drawable.podcasts));
            }

            // stationInfo is never empty when the server sends info text or any contact value.
            if (appConfig.stationInfo.length() > 0) {
                menus.add(new GlobalAppClass.MenuItem(1, GlobalAppClass.MENU_ID_INFO_CONTACT, mContext.getString(R.string.info_contact), R.drawable.info_contact));
            }
            if (appConfig.stations.size() > 0) {
                menus.add(new GlobalAppClass.MenuItem(1, GlobalAppClass.MENU_ID_OTHER_STATIONS, appConfig.otherStationsTitle, R.drawable.other_stations));
            }
            if (appConfig.listenerPolls != null) {
                for (int n = 0; n < appConfig.listenerPolls.size(); n++) {
                    // Poll item ids are MENU_ID_POLLING_BLOCK_START + index, so subtracting that
                    // start gives the index into listenerPolls.
                    menus.add(new GlobalAppClass.MenuItem(1, n + GlobalAppClass.MENU_ID_POLLING_BLOCK_START, appConfig.listenerPolls.get(n).title, R.drawable.listener_polling));
                }
            }
            // customMenuItems is assigned only inside the custom-feed block above; here it is read
            // with size().
            if (appConfig.customMenuItems.size() > 0) {
                for (int i = 0; i < appConfig.customMenuItems.size(); i++) {
                    menus.add(new GlobalAppClass.MenuItem(1, i + GlobalAppClass.MENU_ID_CUSTOM_BLOCK_START, appConfig.customMenuItems.get(i).get("label"), R.drawable.ic_arrow_up_right_square));
                }
            }
            if (appConfig.urls.facebook != null) {
                menus.add(new GlobalAppClass.MenuItem(1, GlobalAppClass.MENU_ID_FACEBOOK, mContext.getString(R.string.facebook), R.drawable.ic_facebook));
            }
            if (appConfig.urls.instagram != null) {
                menus.add(new GlobalAppClass.MenuItem(1, GlobalAppClass.MENU_ID_INSTAGRAM, mContext.getString(R.string.instagram), R.drawable.ic_instagram));
            }
            if (appConfig.urls.threads != null) {
                menus.add(new GlobalAppClass.MenuItem(1, GlobalAppClass.MENU_ID_THREADS, mContext.getString(R.string.threads), R.drawable.ic_threads));
            }
            if (appConfig.urls.twitter != null) {
                menus.add(new GlobalAppClass.MenuItem(1, GlobalAppClass.MENU_ID_TWITTER, mContext.getString(R.string.x_twitter), R.drawable.ic_x_twitter));
            }
            if (appConfig.urls.youtube != null) {
                menus.add(new GlobalAppClass.MenuItem(1, GlobalAppClass.MENU_ID_YOUTUBE, mContext.getString(R.string.youtube), R.drawable.ic_youtube));
            }
            if (appConfig.urls.newsRss != null) {
                menus.add(new GlobalAppClass.MenuItem(2, GlobalAppClass.MENU_ID_NEWS, mContext.getString(R.string.news), R.drawable.ic_list_alt));
            }
            if (appConfig.urls.sportsRss != null) {
                menus.add(new GlobalAppClass.MenuItem(2, GlobalAppClass.MENU_ID_SPORTS, mContext.getString(R.string.sports), R.drawable.sports));
            }
            if (appConfig.urls.entertainmentRss != null) {
                menus.add(new GlobalAppClass.MenuItem(2, GlobalAppClass.MENU_ID_ENTERTAINMENT, mContext.getString(R.string.entertainment), R.drawable.entertainment));
            }
            if (appConfig.enableAlarmClock) {
                menus.add(new GlobalAppClass.MenuItem(3, GlobalAppClass.MENU_ID_ALARM_CLOCK, mContext.getString(R.string.alarm_clock), R.drawable.alarm));
            }
            if (appConfig.enableSleepTimer) {
                menus.add(new GlobalAppClass.MenuItem(3, GlobalAppClass.MENU_ID_SLEEP_TIMER, mContext.getString(R.string.sleep_timer), R.drawable.sleep));
            }
            if (appConfig.enableAppStoreLinkShare) {
                menus.add(new GlobalAppClass.MenuItem(3, GlobalAppClass.MENU_ID_SHARE, mContext.getString(R.string.share), R.drawable.ic_share));
            }

            // Privacy and exit are added unconditionally, so a successful load always yields at
            // least these two items.
            menus.add(new GlobalAppClass.MenuItem(3, GlobalAppClass.MENU_ID_PRIVACY, mContext.getString(R.string.privacy), R.drawable.privacy));

            menus.add(new GlobalAppClass.MenuItem(3, GlobalAppClass.MENU_ID_EXIT, mContext.getString(R.string.exit), R.drawable.ic_power));

            appConfig.menuList = menus;

            return true;
        } catch (Exception e) {
            // Any failure above lands here; fields assigned before it stay set, and menuList keeps
            // its earlier value.
            Log.d("test", "foo error: " + e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the text of the first element with this tag anywhere under root, in document order,
     * including the text of nested children. item(0) is null when no such element exists, so a
     * missing tag throws NullPointerException instead of returning null; a null root throws too.
     */
    public String getElementText(String tag, Element root){
        return root.getElementsByTagName(tag).item(0).getTextContent();
    }

    /**
     * Converts any value with String.valueOf and JSON-quotes it, escaping quotes and backslashes:
     * a"b becomes "a\"b" with its surrounding quotes, and null becomes the quoted word null.
     */
    private String jsString(Object value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Picks up to four bottom buttons, visiting candidates in the fixed order of btnOrderArr and
     * adding each one whose feature is enabled; it reads appConfig, so a successful
     * createAppConfig must come first. Example: podcasts, song alerts, shoutout and other stations
     * enabled gives those four, and station info, request and share are left out.
     */
    public ArrayList<BottomButton> createBottomButtons(){
        ArrayList<String> btnOrderArr = new ArrayList<>();
        ArrayList<BottomButton> btns = new ArrayList<>();

        btnOrderArr.add("play_stream");
        btnOrderArr.add("song_alerts");
        btnOrderArr.add("shoutout");
        btnOrderArr.add("other_stations");
        btnOrderArr.add("station_info");
        btnOrderArr.add("song_request");
        btnOrderArr.add("share");

        for (int i = 0; i < btnOrderArr.size(); i++) {
            // The first slot shows podcasts when any podcast source exists, otherwise live stream
            // when a stream URL exists. With neither, no button is added and the next enabled
            // candidate moves up.
            if (btns.size() < 4 && btnOrderArr.get(i).equals("play_stream")) {
                if (appConfig.urls.liveStream != null && ((appConfig.urls.podcastRss != null) || appConfig.hasHostedPodcasts)) {
                    btns.add(new BottomButton("podcasts", "podcasts", "Podcasts Button", R.drawable.podcasts));
                }else if (appConfig.urls.liveStream != null && !appConfig.hasHostedPodcasts) {
                    btns.add(new BottomButton("live_stream", "live_stream", "Live Stream Button", R.drawable.play_circle));
                }else if ((appConfig.urls.podcastRss != null) || appConfig.hasHostedPodcasts) {
                    btns.add(new BottomButton("podcasts", "podcasts", "Podcasts Button", R.drawable.podcasts));
                }
            }
            if (btns.size() < 4 && btnOrderArr.get(i).equals("song_alerts")) {
                if (appConfig.enableSongAlerts) {
                    btns.add(new BottomButton("song_alerts", "song_alerts", "Song Alerts Button", R.drawable.alert));
                }
            }
            if (btns.size() < 4 && btnOrderArr.get(i).equals("shoutout")) {
                if (appConfig.enableShoutout) {
                    btns.add(new BottomButton("shoutout", "shoutout", "Shout-out Button", R.drawable.mic));
                }
            }
            if (btns.size() < 4 && btnOrderArr.get(i).equals("other_stations")) {
                if (appConfig.stations.size() > 0) {
                    btns.add(new BottomButton("other_stations", "other_stations", "Other Stations Button", R.drawable.other_stations));
                }
            }
            if (btns.size() < 4 && btnOrderArr.get(i).equals("station_info")) {
                if (appConfig.stationInfo.length() > 0) {
                    btns.add(new BottomButton("station_info", "station_info", "Station Info Button", R.drawable.info_contact));
                }
            }
            if (btns.size() < 4 && btnOrderArr.get(i).equals("song_request")) {
                if (appConfig.enableSongRequest) {
                    btns.add(new BottomButton("song_request", "song_request", "Song Request Button", R.drawable.request));
                }
            }
            if (btns.size() < 4 && btnOrderArr.get(i).equals("share")) {
                if (appConfig.enableAppStoreLinkShare) {
                    btns.add(new BottomButton("share", "share", "Share Button", R.drawable.ic_share));
                }
            }
        }
        return btns;
    }

    /**
     * Milliseconds from a song's start, given in server time as dd MMM yyyy HH:mm:ss, to now on
     * the device clock. Subtracting metadataUpdateOffset moves the start onto the device clock:
     * offset +5000 and a start that parses to T gives T−5000, so with now at T+25000 the result is
     * 30000.
     */
    public long getCurrentElapsed(String songStartStr) {
        SimpleDateFormat sdfUTC = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
        Long startInMS = 0L;
        Long nowInMS = 0L;
        // If parsing fails, both values stay 0 and the result is 0.
        try {
            startInMS = sdfUTC.parse(songStartStr).getTime() - appConfig.metadataUpdateOffset;
            nowInMS = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }

        long elapsed = nowInMS - startInMS;
        // A start that lies ahead of the device clock is clamped to 0.
        if (elapsed < 0) elapsed = 0;

        return elapsed;
    }

    /**
     * Formats an age as relative text. Hours and minutes appear when non-zero, seconds only when
     * both are zero, and anything under one second reads seconds ago. Examples: 3,723,000 ms gives
     * 1h 2m ago, 3,603,000 gives 1h ago, 45,000 gives 45s ago, and 500 gives seconds ago.
     */
    public String msToPlaylistHms(long milliseconds) {
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
        // Minutes and seconds are the remainders after whole hours and after whole minutes.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds));

        String elapsedTxt = "";

        if (hours > 0) {
            elapsedTxt = elapsedTxt + hours + "h ";
        }

        if (minutes > 0) {
            elapsedTxt = elapsedTxt + minutes + "m ";
        }

        if (hours == 0 && minutes == 0 && seconds > 0) {
            elapsedTxt = elapsedTxt + seconds + "s ";
        }

        if (elapsedTxt.equals("")) elapsedTxt = "seconds ";

        elapsedTxt += "ago";

        return elapsedTxt;
    }

    /**
     * Pads each field to two digits and drops the hour field when it is zero: 3723 gives 01:02:03,
     * 125 gives 02:05, and 0 gives 00:00. Hours are not capped, so 90000 gives 25:00:00.
     * String.format uses the default locale, which decides the digit characters.
     */
    public String secondsToHmsString(int seconds) {
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        String timeStr = "";
        if (h == 0) timeStr = String.format("%02d:%02d", m, s);
        else timeStr = String.format("%02d:%02d:%02d", h, m, s);
        return timeStr;
    }

    /**
     * Formats now as UTC wall-clock text, then parses it back with the Date(String) constructor,
     * which reads it in the device's zone. Printed in local time, the result shows the current UTC
     * time; its epoch value differs from now by the zone offset, and milliseconds are dropped.
     * Example: in a zone two hours ahead of UTC, the result is two hours earlier than new Date().
     */
    public static Date localToGMT() {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String gmtTime = formatter.format(date);

        return new Date(gmtTime);
    }

    /**
     * Takes its own context because the AppCompat dialog needs an Activity with an AppCompat
     * theme, which the stored application context lacks. The OK button only cancels the dialog.
     */
    public void showAlert(Context context, String title, String msg){
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .create()
                .show();
    }

    /**
     * Sends plain text via ACTION_SEND, filling download_app_here with the app name and the
     * package name in that order. The intent is started directly, not through a chooser, and
     * throws ActivityNotFoundException when nothing handles it.
     */
    public void openShareSheet(Activity activity){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.download_app_here), activity.getString(R.string.app_name), activity.getApplicationContext().getPackageName()));
        sendIntent.setType("text/plain");
        activity.startActivity(sendIntent);
    }

    /**
     * Asks the geo-check service whether streaming is allowed at curLat and curLon. An empty
     * geoCheck URL, or any failure in the request or parse, counts as allowed. It returns null
     * only when waiting for the thread is interrupted; the caller blocks until the thread ends.
     */
    public Boolean isGeoLocAllowed() {

        // A one-slot array, because the lambda can capture only effectively final locals; the join
        // makes the thread's write visible to this thread.
        final Boolean[] geo = new Boolean[1];

        if (backgroundThread != null) {
            backgroundThread.interrupt();
            backgroundThread = null;
        }

        backgroundThread = new Thread(() -> {
            try {

                if (!appConfig.urls.geoCheck.equals("")) {
                    // Coordinates are appended as their Double text, null included, to a geoCheck
                    // URL that already carries a query.
                    URL url = new URL(appConfig.urls.geoCheck + "&geoLat=" + appConfig.curLat + "&geoLon=" + appConfig.curLon);
                    DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    Document doc = db.parse(new InputSource(url.openStream()));
                    doc.getDocumentElement().normalize();

                    // Streaming is allowed only for the exact text true in the first enableStream
                    // element.
                    geo[0] = doc.getElementsByTagName("enableStream").item(0).getTextContent().equals("true");
                } else {
                    geo[0] = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                geo[0] = true;
            }

        });

        backgroundThread.start();

        try {
            backgroundThread.join();
            return geo[0];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decides whether a new fix should replace the current best one. More than two minutes newer
     * wins outright, and more than two minutes older loses. Otherwise accuracy decides: a more
     * accurate fix wins, and a newer fix up to 200 m less accurate still wins when it comes from
     * the same provider. Examples: same age, 20 m against 30 m gives true; one minute newer, 250 m
     * against 30 m from the same provider gives false.
     */
    public boolean isBetterLocation(Location newLocation, Location currentBestLocation) {
        final int LOCATION_REFRESH_TIME = 2 * 60 * 1000; // 2 minutes in milliseconds
        final int LOCATION_REFRESH_DISTANCE = 200; // 200 meters

        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > LOCATION_REFRESH_TIME;
        boolean isSignificantlyOlder = timeDelta < -LOCATION_REFRESH_TIME;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > LOCATION_REFRESH_DISTANCE;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(newLocation.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Equality that treats two nulls as the same provider.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Sends the credentials to webService as a loginForm request and succeeds only when the
     * returned message text equals the current playSessionId. It runs on the calling thread, so it
     * must not be called from the main thread. Username and password are URL-encoded with the
     * platform default charset; a null is appended as the text null. Any exception gives false.
     */
    public Boolean checkLogin(String username, String password) {
        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            String urlStr = appConfig.urls.webService + "?requestType=loginForm";
            urlStr += "&stationCallSign=" + appConfig.callSign;
            urlStr += "&loginFormUserName=" + (username == null ? null : URLEncoder.encode(username));
            urlStr += "&loginFormPassword=" + (password == null ? null : URLEncoder.encode(password));
            urlStr += "&playSessionID=" + appConfig.playSessionId;
            URL urlObj = new URL(urlStr);

            Document doc = db.parse(new InputSource(urlObj.openStream()));
            doc.getDocumentElement().normalize();

            String message = doc.getElementsByTagName("message").item(0).getTextContent();
            return message.equals(appConfig.playSessionId);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns four strings from the blackout service: active flag, next check, type and message,
     * at indexes 0 to 3. On any request or parse failure the array holds false, 60000 and two
     * nulls instead. Only an interrupted wait for the thread returns null.
     */
    public String[] checkForBlackout() {
        final String[] blackout = new String[4];

        if (backgroundThread != null) {
            backgroundThread.interrupt();
            backgroundThread = null;
        }

        backgroundThread = new Thread(() -> {
                try {
                    DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    Document doc = db.parse(new InputSource(appConfig.urls.blackoutCheck.openStream()));
                    doc.getDocumentElement().normalize();

                    // Each tag must be present, or the NullPointerException drops into the
                    // defaults below, replacing any slots already filled.
                    blackout[0] = doc.getElementsByTagName("blackoutActive").item(0).getTextContent();
                    blackout[1] = doc.getElementsByTagName("blackoutNextCheck").item(0).getTextContent();
                    blackout[2] = doc.getElementsByTagName("blackoutType").item(0).getTextContent();
                    blackout[3] = doc.getElementsByTagName("blackoutMessage").item(0).getTextContent();

                } catch (Exception e) {
                    e.printStackTrace();

                    blackout[0] = "false";
                    blackout[1] = "60000";
                    blackout[2] = null;
                    blackout[3] = null;
                }
        });

        backgroundThread.start();

        try {
            backgroundThread.join();
            return blackout;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Sends an up or down rating for a track and returns a one-element list holding a map with
     * vote (the one asked for), newVote (the one sent) and isError. Example: vote true after a
     * rating was already sent gives vote up and newVote down. results[0] carries the server's
     * error text, so exactly false means success and any other text is reported as an error. If
     * the wait fails or results[0] is null, the list comes back empty.
     */
    public List<Map<String, String>> sendMediaRating(Boolean vote, String title, String artist, String album, long duration, String startTS) {
        List<Map<String, String>> rating = new ArrayList<>();

        // a repeated rating flips the vote that is sent
        Boolean prevVote = appConfig.didSendMediaRating ? !vote : vote;

        final String[] results = new String[2];

        if (backgroundThread != null) {
            backgroundThread.interrupt();
            backgroundThread = null;
        }

        // The task receives this Util and the results array; after the join, results[0] is read,
        // so the task must have filled it.
        backgroundThread = new Thread(new MediaRatingTask(this, prevVote, title, artist, album, duration, startTS, results));

        backgroundThread.start();

        try {
            backgroundThread.join();
            if (results[0].equals("false")) {

                Map<String, String> newRating = new HashMap<>();
                newRating.put("vote", vote ? "up" : "down");
                newRating.put("newVote", prevVote ? "up" : "down");
                newRating.put("isError", "false");
                rating.add(newRating);
            } else {
                Map<String, String> newRating = new HashMap<>();
                newRating.put("vote", vote ? "up" : "down");
                newRating.put("newVote", prevVote ? "up" : "down");
                newRating.put("isError", "true");
                rating.add(newRating);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rating;
    }

    /**
     * Blocking request that writes the server's error text into results[0] and its message into
     * results[1]. On any failure, results[0] becomes true and results[1] is left as it was. Title,
     * artist, album and start time are URL-encoded; a null among them throws and lands in the
     * catch.
     */
    public void sendMediaRatingRequest(Boolean prevVote, String title, String artist, String album, long duration, String startTS, String[] results) {
        try {
            URL url = new URL(appConfig.urls.mediaRate + "&playSessionID=" + appConfig.playSessionId + "&stationCallSign=" + appConfig.callSign + "&mediaRateVote=" + (prevVote ? "up" : "down") + "&mediaRateTitle=" + URLEncoder.encode(title) + "&mediaRateArtist=" + URLEncoder.encode(artist) + "&mediaRateAlbum=" + URLEncoder.encode(album) + "&mediaRateDuration=" + duration + "&mediaRateStartTS=" + URLEncoder.encode(startTS));

            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = db.parse(new InputSource(url.openStream()));
            doc.getDocumentElement().normalize();

            results[0] = doc.getElementsByTagName("error").item(0).getTextContent();
            results[1] = doc.getElementsByTagName("message").item(0).getTextContent();
        } catch (Exception e) {
            e.printStackTrace();
            results[0] = "true";
        }
    }

    /**
     * Clears appConfig.currentSongAlerts, fetches the device's alerts as a JSON array, caches the
     * raw text in song_alerts_json and fills the list; currentSongAlerts must already be non-null.
     * It returns false only when waiting for the thread is interrupted. Request or parse errors
     * are logged inside the thread, and the list keeps whatever was added before the error.
     */
    public Boolean getSongAlerts(String deviceId) {
        appConfig.currentSongAlerts.clear();

        if (backgroundThread != null) {
            backgroundThread.interrupt();
            backgroundThread = null;
        }

        backgroundThread = new Thread(() -> {
            try {
                URL reqUrl = new URL(appConfig.urls.songAlert + "?saAction=list&stationCallSign=" + appConfig.callSign + "&deviceId=" + deviceId);
                HttpURLConnection urlConnection = (HttpURLConnection) reqUrl.openConnection();
                urlConnection.connect();

                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }
                reader.close();
                urlConnection.disconnect();

                JSONArray jsonArray = new JSONArray(result.toString());
                // The raw response is cached only after it parses as a JSON array, so
                // addSongAlert's duplicate check always reads the last valid list.
                sharedPrefs.edit().putString("song_alerts_json", result.toString()).apply();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jo = jsonArray.getJSONObject(i);
                    // Every object needs id, alertCount, title, artist, album, cover and
                    // dateEntered; a missing key throws JSONException and stops filling at that
                    // item.
                    SongAlertItem item = new SongAlertItem(jo.getInt("id"), jo.getInt("alertCount"), jo.getString("title"), jo.getString("artist"), jo.getString("album"), jo.getString("cover"), jo.getString("dateEntered"));
                    appConfig.currentSongAlerts.add(item);
                }

                Log.d("CIRRUSDEBUG", "Added " + appConfig.currentSongAlerts.size() + " song alerts!");

            } catch (Exception e) {
                Log.e("CIRRUSDEBUG", "Error adding current song alerts!");
                e.printStackTrace();
            }
        });

        backgroundThread.start();

        try {
            backgroundThread.join();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Creates an alert for title and artist unless the cached list already has that exact pair, in
     * which case it returns false without a request. After the create request, getSongAlerts
     * reloads the list from the server. It returns true whenever a request was attempted, whatever
     * its outcome.
     */
    public Boolean addSongAlert(String deviceId, String title, String artist) {
        Boolean itemExists = false;

        try {
            //check if item exists
            JSONArray ja = new JSONArray(sharedPrefs.getString("song_alerts_json", ""));

            // If no list has been cached yet, parsing fails, the exception is caught and the alert
            // counts as new.
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                // The match is case-sensitive on both title and artist; a null title throws, is
                // caught, and the alert counts as new.
                if (title.equals(jo.getString("title")) && artist.equals(jo.getString("artist"))) {
                    itemExists = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (itemExists) return false;
        else {
            if (backgroundThread != null) {
                backgroundThread.interrupt();
                backgroundThread = null;
            }

            backgroundThread = new Thread(() -> {
                try {
                    URL addUrl = new URL(appConfig.urls.songAlert + "?saAction=create&stationCallSign=" + appConfig.callSign + "&deviceId=" + deviceId + "&title=" + URLEncoder.encode(title) + "&artist=" + URLEncoder.encode(artist));

                    HttpURLConnection urlConnection = (HttpURLConnection) addUrl.openConnection();
                    urlConnection.connect();

                    InputStream in = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder result = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        // Blank lines are skipped while the response is collected.
                        if (line.length() > 0) {
                            result.append(line).append("\n");
                        }
                    }
                    reader.close();
                    urlConnection.disconnect();

                    JSONArray jsonArray = new JSONArray(result.toString());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo = jsonArray.getJSONObject(i);
                        SongAlertItem item = new SongAlertItem(jo.getInt("id"), jo.getInt("alertCount"), jo.getString("title"), jo.getString("artist"), jo.getString("album"), jo.getString("cover"), jo.getString("dateEntered"));
                        // Items from the create response are appended here, but the getSongAlerts
                        // call after the join clears and reloads the list, so a successful reload
                        // leaves the server's full list.
                        appConfig.currentSongAlerts.add(item);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            });

            backgroundThread.start();

            try {
                backgroundThread.join();
                // getSongAlerts puts its own thread into backgroundThread; the create thread has
                // already finished by then.
                getSongAlerts(deviceId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }
    }

    /**
     * Fetches the station's polls on the calling thread and builds a new appConfig.listenerPolls
     * from each poll element. Every poll needs an id attribute, menuText, content (trimmed) and
     * maxAnswers. Each answer needs an id attribute, its text, and an answered flag that is true
     * only for the exact text true. A failure after the list is created leaves the polls parsed so
     * far and returns false.
     */
    public Boolean getListenerPolls(String baseUrl) {
        try {
            URL theUrl = new URL(baseUrl + "?requestType=listenerPollGet&stationCallSign=" + appConfig.callSign + "&playSessionId=" + appConfig.playSessionId + "&deviceId=" + appConfig.deviceUuid);
            Log.d("CIRRUSDEBUG", "theUrl = " + theUrl);
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = db.parse(new InputSource(theUrl.openStream()));
            doc.getDocumentElement().normalize();

            // The polls element must exist, or the NullPointerException returns false before
            // listenerPolls is replaced.
            Element polls = (Element) doc.getElementsByTagName("polls").item(0);
            NodeList pls = polls.getElementsByTagName("poll");

            // The list is replaced before any poll is parsed, so the menu sees only polls from
            // this load.
            appConfig.listenerPolls = new ArrayList<>();
            for (int i = 0; i < pls.getLength(); i++) {
                Element poll = (Element) pls.item(i);
                NodeList answers = poll.getElementsByTagName("answer");

                ArrayList<ListenerPollAnswer> pa = new ArrayList<>();

                for (int j = 0; j < answers.getLength(); j++) {
                    Element answer = (Element) answers.item(j);
                    pa.add(new ListenerPollAnswer(Integer.parseInt(answer.getAttribute("id")), answer.getTextContent(), answer.getAttribute("answered").equals("true")));
                }

                appConfig.listenerPolls.add(new ListenerPoll(Integer.parseInt(poll.getAttribute("id")), getElementText("menuText", poll), getElementText("content", poll).trim(), Integer.parseInt(getElementText("maxAnswers", poll)), pa));
                Log.d("CIRRUSDEBUG", "Added poll " + getElementText("menuText", poll));
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Submits the chosen answer ids for a poll and returns {status, message}: status is success
     * when messagecode is 0, otherwise error. Any failure sets error together with the sorry_error
     * string. Answers are joined with commas: [3, 5] gives 3,5, and an empty list leaves
     * pollAnswers= with no value.
     */
    public String[] sendListenerPoll(Integer id, ArrayList<Integer> alist) {
        final String[] result = new String[2];
        if (backgroundThread != null) {
            backgroundThread.interrupt();
            backgroundThread = null;
        }

        backgroundThread = new Thread(() -> {
            try {
                String answerList = "";
                StringBuilder sb = new StringBuilder("");
                for (Integer i : alist) {
                    sb.append(i).append(",");
                }
                String answers = sb.toString();
                // Drops the trailing comma left by the loop.
                answerList = answers.length() > 0 ? answers.substring(0, answers.length() - 1) : answers;

                URL url = new URL(appConfig.urls.listenerPolling + "?requestType=listenerPollRespond&stationCallSign=" + appConfig.callSign + "&playSessionID=" + appConfig.playSessionId + "&deviceId=" + appConfig.deviceUuid + "&pollId=" + id + "&pollAnswers=" + answerList);
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = db.parse(new InputSource(url.openStream()));
                doc.getDocumentElement().normalize();

                // Only the exact text 0 in the first messagecode element counts as success.
                if (doc.getElementsByTagName("messagecode").item(0).getTextContent().equals("0")) {
                    result[0] = "success";
                } else {
                    result[0] = "error";
                }
                result[1] = doc.getElementsByTagName("message").item(0).getTextContent();

            } catch (Exception e) {
                e.printStackTrace();
                result[0] = "error";
                result[1] = mContext.getString(R.string.sorry_error);
            }

        });

        backgroundThread.start();

        try {
            // An interrupted wait overwrites whatever the thread wrote with the error pair.
            backgroundThread.join();
        } catch (Exception e) {
            e.printStackTrace();
            result[0] = "error";
            result[1] = mContext.getString(R.string.sorry_error);
        }
        return result;
    }

    /**
     * Looks up links for an artist and returns them keyed by localized label: items named official
     * homepage, facebook and twitter map to the artist_website, facebook and twitter strings.
     * Other names are ignored, and a later item with the same name overwrites an earlier one. On
     * failure the map holds whatever was added before it; the join makes the worker's writes
     * visible to the caller.
     */
    public HashMap<String, String> getArtistUrls(String artist) {
        HashMap<String, String> artistUrls = new HashMap<>();

        if (backgroundThread != null) {
            backgroundThread.interrupt();
            backgroundThread = null;
        }

        backgroundThread = new Thread(() -> {
            try {
                URL url = new URL("https://artists.streamhost.example/api/api.php?action=getArtistUrls&artist=" + URLEncoder.encode(artist));
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = db.parse(new InputSource(url.openStream()));
                doc.getDocumentElement().normalize();
                NodeList items = doc.getElementsByTagName("item");

                for (int i = 0; i < items.getLength(); i++) {
                    Element item = (Element) items.item(i);

                    // Name matching is exact and case-sensitive.
                    if (item.getElementsByTagName("name").item(0).getTextContent().equals("official homepage")) {
                        artistUrls.put(mContext.getString(R.string.artist_website), item.getElementsByTagName("url").item(0).getTextContent());
                    }
                    if (item.getElementsByTagName("name").item(0).getTextContent().equals("facebook")) {
                        artistUrls.put(mContext.getString(R.string.facebook), item.getElementsByTagName("url").item(0).getTextContent());
                    }
                    if (item.getElementsByTagName("name").item(0).getTextContent().equals("twitter")) {
                        artistUrls.put(mContext.getString(R.string.twitter), item.getElementsByTagName("url").item(0).getTextContent());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        backgroundThread.start();

        try {
            backgroundThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return artistUrls;
    }

    /**
     * Upper-cases the first character with the default locale: hello gives Hello. Empty text makes
     * substring throw, which is swallowed, so it comes back unchanged; null is returned as null.
     */
    public String capitalizeString(String text){
        try {
            text = text.substring(0, 1).toUpperCase() + text.substring(1);
        } catch (Exception ignored) {
        }

        return text;
    }

    /**
     * Downloads and decodes an image on the calling thread and wraps it with system resources, so
     * the drawable uses the system display metrics, not the app's. decodeStream returns null for
     * data it cannot decode, giving a drawable without a bitmap. Connection errors are thrown to
     * the caller.
     */
    public Drawable drawableFromUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.connect();
        InputStream in = connection.getInputStream();
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        connection.disconnect();

        return new BitmapDrawable(Resources.getSystem(), bitmap);
    }


    /**
     * Loads through Glide at the image's original size and blocks on get(). Any failure,
     * interruption included, returns null. The parameter shadows the field, so the caller's
     * context is used.
     */
    public Bitmap bitmapFromUrl(Context mContext, String url){
        //Waits for the load, so call it off the main thread
        try {
            return Glide.with(mContext)
                    .asBitmap()
                    .load(url)
                    .submit()
                    .get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Converts density-independent pixels to whole pixels for the context's display: 16 dp at
     * density 2.0 gives 32, 10 dp at 1.5 gives 15, and 1 dp at 1.5 gives 1.5, rounded to 2.
     */
    public int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Returns a value from min to max inclusive: min 1 and max 6 gives nextInt(6), which is 0 to
     * 5, plus 1. If min > max, or the range holds more values than Integer.MAX_VALUE, the bound is
     * not positive and nextInt throws IllegalArgumentException. A new Random is made on each call.
     */
    public int getRandomNumber(int min, int max) {
        return (new Random()).nextInt((max - min) + 1) + min;
    }

}
