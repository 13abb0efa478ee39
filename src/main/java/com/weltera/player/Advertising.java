/*
 * Requests ads from the ad server and turns the JSON reply into something the player can show or
 * play. getBanner, getPrb and getPrvPra each run getAdJson on a new worker thread kept in
 * getAdThread, then join it. Each call therefore blocks its caller until the request and parsing
 * finish, and returns whatever the worker left in a local holder. getAdJson builds the query from
 * GlobalAppClass fields and counts repeated calls of one ad type. Banner replies become a script
 * or an HTML page whose values pass through escapeHtml and escapeJsString. Preroll replies become
 * a JSON object, and the worker follows a VAST tag when an asset carries one.
 */
package com.weltera.player;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Advertising {
    /**
     * getBanner checks this value for "SEQ". In that mode it returns "resetToADN" when the server
     * answers ADN or fills nothing.
     */
    public String adMode = "";
    public String jsStringToRender;
    public int prbDisplayFor = 10;
    public String prebidRequestJsString;
    public int allowPrerollSkip = -1;
    public int bnrDisplayFor = 30;
    public String genre;
    public String geoCTCode;
    public String geoDMACode;
    public Boolean enableServerSideAra = false;
    /**
     * adBlockwithinHour and adCallWithinBlock form the adTypePos pair of the request. getAdJson
     * resets adCallWithinBlock to 1 when the ad type changes and increments it when the type
     * repeats.
     */
    public int adBlockwithinHour = 1;
    public int adCallWithinBlock = 1;
    /**
     * Last ad type passed to getAdJson. It starts empty, so the first request with a non-empty
     * type resets the call counter to 1.
     */
    public String currentAdType = "";
    public String araRejoinPriority = "SPT";
    /**
     * Worker of the current ad request. Each public getter interrupts any previous worker and
     * replaces it before starting its own.
     */
    private Thread getAdThread;

    /**
     * Returns a script that fills #adDiv with the banner, the sentinel "resetToADN", or null. The
     * worker writes into a one-element array because a lambda can only capture effectively final
     * locals. join makes that write visible to this thread before it is read.
     */
    public String getBanner(GlobalAppClass gac) {
        Log.d("CIRRUSDEBUG", "calling getBanner()");
        String[] jsToBeExecuted = new String[1];
        if (getAdThread != null) {
            getAdThread.interrupt();
            getAdThread = null;
        }
        getAdThread = new Thread(() -> {
            try {
                //Read the entire response
                String json = getAdJson(gac, "bnr");
                //Check response
                if (json != null) {
                    JSONObject adObj = new JSONObject(json);
                    // A playerAdvertisingMode in the reply matters only in SEQ mode: ADN yields
                    // "resetToADN" and any other value leaves the result null. Outside SEQ the key
                    // is ignored and the fill count decides.
                    if (adObj.has("playerAdvertisingMode") && adMode.equals("SEQ")) {
                        if (adObj.getString("playerAdvertisingMode").equals("ADN")) {
                            jsToBeExecuted[0] = "resetToADN";
                        }
                    } else if (Integer.parseInt(adObj.getString("filledAssetCount")) > 0) {
                        Log.d("CIRRUSDEBUG", "BNR found... displaying");
                        String[] assetTypes = adObj.getString("filledAssetTypes").split(",");
                        // Each BNR asset overwrites the result, so the last BNR in
                        // filledAssetTypes wins. Assets of other media types are passed over.
                        for (String assetType : assetTypes) {
                            String adType = adObj.getJSONObject("adCampaignAssets").getJSONObject(assetType).getString("mediaType");
                            if (adType.equals("BNR")) {
                                String mediaSRC = adObj.getJSONObject("adCampaignAssets").getJSONObject(assetType).getString("mediaSRC");
                                String bannerLink = adObj.getJSONObject("adCampaignAssets").getJSONObject(assetType).getString("link");
                                String bannerCode = adObj.getJSONObject("adCampaignAssets").getJSONObject(assetType).getString("bannerCode");
                                // Ready-made bannerCode takes precedence over an image, and an
                                // asset with both empty leaves the result unchanged. Image markup
                                // is HTML-escaped first and then JS-escaped as a whole, because it
                                // sits inside a single-quoted script literal. A link a'b becomes
                                // a&#39;b in the attribute.
                                if (!bannerCode.equals(""))
                                    jsToBeExecuted[0] = "$('#adDiv').html('" + escapeJsString(bannerCode) + "')";
                                else if (!mediaSRC.equals(""))
                                    jsToBeExecuted[0] = "$('#adDiv').html('" + escapeJsString("<a href='" + escapeHtml(bannerLink) + "'><img src='" + escapeHtml(mediaSRC) + "' width='100%' height='100%'></a>") + "')";
                            }
                        }
                    } else {
                        // No fill: SEQ mode asks the caller to fall back with "resetToADN", and
                        // other modes return null.
                        if (adMode.equals("SEQ"))
                            jsToBeExecuted[0] = "resetToADN";
                        else
                            jsToBeExecuted[0] = null;
                    }
                }
            } catch (JSONException e) {
                // A malformed reply keeps whatever was set before the failure, or null if nothing
                // was.
                e.printStackTrace();
            }
        });
        getAdThread.start();
        try {
            // Blocks until the worker ends. If this thread is interrupted while waiting, null is
            // returned.
            getAdThread.join();
            return jsToBeExecuted[0];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same thread pattern as getBanner, but for the "prb" type. Returns an HTML page wrapping the
     * last BNR asset's image and link, or null when the reply is missing, unfilled or has no BNR
     * asset.
     */
    public String getPrb(GlobalAppClass gac) {
        Log.d("CIRRUSDEBUG", "calling getPrb()");
        String[] htmlToBeDisplayed = new String[1];
        if (getAdThread != null) {
            getAdThread.interrupt();
            getAdThread = null;
        }
        getAdThread = new Thread(() -> {
            try {
                //Read the entire response
                String json = getAdJson(gac, "prb");
                //Check response
                if (json != null) {
                    JSONObject adObj = new JSONObject(json);
                    // Unlike getBanner, zero fill has no SEQ fallback and simply leaves the result
                    // null.
                    if (Integer.parseInt(adObj.getString("filledAssetCount")) > 0) {
                        Log.d("CIRRUSDEBUG", "PRB found... displaying");
                        String[] assetTypes = adObj.getString("filledAssetTypes").split(",");
                        for (String assetType : assetTypes) {
                            String adType = adObj.getJSONObject("adCampaignAssets").getJSONObject(assetType).getString("mediaType");
                            if (adType.equals("BNR")) {
                                String mediaSRC = adObj.getJSONObject("adCampaignAssets").getJSONObject(assetType).getString("mediaSRC");
                                String bannerLink = adObj.getJSONObject("adCampaignAssets").getJSONObject(assetType).getString("link");
                                // The viewport meta pins the scale at 1 and the width to the
                                // device. The zero body margin lets the 100% image fill the view.
                                htmlToBeDisplayed[0] = "<html><head><meta name=\"viewport\" id=\"extViewportMeta\" content=\"initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no, viewport-fit=contain, width=device-width\"></head><body style='margin:0;padding:0;'><a href='" + escapeHtml(bannerLink) + "'><img src='" + escapeHtml(mediaSRC) + "' width='100%' height='100%'></a></body></html>";
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        getAdThread.start();
        try {
            getAdThread.join();
            return htmlToBeDisplayed[0];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Requests both preroll types in one call and returns a JSON object with up to four keys:
     * vastResult, praCresult, praResult and prvResult. A later asset of the same kind replaces an
     * earlier one. The object is returned even when empty, and null comes back only if the wait is
     * interrupted. Any exception in the worker, network and XML failures included, stops
     * processing but keeps the keys already set.
     */
    public JSONObject getPrvPra(GlobalAppClass gac) {
        Log.d("CIRRUSDEBUG", "calling getPrvPra()");
        JSONObject result = new JSONObject();
        if (getAdThread != null) {
            getAdThread.interrupt();
            getAdThread = null;
        }
        getAdThread = new Thread(() -> {
            try {
                //Read the entire response
                String json = getAdJson(gac, "prv,pra");
                //Check response
                if (json != null) {
                    JSONObject adObj = new JSONObject(json);
                    if (Integer.parseInt(adObj.getString("filledAssetCount")) > 0) {
                        String[] assetTypes = adObj.getString("filledAssetTypes").split(",");
                        for (String assetType : assetTypes) {
                            // An asset with a non-empty mediaCode is treated as a VAST tag URL,
                            // and this takes precedence over its mediaType.
                            if (!adObj.getJSONObject("adCampaignAssets").getJSONObject(assetType).getString("mediaCode").equals("")) {
                                JSONObject resultObj = new JSONObject();
                                URL vast_tag_url = new URL(adObj.getJSONObject("adCampaignAssets").getJSONObject(assetType).getString("mediaCode"));
                                Log.d("CIRRUSDEBUG", "Parsing VAST tag:" + vast_tag_url);
                                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                                try {
                                    // Rejecting DOCTYPE declarations blocks external entities in
                                    // the fetched XML. A parser that lacks the feature throws here
                                    // and then parses with its defaults.
                                    docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                                } catch (ParserConfigurationException ignored) {
                                    // Parser does not support this feature
                                }
                                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                                // openStream fetches the tag synchronously on this worker. A
                                // network or parse failure jumps to the outer catch.
                                Document doc = docBuilder.parse(new InputSource(vast_tag_url.openStream()));
                                doc.getDocumentElement().normalize();
                                // Without an Ad element the tag carries only an Error: its text is
                                // logged and no vastResult is stored. Only the first Impression
                                // URL is kept.
                                if (doc.getElementsByTagName("Ad").item(0) != null) {
                                    //VAST tag holds an ad (an Error in it only tracks errors). Fetch its variables.
                                    resultObj.put("impressionUrlString", doc.getElementsByTagName("Impression").item(0).getTextContent());
                                    // trackingEvents is shared by all creatives. Events of several
                                    // linear creatives therefore pile up in one array, while the
                                    // duration and creative URL reflect the last creative.
                                    JSONArray trackingEvents = new JSONArray();
                                    NodeList nodeList = doc.getElementsByTagName("Creative");
                                    for (int i = 0; i < nodeList.getLength(); i++) {
                                        Element el = (Element) nodeList.item(i);
                                        //Companion creatives have no Duration or MediaFiles: skip them
                                        if (getNodeValue("Duration", el).equals("")) continue;
                                        // Duration is HH:MM:SS with optional fractional seconds,
                                        // which are dropped: "00:01:30.5" gives 0*3600 + 1*60 + 30
                                        // = 90.
                                        String[] durationHHMMSS = getNodeValue("Duration", el).split(":");
                                        int durationInSecs = Integer.parseInt(durationHHMMSS[0]) * 3600 + Integer.parseInt(durationHHMMSS[1]) * 60 + (int) Double.parseDouble(durationHHMMSS[2]);
                                        resultObj.put("creativeDurationSecs", durationInSecs);
                                        // Tracking is searched among all descendants of this
                                        // creative. Only the five progress events below are kept,
                                        // and others such as pause are skipped.
                                        NodeList creative_tracking_nl = el.getElementsByTagName("Tracking");
                                        for (int j = 0; j < creative_tracking_nl.getLength(); j++) {
                                            Element tracking_el = (Element) creative_tracking_nl.item(j);
                                            String event_name = tracking_el.getAttribute("event");
                                            URL tracking_url = new URL(tracking_el.getTextContent());
                                            if (event_name.equals("start")) {
                                                JSONObject event = new JSONObject();
                                                event.put("seconds", 0);
                                                event.put("trackingUrl", tracking_url);
                                                trackingEvents.put(event);
                                            } else if (event_name.equals("firstQuartile")) {
                                                JSONObject event = new JSONObject();
                                                // Quartile offsets round to the nearest second. For
                                                // 90 s, firstQuartile is 22.5 rounded to 23,
                                                // midpoint is 45, and thirdQuartile is 67.5 rounded
                                                // to 68.
                                                event.put("seconds", Math.round(durationInSecs * .25f));
                                                event.put("trackingUrl", tracking_url);
                                                trackingEvents.put(event);
                                            } else if (event_name.equals("midpoint")) {
                                                JSONObject event = new JSONObject();
                                                event.put("seconds", Math.round(durationInSecs * .5f));
                                                event.put("trackingUrl", tracking_url);
                                                trackingEvents.put(event);
                                            } else if (event_name.equals("thirdQuartile")) {
                                                JSONObject event = new JSONObject();
                                                event.put("seconds", Math.round(durationInSecs * .75f));
                                                event.put("trackingUrl", tracking_url);
                                                trackingEvents.put(event);
                                            } else if (event_name.equals("complete")) {
                                                JSONObject event = new JSONObject();
                                                event.put("seconds", durationInSecs);
                                                event.put("trackingUrl", tracking_url);
                                                trackingEvents.put(event);
                                            }
                                        }
                                        resultObj.put("trackingEvents", trackingEvents);
                                        // Takes the first MediaFile of the first MediaFiles block;
                                        // other renditions are not considered.
                                        resultObj.put("creativeUrlString", ((Element) el.getElementsByTagName("MediaFiles").item(0)).getElementsByTagName("MediaFile").item(0).getTextContent());
                                    }
                                    result.put("vastResult", resultObj);
                                } else {
                                    Log.d("CIRRUSDEBUG", "Error parsing VAST tag: " + doc.getElementsByTagName("Error").item(0).getTextContent());
                                }
                            } else if (adObj.getJSONObject("adCampaignAssets").getJSONObject(assetType).getString("mediaType").equals("BNR")) {
                                Log.d("CIRRUSDEBUG", "PRA companion banner found... displaying");
                                String mediaSRC = adObj.getJSONObject("adCampaignAssets").getJSONObject(assetType).getString("mediaSRC");
                                String bannerLink = adObj.getJSONObject("adCampaignAssets").getJSONObject(assetType).getString("link");
                                String htmlToBeDisplayed = "<html><head><meta name=\"viewport\" id=\"extViewportMeta\" content=\"initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no, viewport-fit=contain, width=device-width\"></head><body style='margin:0;padding:0;'><a href='" + escapeHtml(bannerLink) + "'><img src='" + escapeHtml(mediaSRC) + "' width='100%' height='100%'></a></body></html>";
                                JSONObject resultObj = new JSONObject();
                                resultObj.put("htmlString", htmlToBeDisplayed);
                                result.put("praCresult", resultObj);
                            } else if (adObj.getJSONObject("adCampaignAssets").getJSONObject(assetType).getString("mediaType").equals("AUD")) {
                                Log.d("CIRRUSDEBUG", "PRA found... playing");
                                JSONObject resultObj = new JSONObject();
                                resultObj.put("audioUrlString", adObj.getJSONObject("adCampaignAssets").getJSONObject(assetType).getString("mediaSRC"));
                                result.put("praResult", resultObj);
                            } else if (adObj.getJSONObject("adCampaignAssets").getJSONObject(assetType).getString("mediaType").equals("VID")) {
                                Log.d("CIRRUSDEBUG", "PRV found... playing");
                                JSONObject resultObj = new JSONObject();
                                resultObj.put("videoUrlString", adObj.getJSONObject("adCampaignAssets").getJSONObject(assetType).getString("mediaSRC"));
                                result.put("prvResult", resultObj);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        getAdThread.start();
        try {
            getAdThread.join();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Finds the first tag element anywhere under element and returns the value of its first
     * TEXT_NODE child. Children of other node types, such as CDATA sections, are passed over.
     * Returns "" when the tag or such text is absent, and getPrvPra relies on that to skip
     * creatives without a Duration.
     */
    private String getNodeValue(String tag, Element element) {
        Node node = element.getElementsByTagName(tag).item(0);
        if (node != null) {
            if (node.hasChildNodes()) {
                Node child = node.getFirstChild();
                while (child != null) {
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        return child.getNodeValue();
                    }
                    child = child.getNextSibling();
                }
            }
        }
        return "";
    }

    /**
     * Escapes the five characters that can break out of HTML text or a quoted attribute, so values
     * stay inside the single-quoted href and src. "a'b&c" becomes "a&#39;b&amp;c". When both
     * escapes apply, escapeJsString runs afterwards on the finished markup.
     */
    private static String escapeHtml(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Escapes a value for a quoted script string literal: backslash, both quotes, CR, LF, and the
     * Unicode line and paragraph separators, which end a line in script source. For example, it's
     * becomes it\'s.
     */
    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Sends a GET to gac.urls.adRequest and returns the whole body with each line ending in "\n",
     * or null on any failure. Text values are form-encoded with the platform default charset of
     * one-argument URLEncoder.encode. ctype and the device fields are appended unchanged.
     */
    public String getAdJson(GlobalAppClass gac, String adType) {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        // Consecutive requests of one type count up, and a change of type starts again at 1. Calls
        // of "bnr", "bnr", "prb" give counts 1, 2, 1.
        if (!adType.equals(currentAdType)) {
            currentAdType = adType;
            adCallWithinBlock = 1;
        } else {
            adCallWithinBlock++;
        }
        // adTypePos sends the block and call numbers held by gac.ads joined as "block|call", for
        // example 1|2.
        String adRequestUrl = gac.urls.adRequest +
                "?stationCallSign=" + URLEncoder.encode(gac.callSign) +
                "&playerAdvertisingMode=" + URLEncoder.encode(gac.ads.adMode) +
                "&ctype=" + adType +
                "&adTypePos=" + gac.ads.adBlockwithinHour + "|" + gac.ads.adCallWithinBlock +
                "&externalProvider=" +
                "&geoCTCode=" + URLEncoder.encode(gac.ads.geoCTCode) +
                "&geoDMACode=" + URLEncoder.encode(gac.ads.geoDMACode) +
                "&sGenre=" + URLEncoder.encode(gac.ads.genre) +
                "&deviceType=" + gac.deviceType +
                "&deviceOrientation=" + gac.deviceOrientation +
                "&appVer=10" +
                "&playSessionID=" + URLEncoder.encode(gac.playSessionId);
        // Banner requests add fixed asset-type, geo-level and venue parameters. In SEQ mode they
        // also ask for the ad mode from SEQ only.
        if (adType.equals("bnr")) {
            adRequestUrl += "&requestAssetType=M2&cGeoLocationLevel=1&dspvenue=mobile";
            if (gac.ads.adMode.equals("SEQ"))
                adRequestUrl += "&getAdModeFromSEQonly=true";
        }
        Log.d("CIRRUSDEBUG", "Ad request URL = " + adRequestUrl);
        try {
            URL url = new URL(adRequestUrl);
            //Open the connection
            urlConnection = (HttpURLConnection) url.openConnection();
            // An error status of 400 or above makes getInputStream throw, which ends in the catch
            // and a null return.
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            //Set a buffered reader to read the data
            reader = new BufferedReader(new InputStreamReader(inputStream));
            //Using the StringBuffer class to read the text from result
            StringBuffer buffer = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line + "\n");
            }
            //Now convert the StringBuffer to a string for a return value
            return buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Cleanup runs on both the success and failure paths. The connection is disconnected
            // before the reader is closed, and close failures are only logged.
            if (urlConnection != null) {
                //Just in case close the connection
                urlConnection.disconnect();
            }
            if (reader != null) {
                //Just in case close the reader
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
