/*
 * Shows RSS articles as rows with title, a reformatted publication date and an image. The image
 * falls back from the article's own image to the channel image and then to the app logo URL. Odd
 * rows are shaded for striping.
 */
package com.weltera.player;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.prof.rssparser.Article;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RssReaderAdapter extends ArrayAdapter<Article> {

    private final ArrayList<Article> articles;
    private final Activity activity;
    private final String channelImageUrl;

    GlobalAppClass appConfig;

    public RssReaderAdapter(Activity activity, ArrayList<Article> articles, String channelImageUrl) {
        super(activity, R.layout.rss_items_cell, articles);
        appConfig = (GlobalAppClass) activity.getApplicationContext();

        this.activity = activity;
        this.articles = articles;
        this.channelImageUrl = channelImageUrl;
    }

    @NonNull
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        // Every call inflates a fresh row, so even rows need no explicit transparent background.
        View rowView = inflater.inflate(R.layout.rss_items_cell, null, true);

        if ((position % 2) == 1) {
            rowView.setBackgroundColor(Color.argb(51, 0, 0, 0));
        }

        TextView title = rowView.findViewById(R.id.rss_item_title);
        TextView pubdate = rowView.findViewById(R.id.rss_item_pubdate);
        ImageView image = rowView.findViewById(R.id.rss_item_image);

        // Setting text color
        title.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        title.setText(articles.get(position).getTitle());

        pubdate.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        try {
            String date = articles.get(position).getPubDate();

            // Parsing reads the pattern from the start and ignores any trailing text such as a
            // zone, so "Tue, 05 Mar 2024 14:30:00 GMT" becomes "Tue, 05 Mar 2024 2:30 PM". A null
            // or non-matching date is caught and leaves the layout's default text.
            DateFormat originalFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
            DateFormat targetFormat = new SimpleDateFormat("EEE, dd MMM yyyy h:mm a", Locale.US);
            Date dateObject = originalFormat.parse(date);
            pubdate.setText(targetFormat.format(dateObject));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String imageUrl;

        // The first non-null source wins: article image, then channelImageUrl, then
        // appConfig.urls.logo.
        if (articles.get(position).getImage() != null) {
            imageUrl = articles.get(position).getImage();
        }
        else if (channelImageUrl != null) {
            imageUrl = channelImageUrl;
        }
        else {
            imageUrl = appConfig.urls.logo;
        }

        // Load and set image from server
        Glide.with(activity)
                .load(imageUrl)
                .placeholder(appConfig.albumArtDefaultDrawable)
                .into(image);

        return rowView;

    }
}
