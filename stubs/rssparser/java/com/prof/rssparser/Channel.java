// Stand-in for the RSS parser library's parsed feed: title, image and items of an RSS 2.0 channel.
package com.prof.rssparser;

import java.util.ArrayList;
import java.util.List;

public class Channel {
    String title;
    Image image;
    final List<Article> articles = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public Image getImage() {
        return image;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public static class Image {
        String url;

        public String getUrl() {
            return url;
        }
    }
}
