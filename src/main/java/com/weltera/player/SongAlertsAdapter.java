/*
 * Lists song alerts with "title • artist" text, an alert count and cover art. Missing art falls
 * back to the app's default album art URL, and images are decoded at 100 by 100 pixels. A fresh
 * row is inflated per call, and odd rows are shaded.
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

import java.util.ArrayList;

public class SongAlertsAdapter extends ArrayAdapter<SongAlertItem> {

    private final ArrayList<SongAlertItem> songAlerts;
    private final Activity activity;

    GlobalAppClass appConfig;

    public SongAlertsAdapter(Activity activity, ArrayList<SongAlertItem> items) {
        super(activity, R.layout.song_alerts_items_cell, items);
        appConfig = (GlobalAppClass) activity.getApplicationContext();

        this.activity = activity;
        this.songAlerts = items;
    }

    @NonNull
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.song_alerts_items_cell, null, true);

        if ((position % 2) == 1) {
            rowView.setBackgroundColor(Color.argb(51, 0, 0, 0));
        }

        TextView titleartist = rowView.findViewById(R.id.song_alerts_item_title_artist);
        TextView alertcount = rowView.findViewById(R.id.song_alerts_item_alert_count);
        ImageView image = rowView.findViewById(R.id.song_alerts_item_image);

        // Setting text color
        titleartist.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        alertcount.setTextColor(Color.parseColor("#" + appConfig.colors.main));

        String titleArtistString = activity.getString(R.string.title_artist_string, songAlerts.get(position).title, songAlerts.get(position).artist);
        // An empty artist leaves a trailing " • ", which is removed, e.g. "Song • " becomes
        // "Song"; replace strips every occurrence, not only the trailing one.
        if (titleArtistString.endsWith(" • ")) {
            titleArtistString = titleArtistString.replace(" • ", "");
        }
        titleartist.setText(titleArtistString);
        // The resource string is used as the format pattern, and the count is passed as text.
        alertcount.setText(String.format(activity.getString(R.string.song_alert_count), String.valueOf(songAlerts.get(position).alertCount)));

        String imageUrl;

        if (songAlerts.get(position).artUrl != null) {
            imageUrl = songAlerts.get(position).artUrl;
        }
        else {
            imageUrl = appConfig.urls.albumArtDefault;
        }

        // Load and set image from server
        Glide.with(activity)
                .load(imageUrl)
                .placeholder(appConfig.albumArtDefaultDrawable)
                .override(100, 100)
                .into(image);

        return rowView;

    }
}
