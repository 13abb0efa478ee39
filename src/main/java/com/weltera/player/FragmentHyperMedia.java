/*
 * Shows extra track content, either facts about a song, an artist bio with an image, or an album
 * grid, in a transparent WebView driven by broadcasts with the hypermediaData action. The receiver
 * is registered when the view is created and removed when it is destroyed. Each broadcast starts a
 * thread that calls one of three fetch helpers, wraps the HTML it returns between the shared head
 * and tail strings, and posts it to the WebView. Each helper runs its HTTP request on a worker
 * stored in backgroundThread and blocks on join until the worker ends, returning null or empty
 * slots when the request fails.
 */
package com.weltera.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FragmentHyperMedia extends Fragment {

    private GlobalAppClass appConfig;
    private Util util;
    private WebView hypermediaWebview;
    /**
     * Created with the fragment, so the same instance is passed to both registerReceiver and
     * unregisterReceiver.
     */
    private HyperMediaReceiver hyperMediaReceiver = new HyperMediaReceiver();
    /**
     * Shared by all three fetch helpers; starting a new fetch interrupts whichever worker the
     * field still references.
     */
    private Thread backgroundThread;
    /**
     * Head and tail wrapped around every body loaded into the WebView; built once in onCreate,
     * where the main colour is read from the config.
     */
    private String htmlStart, htmlEnd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = (GlobalAppClass) getActivity().getApplicationContext();
        util = new Util(getContext());

        // Init HTML text
        htmlStart = "<html><head>";
        htmlStart += "<meta name=\"viewport\" id=\"extViewportMeta\" content=\"initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no, viewport-fit=contain, width=device-width\">";
        htmlStart += "<style>";
        // '#' is written as %23 because loadData sends the page as a data URL, where a raw '#'
        // would start a fragment; %23 decodes back, so a main value of FF0000 yields
        // color:#FF0000.
        htmlStart += "body{color:%23" + appConfig.colors.main + "; padding-bottom: 100px;}";
        htmlStart += "</style>";
        htmlStart += "</head><body>";
        htmlEnd = "</body></html>";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_hypermedia, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Register the broadcaster
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The flag overload exists from API 33 (TIRAMISU); RECEIVER_NOT_EXPORTED limits
            // delivery to broadcasts sent from this app. Older versions take the filter alone.
            getContext().registerReceiver(hyperMediaReceiver, new IntentFilter(("hypermediaData")), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(hyperMediaReceiver, new IntentFilter("hypermediaData"));
        }

        // Set components
        hypermediaWebview = view.findViewById(R.id.hypermedia_webview);
        hypermediaWebview.setBackgroundColor(0); // Transparent

        // Write a please wait statement
        String fullPage = htmlStart + getContext().getString(R.string.please_wait) + htmlEnd;
        // A placeholder page stays until the first broadcast delivers content.
        hypermediaWebview.loadData(fullPage, "text/html; charset=utf-8", "UTF-8");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated, so each view lifetime registers the
        // receiver once and removes it once.
        getContext().unregisterReceiver(hyperMediaReceiver);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment is shown again, the previous page is replaced by the wait message
        // rather than left on screen.
        if (!hidden) {
            // Write a please wait statement
            String fullPage = htmlStart + getContext().getString(R.string.please_wait) + htmlEnd;
            hypermediaWebview.loadData(fullPage, "text/html; charset=utf-8", "UTF-8");
        }
    }


    /**
     * Getter methods
     */
    private String getSongfacts(String artist, String song) {
        // A one-slot array carries the worker's result out of the lambda; it stays null if the
        // request or the parse fails.
        final String[] songfacts = new String[1];
        // Artist and title are URL-encoded into the query, and the reply is requested as XML.
        final String songfactsUrl = "https://radio.mediaservice.example/dx/get_song_facts.cfm?cReturnType=xml&artist=" + URLEncoder.encode(artist) + "&title=" + URLEncoder.encode(song);
        Objects.requireNonNull(appConfig);
        Log.d("CIRRUSDEBUG", "songfactsUrl = " + songfactsUrl);
        // Interrupting only signals the earlier worker, which is not joined here; the field then
        // points at the new worker.
        if (backgroundThread != null) {
            backgroundThread.interrupt();
            backgroundThread = null;
        }
        backgroundThread = new Thread(() -> {
            try {
                URL url = new URL(songfactsUrl);
                DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = dBuilder.parse(new InputSource(url.openStream()));
                doc.getDocumentElement().normalize();

                // Build the XML data
                Element element = (Element) doc.getElementsByTagName("response").item(0);
                // Takes the text of the first songFacts element under the first response element,
                // which the receiver inserts into the page as markup; a missing element throws a
                // NullPointerException that is caught, leaving the result null.
                songfacts[0] = element.getElementsByTagName("songFacts").item(0).getTextContent();

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        backgroundThread.start();

        try {
            // join blocks the caller until the worker ends, so the method returns synchronously;
            // it is called from a broadcast thread, not the UI thread. If the caller is
            // interrupted while waiting, null is returned.
            backgroundThread.join();
            return songfacts[0];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String[] getArtistInfo(String artist) {
        // Slot 0 holds the bio text and slot 1 the image URL; either stays null if its section is
        // absent or the request fails.
        final String[] returnData = new String[2];
        // One request asks for both bio and images through a comma-separated action list.
        final String artistInfoUrl = "https://api.mediaservice.example/api/api.php?action=getArtistBio,getArtistImages&artist=" + URLEncoder.encode(artist);
        Objects.requireNonNull(appConfig);
        Log.d("CIRRUSDEBUG", "artistInfoUrl = " + artistInfoUrl);
        if (backgroundThread != null) {
            backgroundThread.interrupt();
            backgroundThread = null;
        }
        backgroundThread = new Thread(() -> {
            try {
                URL url = new URL(artistInfoUrl);
                DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = dBuilder.parse(new InputSource(url.openStream()));
                doc.getDocumentElement().normalize();

                // Build the XML data
                NodeList nodelist = doc.getElementsByTagName("musicinfo");
                for (int i = 0; i < nodelist.getLength(); i++) {
                    Element element = (Element) nodelist.item(i);
                    // musicinfo elements are told apart by their type attribute; other types are
                    // ignored, and if two bio elements appear the later one wins.
                    if (element.getAttribute("type").equals("artist-bio")) {
                        returnData[0] = element.getElementsByTagName("data").item(0).getTextContent();
                    } else if (element.getAttribute("type").equals("artist-images")) {
                        NodeList images = element.getElementsByTagName("data");
                        // Keeps the image of the last data entry
                        for (int j = 0; j < images.getLength(); j++) {
                            // A data entry without an item child throws and ends the whole parse,
                            // but a bio already stored stays in slot 0.
                            returnData[1] = ((Element) images.item(j)).getElementsByTagName("item").item(0).getTextContent();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        backgroundThread.start();

        try {
            backgroundThread.join();
            // The same array is returned whether the wait completed or was interrupted, so callers
            // always get two slots to check for null.
            return returnData;
        } catch (Exception e) {
            e.printStackTrace();
            return returnData;
        }
    }

    private String getDiscography(String artist) {
        final String[] returnData = new String[1];
        final String discographyUrl = "https://api.mediaservice.example/api/api.php?action=getArtistAlbums&artist=" + URLEncoder.encode(artist);
        Objects.requireNonNull(appConfig);
        Log.d("CIRRUSDEBUG", "artistInfoUrl = " + discographyUrl);
        if (backgroundThread != null) {
            backgroundThread.interrupt();
            backgroundThread = null;
        }
        backgroundThread = new Thread(() -> {
            try {
                URL url = new URL(discographyUrl);
                DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = dBuilder.parse(new InputSource(url.openStream()));
                doc.getDocumentElement().normalize();

                // Build the XML data
                NodeList nodelist = ((Element) ((Element) doc.getElementsByTagName("musicinfo").item(0)).getElementsByTagName("data").item(0)).getElementsByTagName("item");
                // Start building the grid
                returnData[0] = "<div class=\"outer-grid\">";
                for (int i = 0; i < nodelist.getLength(); i++) {
                    Element element = (Element) nodelist.item(i);
                    String albumName = element.getElementsByTagName("name").item(0).getTextContent();
                    String albumCover = element.getElementsByTagName("cover").item(0).getTextContent();
                    // Each album becomes one inner-grid div with its name above its cover; name
                    // and cover URL are HTML-escaped, so characters such as '<' or '"' cannot
                    // break the markup.
                    returnData[0] += "<div class=\"inner-grid\" style=\"padding-bottom:20px;\">";
                    returnData[0] += "<div style=\"font-weight:bold; text-align:center;\">" + TextUtils.htmlEncode(albumName) + "</div>";
                    // An empty cover string falls back to a fixed transparent placeholder image.
                    if (albumCover.length() > 0) {
                        returnData[0] += "<img src=\"" + TextUtils.htmlEncode(albumCover) + "\" style=\"width:100%; height:auto;\" />";
                    } else {
                        returnData[0] += "<img src=\"https://radio.mediaservice.example/images/album-art-transparent.png\" style=\"width:100%; height:auto;\" />";
                    }
                    returnData[0] += "</div>";
                }

                // The outer div is closed after every album is added; with zero items the result
                // is just the empty outer div pair, which is non-empty, so the receiver shows it
                // instead of the not-available line.
                returnData[0] += "</div>";

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        backgroundThread.start();

        try {
            backgroundThread.join();
            return returnData[0];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Receivers
     */
    private class HyperMediaReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast must carry an extras bundle with action, artist and title strings;
            // title is used only for the song facts lookup.
            String action = intent.getExtras().getString("action");
            String artist = intent.getExtras().getString("artist");
            String song = intent.getExtras().getString("title");
            // Fetch off the UI thread; the page is shown on it
            new Thread(() -> {
                // Inside the lambda, this is the receiver instance, so every broadcast thread
                // locks the same object; their fetches therefore never overlap or replace
                // backgroundThread under each other.
                synchronized (this) { // one page at a time, in the order asked
                    String fullPage = null;

                    // Get the bulk of the web page body
                    if (action.equals("songfacts")) {
                        String songfacts = getSongfacts(artist, song);

                        if (songfacts != null && songfacts.length() > 0) {
                            fullPage = "<p align=\"center\"><strong>Songfacts&reg;</strong></p>" + songfacts;
                        } else {
                            fullPage = "<p align=\"center\"><strong>Songfacts&reg;</strong></p>" + "<p>Songfacts&reg; " + context.getString(R.string.not_available) + ".</p>";
                        }
                    } else if (action.equals("artist_info")) {
                        fullPage = "<p align=\"center\"><strong>" + context.getString(R.string.artist_info) + "</strong></p>";
                        String[] artistInfo = getArtistInfo(artist);
                        if (artistInfo[0] == null) {
                            // A missing bio falls back to fixed text, so the paragraph below
                            // always has content.
                            artistInfo[0] = "Artist info not available for this artist.";
                        }
                        fullPage += "<p align=\"justify\">" + artistInfo[0] + "</p>";
                        fullPage += "<div align=\"center\"><img width=\"80%\" src=\"" + artistInfo[1] + "\"></div>";
                    } else if (action.equals("discography")) {
                        String discography = getDiscography(artist);
                        if (discography != null && discography.length() > 0) {
                            fullPage = "<p align=\"center\"><strong>More Albums</strong></p>" + discography;
                        } else {
                            fullPage = "<p align=\"center\"><strong>More Albums</strong></p>" + "<p>More albums " + context.getString(R.string.not_available) + ".</p>";
                        }
                    }

                    // Load webpage into the webview, escaping what its data URL would read as an escape or a fragment start
                    String page = htmlStart + fullPage.replace("%", "%25").replace("#", "%23") + htmlEnd;
                    // loadData must run on the UI thread, so this worker posts the finished page
                    // to the WebView.
                    hypermediaWebview.post(() -> hypermediaWebview.loadData(page, "text/html; charset=utf-8", "UTF-8"));
                }
            }).start();
        }
    }
}
