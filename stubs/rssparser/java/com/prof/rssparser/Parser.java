// Stand-in for the RSS parser library's Parser: fetches and parses an RSS 2.0 feed (DOM) and calls back off the main thread:
// on a new thread when called from the main thread, else on the caller's thread before execute returns (callers join on it).
package com.prof.rssparser;

import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fills a Channel from the first channel element of the parsed document, taking each field from a
 * direct child whose trimmed text is not empty and leaving it null otherwise; the listener then
 * gets onError or onTaskCompleted.
 */
public class Parser {
    private OnTaskCompleted listener;

    public void onFinish(OnTaskCompleted listener) {
        this.listener = listener;
    }

    public void execute(String url) {
        Runnable job = () -> {
            Channel channel = new Channel();
            try (InputStream in = new URL(url).openStream()) {
                Element root = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("channel").item(0);
                channel.title = text(root, "title");
                Element image = child(root, "image");
                if (image != null && text(image, "url") != null) {
                    channel.image = new Channel.Image();
                    channel.image.url = text(image, "url");
                }
                NodeList items = root.getElementsByTagName("item");
                for (int i = 0; i < items.getLength(); i++) {
                    Element item = (Element) items.item(i);
                    Article article = new Article();
                    article.title = text(item, "title");
                    article.link = text(item, "link");
                    article.pubDate = text(item, "pubDate");
                    article.itunesArticleData.duration = text(item, "itunes:duration");
                    Element enclosure = child(item, "enclosure");
                    if (enclosure != null && enclosure.getAttribute("type").startsWith("audio")) article.audio = enclosure.getAttribute("url");
                    Element itunesImage = child(item, "itunes:image");
                    if (itunesImage != null) article.image = itunesImage.getAttribute("href");
                    else if (enclosure != null && enclosure.getAttribute("type").startsWith("image")) article.image = enclosure.getAttribute("url");
                    channel.articles.add(article);
                }
            } catch (Exception e) {
                listener.onError(e);
                return;
            }
            listener.onTaskCompleted(channel);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) new Thread(job).start();
        else job.run();
    }

    private static Element child(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) return (Element) n;
        }
        return null;
    }

    private static String text(Element parent, String tag) {
        Element e = child(parent, tag);
        return e == null || e.getTextContent().trim().isEmpty() ? null : e.getTextContent().trim();
    }

    /**
     * Only build exists here; the library's Builder also offers settings such as charset.
     */
    public static class Builder {
        public Parser build() {
            return new Parser();
        }
    }
}
