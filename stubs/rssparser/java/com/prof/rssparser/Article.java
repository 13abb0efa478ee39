// Stand-in for the RSS parser library's feed item: title, link, pubDate, audio enclosure, image, itunes:duration.
package com.prof.rssparser;

/**
 * Keeps fewer item fields than the library's Article, which also carries author and description.
 */
public class Article {
    String title, link, pubDate, audio, image;
    final ItunesArticleData itunesArticleData = new ItunesArticleData();

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getPubDate() {
        return pubDate;
    }

    public String getAudio() {
        return audio;
    }

    public String getImage() {
        return image;
    }

    public ItunesArticleData getItunesArticleData() {
        return itunesArticleData;
    }

    public static class ItunesArticleData {
        String duration;

        public String getDuration() {
            return duration;
        }
    }
}
