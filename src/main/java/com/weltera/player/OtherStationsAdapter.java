/*
 * Fills one list row per station with its slogan, a logo and now-playing text, plus a star button
 * that marks one station as the favorite. The favorite is kept in the "prefs" SharedPreferences as
 * a list position, with the callsign and auth token copied from appConfig.stations at that same
 * index. Now-playing text comes from a GetNowPlaying task that reads the station's XML feed off
 * the main thread and writes into the row's TextView when done. Rows are recycled, so each bind
 * resets every visual property, and a tag on the TextView lets a late result for a reused row be
 * dropped.
 */
package com.weltera.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OtherStationsAdapter extends ArrayAdapter<Station> {

    private final ArrayList<Station> stations;
    private final Activity activity;
    /**
     * Overwritten on every getView call, so it holds only the most recently bound row's TextView;
     * each task keeps its own reference instead.
     */
    private TextView stationNowplaying;
    /**
     * The "favorite_station" key holds a row position, and a missing key is read as -1, meaning no
     * favorite.
     */
    SharedPreferences prefs;

    GlobalAppClass appConfig;

    public OtherStationsAdapter(Activity activity, ArrayList<Station> items) {
        super(activity, R.layout.other_stations_cell, items);
        appConfig = (GlobalAppClass) activity.getApplicationContext();

        this.activity = activity;
        this.stations = items;
        this.prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        View rowView = view;

        // A recycled row still carries the previous station's shading, text, star and tag, which
        // is why everything below is set on both branches.
        if (rowView == null) {

            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.other_stations_cell, null, true);
        }

        // Odd rows get black at alpha 51 of 255; even rows are set to fully transparent so a
        // recycled odd row does not stay shaded.
        if ((position % 2) == 1) {
            rowView.setBackgroundColor(Color.argb(51, 0, 0, 0));
        }
        else {
            rowView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        }

        TextView stationSlogan = rowView.findViewById(R.id.station_slogan);
        stationNowplaying = rowView.findViewById(R.id.station_nowplaying);
        ImageView stationImage = rowView.findViewById(R.id.station_image);
        Button btnFavorite = rowView.findViewById(R.id.favorite_station);

        // Setting text color
        stationSlogan.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        stationSlogan.setText(stations.get(position).slogan);

        stationNowplaying.setTextColor(Color.parseColor("#" + appConfig.colors.main));

        // favorite station button click
        btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the current favorite clears all three keys, and tapping any other row
                // replaces them. For example, with favorite 2, tapping row 2 removes it, while
                // tapping row 4 stores 4 and shows the dialog.
                if (prefs.getInt("favorite_station", -1) == position) {
                    prefs.edit().remove("favorite_station").apply();
                    prefs.edit().remove("favorite_station_callsign").apply();
                    prefs.edit().remove("favorite_station_authtoken").apply();
                }
                else {
                    prefs.edit().putInt("favorite_station", position).apply();
                    // Callsign and token are read from appConfig.stations by index, not from this
                    // adapter's list, so both lists must share the same order.
                    prefs.edit().putString("favorite_station_callsign", appConfig.stations.get(position).callSign).apply();
                    prefs.edit().putString("favorite_station_authtoken", appConfig.stations.get(position).authToken).apply();

                    AlertDialog.Builder changeStationDialog = new AlertDialog.Builder(activity);
                    changeStationDialog.setTitle(R.string.favorite_station)
                            .setMessage(R.string.favorite_station_text)
                            .setCancelable(true)
                            .setPositiveButton("OK", (dialogInterface, i) -> {});
                    AlertDialog theAlertDialog = changeStationDialog.create();
                    theAlertDialog.show();
                }
                // Rebinds every visible row so only the new favorite shows a filled star.
                notifyDataSetChanged();
            }
        });

        // Retrieve now playing text; it is set when it comes
        try {
            URL nowPlayingUrl = stations.get(position).nowPlayingUrl;
            // Each bind starts a fresh request; its constructor retags the TextView, so an older
            // request for a recycled row finds a different tag and does nothing.
            new GetNowPlaying(stationNowplaying).execute(nowPlayingUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Load and set image from server
        Glide.with(activity)
                .load(stations.get(position).logoUrl)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .placeholder(appConfig.albumArtDefaultDrawable)
                .into(stationImage);

        // set button state
        if (this.prefs.getInt("favorite_station", -1) == position) {
            // The filled star appears only when the stored position equals this row's position.
            btnFavorite.setBackground(AppCompatResources.getDrawable(activity, R.drawable.star_filled));
        }
        else {
            btnFavorite.setBackground(AppCompatResources.getDrawable(activity, R.drawable.star_empty));
        }
        // The tint is applied to whichever star drawable was just set.
        btnFavorite.getBackground().setTint(Color.parseColor("#" + appConfig.colors.text));
        return rowView;

    }

    /**
     * Downloads and parses the playlist XML on a background thread and returns "title - artist" or
     * an empty string; only the TextView is held, never the adapter.
     */
    private static class GetNowPlaying extends AsyncTask<URL, Void, String> {
        private final TextView stationNowplaying;

        GetNowPlaying(TextView stationNowplaying) {
            this.stationNowplaying = stationNowplaying;
            // Marks this task as the row's current request; onPostExecute compares against it.
            stationNowplaying.setTag(this); // the row's latest request
        }

        @Override
        protected String doInBackground(URL... urls) {
            String songTitle = null, songArtist = null;
            String songFullName = "";
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                try {
                    // Makes the parser reject documents that contain a DOCTYPE declaration; if the
                    // parser does not know the feature, the exception is ignored and parsing goes
                    // on with default settings.
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // parser does not support this feature
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(urls[0].openStream());

                Element playlist = (Element) doc.getElementsByTagName("playlist").item(0);

                // Title and artist are read only when the first playlist's first programType text
                // is exactly "PGM". A missing programType, title or artist element throws a
                // NullPointerException, which is caught below; if only artist is missing,
                // songTitle is already set and the result is the title alone.
                if (playlist != null
                        && playlist.getElementsByTagName("programType").item(0).getTextContent().equals("PGM")) {
                    Node node = playlist.getElementsByTagName("title").item(0);
                    songTitle = node.getTextContent();
                    node = playlist.getElementsByTagName("artist").item(0);
                    songArtist = node.getTextContent();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The artist is appended only after a non-empty title: "Song" and "Band" give "Song -
            // Band", while an empty or null title gives "" even when an artist exists.
            if (songTitle != null && songTitle.length() > 0) {
                songFullName += songTitle;
                if (songArtist != null && songArtist.length() > 0) {
                    songFullName += " - " + songArtist;
                }
            }

            return songFullName;
        }

        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // The tag now points to a newer task, so this result belongs to a station the row no
            // longer shows.
            if (stationNowplaying.getTag() != this) {
                return; // the row shows another station now
            }
            // An empty result, whether from a failed fetch or a non-"PGM" program, shows the
            // live_stream string instead.
            if (!response.equals("")) {
                stationNowplaying.setText(response);
            }
            else {
                stationNowplaying.setText(stationNowplaying.getContext().getString(R.string.live_stream));
            }
        }
    }
}
