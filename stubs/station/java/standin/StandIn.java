// Stand-in for the station platform the app talks to: an HTTP server on 127.0.0.1 answering from the data in standin/
// (stations.xml, artists.xml, feeds.xml), the clock and its own state, and the route that sends every http/https address to it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves the app's platform calls from one loopback HttpServer that start sets up once: it loads
 * the three data documents, then installs a URL handler factory that percent-escapes each path and
 * reopens it on the local port, keeping the original host in a header. Each request is logged and
 * its query decoded, then either streamed as a generated tone (wav, mp4) or dispatched by file
 * name, under the class lock, to builders of XML, JSON, RSS, VAST, HTML or PNG answers. Sessions,
 * alerts and poll answers sit in static maps; counters, the request log and uploads in system
 * properties.
 */
public class StandIn {
    private static final String XML = "text/xml; charset=utf-8", ADS = "https://ads.streamhost.example/";
    private static final String[] EVENTS = {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete"};
    private static Element stations, defaults, artists, feeds;
    private static final Map<String, String> sessions = new ConcurrentHashMap<>(); // playSessionID -> callSign
    private static final Map<String, List<String[]>> alerts = new ConcurrentHashMap<>(); // callSign|device -> {id, title, artist, entered ms}
    private static final Map<String, String> answers = new ConcurrentHashMap<>(); // pollId|device -> ",answerIds,"
    private static final AtomicInteger ids = new AtomicInteger(100);

    // Starts the server and installs the route, once per JVM (the port sits in the system property standin.port).
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty("standin.port") != null) return;
            try {
                stations = load("stations.xml");
                defaults = child(stations, "defaults");
                artists = load("artists.xml");
                feeds = load("feeds.xml");
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/", StandIn::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "standin");
                    t.setDaemon(true);
                    return t;
                }));
                Thread starter = new Thread(server::start); // the dispatcher thread inherits daemon from its starter
                starter.setDaemon(true);
                starter.start();
                starter.join();
                int port = server.getAddress().getPort();
                URL base = new URL("http://127.0.0.1/"); // keeps the JDK's own http handler
                URLStreamHandler route = new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        StringBuilder file = new StringBuilder(); // escapes what the app leaves raw (e.g. adTypePos=1|1), which the server's URI parse refuses
                        for (byte b : u.getFile().getBytes(UTF_8)) file.append(b < 0x21 || b > 0x7e || "|\"<>{}[]\\^`".indexOf(b) >= 0 ? String.format("%%%02X", b & 0xff) : String.valueOf((char) b));
                        URLConnection c = new URL(base, "http://127.0.0.1:" + port + file).openConnection();
                        c.setRequestProperty("X-Original-Host", u.getHost());
                        return c;
                    }

                    @Override
                    protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                        return openConnection(u);
                    }
                };
                URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") || protocol.equals("https") ? route : null);
                System.setProperty("standin.port", String.valueOf(port));
            } catch (Exception e) {
                throw new IllegalStateException("station stand-in did not start", e);
            }
        }
    }

    public static int port() {
        return Integer.parseInt(System.getProperty("standin.port", "0"));
    }

    // Every request received, as "METHOD path?query" (raw query).
    public static List<String> requests() {
        return shared("requests", CopyOnWriteArrayList::new);
    }

    // Every shout-out upload: its multipart fields (text as UTF-8, files as ISO-8859-1 strings of their bytes).
    public static List<Map<String, String>> uploads() {
        return shared("uploads", CopyOnWriteArrayList::new);
    }

    // Counters: config:CALL, login:CALL:ok|refused, demographics:CALL, songRequest:CALL, rate:CALL:up|down, rate:CALL:TITLE:up|down,
    // alert:CALL:create|delete, poll:ID:answerId, ad:CALL:ctype, track:adId:event, shoutout:CALL.
    public static int count(String key) {
        return counts().getOrDefault(key, 0);
    }

    // State read by tests lives in system properties, so every class loader's copy of this class sees the same.
    @SuppressWarnings("unchecked")
    private static <T> T shared(String name, Supplier<T> make) {
        return (T) System.getProperties().computeIfAbsent("standin." + name, k -> make.get());
    }

    private static Map<String, Integer> counts() {
        return shared("counts", ConcurrentHashMap::new);
    }

    private static int bump(String key) {
        return counts().merge(key, 1, Integer::sum);
    }

    private static void handle(HttpExchange x) throws IOException {
        URI u = x.getRequestURI();
        String path = u.getRawPath(), q = u.getRawQuery();
        requests().add(x.getRequestMethod() + " " + path + (q == null ? "" : "?" + q));
        try {
            Map<String, String> p = new HashMap<>();
            if (q != null) for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            String name = path.substring(path.lastIndexOf('/') + 1), ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            if (ext.equals("wav") || ext.equals("mp4")) { // mp4: no video encoder in the JDK, the same tone serves
                try {
                    wav(x, Math.max(1, Math.min(3600, Integer.parseInt(p.getOrDefault("d", "3")))), 220 + Math.floorMod(path.hashCode(), 600));
                } catch (IOException gone) {
                    x.close(); // the player stopped reading
                }
                return;
            }
            synchronized (StandIn.class) { // the data's DOM is not safe for concurrent reads
                route(x, path, name, ext, p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        }
    }

    private static void route(HttpExchange x, String path, String name, String ext, Map<String, String> p) throws Exception {
        Element s = st(p.getOrDefault("stationCallSign", p.get("stationcallsign")));
        String call = s == null ? "" : s.getAttribute("callSign"), device = p.get("deviceId");
        switch (name) {
            case "config_app.cfm":
                config(x, s, p.get("authtoken"));
                return;
            case "status.cfm":
                if (s == null) break;
                xml(x, "<playlist><programType>PGM</programType>" + song(s, 0) + "</playlist>");
                return;
            case "playlist.cfm": {
                if (s == null) break;
                StringBuilder b = new StringBuilder("<playlist>");
                for (int k = 0; k < 10 && !kids(child(s, "songs"), "song").isEmpty(); k++) b.append("<song>").append(song(s, k)).append("</song>");
                xml(x, b.append("</playlist>"));
                return;
            }
            case "blackout.cfm": {
                if (s == null) break;
                Element b = child(s, "blackout");
                xml(x, "<blackout>" + tag("blackoutActive", String.valueOf(b != null)) + tag("blackoutNextCheck", b == null ? "300" : b.getAttribute("nextCheck"))
                        + tag("blackoutType", b == null ? "" : b.getAttribute("type")) + tag("blackoutMessage", b == null ? "" : b.getAttribute("message")) + "</blackout>");
                return;
            }
            case "geo_check.cfm": {
                if (s == null) break;
                Element g = child(s, "geo");
                boolean in = g == null;
                try {
                    in |= km(Double.parseDouble(p.get("geoLat")), Double.parseDouble(p.get("geoLon")), Double.parseDouble(g.getAttribute("lat")), Double.parseDouble(g.getAttribute("lon"))) <= Double.parseDouble(g.getAttribute("km"));
                } catch (RuntimeException e) {
                    // no usable location: outside the area
                }
                xml(x, "<geo>" + tag("enableStream", String.valueOf(in)) + "</geo>");
                return;
            }
            case "auto_config.cfm":
                if (s == null) break;
                auto(x, s);
                return;
            case "web_service_interchange.cfm":
                if ("loginForm".equals(p.get("requestType"))) {
                    String sid = p.get("playSessionID");
                    boolean ok = false;
                    for (Element user : kids(child(s, "users"), "user")) ok |= call.equals(sessions.get(sid)) && user.getAttribute("name").equals(p.get("loginFormUserName")) && user.getAttribute("password").equals(p.get("loginFormPassword"));
                    bump("login:" + call + (ok ? ":ok" : ":refused"));
                    xml(x, "<response>" + tag("message", ok ? sid : "Wrong user name or password.") + "</response>");
                } else if ("demographicsForm".equals(p.get("requestType")) && s != null) {
                    bump("demographics:" + call);
                    xml(x, "<response>" + tag("message", "Thank you, " + p.get("demographicsFormName") + "! " + conf(s, "stationSlogan") + " got your details.") + "</response>");
                } else break;
                return;
            case "song_request.cfm":
                if (s == null) break;
                xml(x, "<response>" + tag("message", "Thanks " + p.get("songRequestName") + ", \"" + p.get("songRequestTitle") + "\" is request #" + bump("songRequest:" + call) + " at " + call + ".") + "</response>");
                return;
            case "media_rate.cfm": {
                String vote = p.get("mediaRateVote"), title = p.get("mediaRateTitle");
                boolean ok = s != null && title != null && ("up".equals(vote) || "down".equals(vote));
                if (ok) bump("rate:" + call + ":" + vote);
                xml(x, "<response>" + tag("error", String.valueOf(!ok)) + tag("message", ok ? "\"" + title + "\" now has " + bump("rate:" + call + ":" + title + ":" + vote) + " " + vote + " vote(s)." : "Vote not counted.") + "</response>");
                return;
            }
            case "song_alerts.cfm":
                if (s == null || device == null) break;
                alerts(x, s, device, p);
                return;
            case "listener_polling.cfm":
                if (s == null) break;
                polls(x, s, device, p);
                return;
            case "ad_campaign.cfm":
                if (s == null) break;
                ads(x, s, p);
                return;
            case "track.cfm":
                bump("track:" + p.get("ad") + ":" + p.get("event"));
                send(x, 200, "image/png", png(1, 0));
                return;
            case "api.php":
                music(x, p.getOrDefault("action", ""), artist(p.get("artist")));
                return;
            case "get_song_facts.cfm": {
                String facts = "";
                for (Element f : kids(artist(p.get("artist")), "fact")) if (f.getAttribute("title").equalsIgnoreCase(p.get("title"))) facts = f.getTextContent();
                xml(x, "<response>" + tag("songFacts", facts) + "</response>");
                return;
            }
            case "shoutout_upload.cfm": {
                Map<String, String> m = multipart(x);
                s = st(m.get("stationCallSign"));
                String file = m.getOrDefault("shoutoutFile", "");
                if (s != null && !file.isEmpty()) {
                    uploads().add(m);
                    bump("shoutout:" + m.get("stationCallSign"));
                }
                xml(x, "<response>" + tag("message", s == null ? "Unknown station." : file.isEmpty() ? "No recording received." : "Thanks" + (String.valueOf(m.get("shoutoutName")).matches("null|") ? "" : " " + m.get("shoutoutName")) + "! Your " + file.length() + "-byte shout-out is with " + conf(s, "stationSlogan") + ".") + "</response>");
                return;
            }
            default:
                if (path.startsWith("/vast/")) {
                    vast(x, name.replace(".xml", ""));
                } else if (path.startsWith("/rss/")) {
                    if (!rss(x, name.replace(".xml", ""))) break;
                } else if (ext.matches("png|jpe?g|gif")) {
                    send(x, 200, "image/png", png(32, (path.hashCode() & 0x7f7f7f) + 0x303030));
                } else if (ext.matches("html?") || name.isEmpty()) {
                    String where = esc(x.getRequestHeaders().getFirst("X-Original-Host") + path);
                    send(x, 200, "text/html; charset=utf-8", ("<!doctype html><html><head><title>" + where + "</title></head><body><div id=\"adDiv\"></div><p>" + where + "</p></body></html>").getBytes(UTF_8));
                } else break;
                return;
        }
        send(x, 404, "text/plain", new byte[0]);
    }

    private static void config(HttpExchange x, Element s, String token) throws IOException {
        if (s == null || !s.getAttribute("authToken").equals(token)) {
            send(x, 403, XML, "<config_app><error>Unknown station or wrong authtoken</error></config_app>".getBytes(UTF_8));
            return;
        }
        String call = s.getAttribute("callSign"), sid = UUID.randomUUID().toString();
        sessions.put(sid, call);
        bump("config:" + call);
        StringBuilder b = new StringBuilder("<config_app><station>").append(tag("callSign", call)).append(tag("authToken", s.getAttribute("authToken")))
                .append(tag("playSessionID", sid)).append(tag("localServerTSUTC", ts(now())));
        for (Element d : kids(defaults, null)) {
            Element o = child(child(s, "config"), d.getTagName());
            copy(b, o != null ? o : d, call);
        }
        b.append("<stationGroup>").append(tag("dspTitle", s.getAttribute("groupTitle")));
        for (String g : s.getAttribute("group").split(" ")) {
            Element m = st(g);
            if (m == null) continue;
            b.append("<stGstation>").append(tag("callSign", g)).append(tag("authToken", m.getAttribute("authToken"))).append(tag("stationSloganAlt", m.getAttribute("sloganAlt")))
                    .append(tag("stationSlogan", conf(m, "stationSlogan"))).append(tag("brandText", m.getAttribute("brandText"))).append(tag("brandImage", m.getAttribute("brandImage")))
                    .append(tag("stationLogo", conf(m, "logoUrl"))).append(tag("nowPlayingSRC", child(defaults, "statusUrl").getTextContent().replace("{callSign}", g))).append("</stGstation>");
        }
        xml(x, b.append("</stationGroup></station></config_app>"));
    }

    // {index, start in s} of the song played `back` songs before the one playing now: the songs loop by duration from the epoch.
    private static long[] play(List<Element> songs, int back) {
        long t = now() / 1000, cycle = 0, start;
        for (Element e : songs) cycle += dur(e);
        int i = 0;
        for (start = t - t % cycle; start + dur(songs.get(i)) <= t; start += dur(songs.get(i++))) ;
        for (int k = 0; k < back; k++) start -= dur(songs.get(i = (i + songs.size() - 1) % songs.size()));
        return new long[]{i, start};
    }

    private static String song(Element s, int back) {
        List<Element> songs = kids(child(s, "songs"), "song");
        if (songs.isEmpty()) return tag("title", "") + tag("artist", "") + tag("album", "") + tag("cover", "") + tag("programStartTS", ts(now())) + tag("duration", "0");
        long[] p = play(songs, back);
        Element e = songs.get((int) p[0]);
        return tag("title", e.getAttribute("title")) + tag("artist", e.getAttribute("artist")) + tag("album", e.getAttribute("album")) + tag("cover", cover(e.getAttribute("album")))
                + tag("programStartTS", ts(p[1] * 1000)) + tag("duration", e.getAttribute("duration"));
    }

    private static long dur(Element song) {
        return Long.parseLong(song.getAttribute("duration"));
    }

    private static String cover(String album) {
        return album.isEmpty() ? "" : "https://radio.streamhost.example/covers/" + URLEncoder.encode(album, UTF_8) + ".png";
    }

    private static void auto(HttpExchange x, Element s) throws IOException {
        StringBuilder b = new StringBuilder("<stations>");
        String group = s.getAttribute("group").trim();
        for (String c : (group.isEmpty() ? s.getAttribute("callSign") : group).split(" ")) {
            Element m = st(c);
            b.append("<station>").append(tag("stationcallsign", c)).append(tag("stationtitle", conf(m, "stationSlogan"))).append(tag("stationimage", conf(m, "logoUrl")))
                    .append(tag("dftalbumart", conf(m, "dftAlbumArt"))).append(tag("stationstatusurl", conf(m, "statusUrl"))).append(tag("pOnDemandRssSrc", conf(m, "pOnDemandRssSrc")))
                    .append("<stationstreams><stream>").append(tag("streamtitle", conf(m, "liveStreamMenuTitle"))).append(tag("streamimage", conf(m, "logoUrl")))
                    .append(tag("streamduration", "0")).append(tag("streamurl", conf(m, "streamUrl"))).append("</stream></stationstreams></station>");
        }
        xml(x, b.append("</stations>"));
    }

    private static void alerts(HttpExchange x, Element s, String device, Map<String, String> p) throws IOException {
        String call = s.getAttribute("callSign"), action = p.getOrDefault("saAction", ""), title = p.get("title"), artist = p.get("artist");
        List<String[]> l = alerts.computeIfAbsent(call + "|" + device, k -> new CopyOnWriteArrayList<>());
        if (action.equals("create") && title != null && artist != null) {
            boolean known = false;
            for (String[] a : l) known |= a[1].equals(title) && a[2].equals(artist);
            if (!known) {
                l.add(new String[]{String.valueOf(ids.incrementAndGet()), title, artist, String.valueOf(now())});
                bump("alert:" + call + ":create");
            }
        } else if (action.equals("delete")) {
            if (l.removeIf(a -> a[0].equals(p.get("alertId")))) bump("alert:" + call + ":delete");
        } else if (!action.equals("list")) {
            send(x, 400, "application/json", "[]".getBytes(UTF_8));
            return;
        }
        List<Element> songs = kids(child(s, "songs"), "song");
        StringBuilder b = new StringBuilder("[");
        for (String[] a : l) {
            String album = "";
            for (Element e : songs) if (e.getAttribute("title").equals(a[1]) && e.getAttribute("artist").equals(a[2])) album = e.getAttribute("album");
            b.append(b.length() > 1 ? "," : "").append("{\"id\":").append(a[0]).append(",\"alertCount\":").append(airings(songs, a[1], a[2], Long.parseLong(a[3])))
                    .append(",\"title\":").append(js(a[1])).append(",\"artist\":").append(js(a[2])).append(",\"album\":").append(js(album))
                    .append(",\"cover\":").append(js(cover(album))).append(",\"dateEntered\":").append(js(ts(Long.parseLong(a[3])))).append('}');
        }
        send(x, 200, "application/json", b.append(']').toString().getBytes(UTF_8));
    }

    // How often the song has aired since the alert was entered (the airing under way counts).
    private static int airings(List<Element> songs, String title, String artist, long entered) {
        int n = 0;
        if (songs.isEmpty()) return n;
        long[] p = play(songs, 0);
        int i = (int) p[0];
        for (long start = p[1]; (start + dur(songs.get(i))) * 1000 > entered; start -= dur(songs.get(i = (i + songs.size() - 1) % songs.size())))
            if (songs.get(i).getAttribute("title").equals(title) && songs.get(i).getAttribute("artist").equals(artist)) n++;
        return n;
    }

    private static void polls(HttpExchange x, Element s, String device, Map<String, String> p) throws IOException {
        Element poll = null;
        for (Element e : kids(child(s, "polls"), "poll")) if (e.getAttribute("id").equals(p.get("pollId"))) poll = e;
        if ("listenerPollRespond".equals(p.get("requestType"))) {
            String key = p.get("pollId") + "|" + device, picked = p.getOrDefault("pollAnswers", "");
            int code = poll == null ? 3 : answers.containsKey(key) ? 2 : picked.split(",").length > Integer.parseInt(poll.getAttribute("maxAnswers")) ? 1 : 0;
            if (code == 0) {
                answers.put(key, "," + picked + ",");
                for (String a : picked.split(",")) bump("poll:" + p.get("pollId") + ":" + a);
            }
            String[] msg = {"Thanks for voting!", "Please pick at most " + (poll == null ? "" : poll.getAttribute("maxAnswers")) + " answer(s).", "You have already answered this poll.", "This poll is closed or does not exist."};
            xml(x, "<response>" + tag("messagecode", String.valueOf(code)) + tag("message", msg[code]) + "</response>");
            return;
        }
        StringBuilder b = new StringBuilder("<polls>");
        for (Element e : kids(child(s, "polls"), "poll")) {
            String mine = answers.getOrDefault(e.getAttribute("id") + "|" + device, "");
            b.append("<poll id=\"").append(e.getAttribute("id")).append("\">").append(tag("menuText", e.getAttribute("menuText"))).append(tag("content", text(e, "content")))
                    .append(tag("maxAnswers", e.getAttribute("maxAnswers")));
            for (Element a : kids(e, "answer")) b.append("<answer id=\"").append(a.getAttribute("id")).append("\" answered=\"").append(mine.contains("," + a.getAttribute("id") + ",")).append("\">").append(esc(a.getTextContent())).append("</answer>");
            b.append("</poll>");
        }
        xml(x, b.append("</polls>"));
    }

    // Ad campaign answer: banners in sequence (SEQ past the end of the sequence hands over to ADN), prerolls by device type.
    private static void ads(HttpExchange x, Element s, Map<String, String> p) throws IOException {
        String ctype = p.getOrDefault("ctype", ""), mode = null;
        bump("ad:" + s.getAttribute("callSign") + ":" + ctype);
        List<Element> fit = new ArrayList<>(), banners = new ArrayList<>();
        for (Element a : kids(child(s, "ads"), null)) {
            if (!a.getAttribute("device").isEmpty() && !a.getAttribute("device").equals(p.get("deviceType"))) continue;
            if (a.getTagName().equals("bnr")) banners.add(a);
            else if (ctype.contains(a.getTagName())) fit.add(a);
        }
        if (ctype.equals("bnr")) {
            String pos = p.getOrDefault("adTypePos", "1|1");
            int n = Integer.parseInt(pos.substring(pos.indexOf('|') + 1));
            if ("true".equals(p.get("getAdModeFromSEQonly")) && n > banners.size()) mode = "ADN";
            else if (!banners.isEmpty()) fit.add(banners.get((n - 1) % banners.size()));
        }
        StringBuilder types = new StringBuilder(), assets = new StringBuilder();
        for (Element a : fit) {
            String t = a.getTagName(), vast = a.getAttribute("vast");
            asset(types, assets, t, t.equals("prv") ? "VID" : t.equals("pra") ? "AUD" : "BNR", a.getAttribute("src"), a.getAttribute("link"), a.getAttribute("code"), vast.isEmpty() ? "" : ADS + "vast/" + vast + ".xml");
            if (!a.getAttribute("companion").isEmpty()) asset(types, assets, t + "c", "BNR", a.getAttribute("companion"), a.getAttribute("link"), "", "");
        }
        String json = "{\"filledAssetCount\":\"" + (types.length() == 0 ? 0 : types.toString().split(",").length) + "\",\"filledAssetTypes\":" + js(types.toString())
                + ",\"adCampaignAssets\":{" + assets + "}" + (mode == null ? "" : ",\"playerAdvertisingMode\":\"" + mode + "\"") + "}";
        send(x, 200, "application/json", json.getBytes(UTF_8));
    }

    private static void asset(StringBuilder types, StringBuilder assets, String type, String media, String src, String link, String code, String vast) {
        types.append(types.length() > 0 ? "," : "").append(type);
        assets.append(assets.length() > 0 ? "," : "").append(js(type)).append(":{\"mediaType\":").append(js(media)).append(",\"mediaSRC\":").append(js(src))
                .append(",\"link\":").append(js(link)).append(",\"bannerCode\":").append(js(code)).append(",\"mediaCode\":").append(js(vast)).append('}');
    }

    private static void vast(HttpExchange x, String id) throws IOException {
        Element ad = null;
        for (Element s : kids(stations, "station")) for (Element a : kids(child(s, "ads"), null)) if (a.getAttribute("vast").equals(id) && !id.isEmpty()) ad = a;
        if (ad == null) {
            xml(x, "<VAST version=\"3.0\">" + tag("Error", "No ad " + id) + "</VAST>");
            return;
        }
        int d = Integer.parseInt(ad.getAttribute("duration"));
        String track = ADS + "track.cfm?ad=" + id + "&event=";
        StringBuilder b = new StringBuilder("<VAST version=\"3.0\"><Ad id=\"" + esc(id) + "\"><InLine>" + tag("AdSystem", "Station stand-in") + tag("AdTitle", ad.getAttribute("title"))
                + tag("Error", track + "error") + tag("Impression", track + "impression") + "<Creatives><Creative><Linear>" + tag("Duration", String.format("%02d:%02d:%02d.000", d / 3600, d / 60 % 60, d % 60)) + "<TrackingEvents>");
        for (String ev : EVENTS) b.append("<Tracking event=\"").append(ev).append("\">").append(esc(track + ev)).append("</Tracking>");
        xml(x, b.append("</TrackingEvents><MediaFiles><MediaFile delivery=\"progressive\" type=\"audio/wav\">").append(esc(ADS + "media/" + id + ".wav?d=" + d))
                .append("</MediaFile></MediaFiles></Linear></Creative><Creative><CompanionAds><Companion width=\"300\" height=\"250\"><StaticResource creativeType=\"image/png\">")
                .append(esc(ADS + "banners/" + id + ".png")).append("</StaticResource></Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>"));
    }

    private static boolean rss(HttpExchange x, String id) throws IOException {
        Element f = null;
        for (Element e : kids(feeds, "feed")) if (e.getAttribute("id").equals(id)) f = e;
        if (f == null) return false;
        SimpleDateFormat rfc = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder b = new StringBuilder("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>").append(tag("title", f.getAttribute("title")))
                .append(tag("link", f.getAttribute("link"))).append(tag("description", f.getAttribute("title")));
        if (!f.getAttribute("image").isEmpty()) b.append("<image>").append(tag("url", f.getAttribute("image"))).append(tag("title", f.getAttribute("title"))).append("</image>");
        for (Element i : kids(f, "item")) {
            int d = i.getAttribute("duration").isEmpty() ? 0 : Integer.parseInt(i.getAttribute("duration"));
            b.append("<item>").append(tag("title", i.getAttribute("title"))).append(tag("link", i.getAttribute("link"))).append(tag("guid", i.getAttribute("link")))
                    .append(tag("pubDate", rfc.format(new Date(now() - 60000L * Integer.parseInt(i.getAttribute("minutesAgo"))))));
            if (!i.getAttribute("audio").isEmpty()) b.append("<enclosure url=\"").append(esc(i.getAttribute("audio") + "?d=" + d)).append("\" type=\"audio/wav\" length=\"").append(44 + 16000 * d).append("\"/>")
                    .append(tag("itunes:duration", String.format("%02d:%02d:%02d", d / 3600, d / 60 % 60, d % 60)));
            if (!i.getAttribute("image").isEmpty()) b.append("<itunes:image href=\"").append(esc(i.getAttribute("image"))).append("\"/>");
            b.append("</item>");
        }
        xml(x, b.append("</channel></rss>"));
        return true;
    }

    private static void music(HttpExchange x, String action, Element a) throws IOException {
        StringBuilder b = new StringBuilder("<response>");
        if (a != null) for (String act : action.split(",")) {
            if (act.equals("getArtistUrls")) for (Element u : kids(a, "url")) b.append("<item>").append(tag("name", u.getAttribute("name"))).append(tag("url", u.getTextContent())).append("</item>");
            if (act.equals("getArtistBio")) b.append("<musicinfo type=\"artist-bio\">").append(tag("data", text(a, "bio"))).append("</musicinfo>");
            if (act.equals("getArtistImages")) b.append("<musicinfo type=\"artist-images\"><data>").append(tag("item", text(a, "image"))).append("</data></musicinfo>");
            if (act.equals("getArtistAlbums")) {
                b.append("<musicinfo type=\"artist-albums\"><data>");
                for (Element al : kids(a, "album")) b.append("<item>").append(tag("name", al.getAttribute("name"))).append(tag("cover", cover(al.getAttribute("name")))).append("</item>");
                b.append("</data></musicinfo>");
            }
        }
        xml(x, b.append("</response>"));
    }

    private static Element artist(String name) {
        for (Element a : kids(artists, "artist")) if (a.getAttribute("name").equalsIgnoreCase(name)) return a;
        return null;
    }

    private static Map<String, String> multipart(HttpExchange x) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type")), body = new String(x.getRequestBody().readAllBytes(), ISO_8859_1);
        int i = type.indexOf("boundary=");
        if (i < 0) return m;
        for (String part : body.split(Pattern.quote("--" + type.substring(i + 9)))) {
            int h = part.indexOf("\r\n\r\n"), n = part.indexOf("name=\"");
            if (h < 0 || n < 0 || n > h || !part.endsWith("\r\n")) continue;
            String v = part.substring(h + 4, part.length() - 2);
            m.put(part.substring(n + 6, part.indexOf('"', n + 6)), part.substring(0, h).contains("filename=") ? v : new String(v.getBytes(ISO_8859_1), UTF_8));
        }
        return m;
    }

    // A sine tone as 16-bit mono PCM WAV at 8 kHz, written as it is made.
    private static void wav(HttpExchange x, int seconds, int hz) throws IOException {
        int n = 8000 * seconds;
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(ISO_8859_1)).putInt(36 + 2 * n).put("WAVEfmt ".getBytes(ISO_8859_1)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes(ISO_8859_1)).putInt(2 * n);
        x.getResponseHeaders().set("Content-Type", "audio/wav");
        x.sendResponseHeaders(200, 44 + 2L * n);
        try (OutputStream o = x.getResponseBody()) {
            o.write(h.array());
            ByteBuffer chunk = ByteBuffer.allocate(16000).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < n; i++) {
                chunk.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / 8000)));
                if (!chunk.hasRemaining() || i == n - 1) {
                    o.write(chunk.array(), 0, chunk.position());
                    chunk.clear();
                }
            }
        }
    }

    // A solid w x w PNG of one colour.
    private static byte[] png(int w, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(), z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        for (int y = 0; y < w; y++) {
            raw.write(0);
            for (int i = 0; i < w; i++) raw.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        }
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            raw.writeTo(d);
        }
        out.write(new byte[]{(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(ISO_8859_1));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(ISO_8859_1));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static void xml(HttpExchange x, CharSequence body) throws IOException {
        send(x, 200, XML, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(body);
        }
    }

    // Copies a data element into the answer, with {callSign} filled in.
    private static void copy(StringBuilder b, Node n, String call) {
        if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
            if (!n.getNodeValue().isBlank()) b.append(esc(n.getNodeValue().replace("{callSign}", call)));
        } else if (n.getNodeType() == Node.ELEMENT_NODE) {
            b.append('<').append(((Element) n).getTagName());
            NamedNodeMap at = n.getAttributes();
            for (int i = 0; i < at.getLength(); i++) b.append(' ').append(at.item(i).getNodeName()).append("=\"").append(esc(at.item(i).getNodeValue())).append('"');
            b.append('>');
            for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) copy(b, c, call);
            b.append("</").append(((Element) n).getTagName()).append('>');
        }
    }

    // A config value of the station: its own, else the default.
    private static String conf(Element s, String tag) {
        Element o = child(child(s, "config"), tag);
        return (o != null ? o : child(defaults, tag)).getTextContent().trim().replace("{callSign}", s.getAttribute("callSign"));
    }

    private static Element st(String call) {
        for (Element s : kids(stations, "station")) if (s.getAttribute("callSign").equals(call)) return s;
        return null;
    }

    private static Element load(String file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(StandIn.class.getResourceAsStream("/standin/" + file)).getDocumentElement();
    }

    private static List<Element> kids(Element e, String tag) {
        List<Element> l = new ArrayList<>();
        for (Node c = e == null ? null : e.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element && (tag == null || ((Element) c).getTagName().equals(tag))) l.add((Element) c);
        return l;
    }

    private static Element child(Element e, String tag) {
        List<Element> l = kids(e, tag);
        return l.isEmpty() ? null : l.get(0);
    }

    private static String text(Element e, String tag) {
        Element c = child(e, tag);
        return c == null ? "" : c.getTextContent().trim();
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    private static long now() {
        return Instant.now().toEpochMilli(); // wall time (System.currentTimeMillis is Robolectric's paused clock in sandboxed code)
    }

    private static String ts(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static String tag(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    private static String esc(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static String js(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }
}
