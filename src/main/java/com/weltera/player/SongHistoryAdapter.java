package com.weltera.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows play history rows with title, "artist • album", play time and cover art, plus a "more"
 * button per row. The button opens a dialog that has three fixed options leading to the hypermedia
 * fragment, followed by the artist's extra links from Util.getArtistUrls that open in a browser.
 * Fixed options attach FragmentHyperMedia and then broadcast a "hypermediaData" intent naming the
 * action, artist and title. The activity must be a MainActivity, because the dialog casts it to
 * one.
 */
public class SongHistoryAdapter extends ArrayAdapter<SongHistoryItem> {

    private final ArrayList<SongHistoryItem> songHistory;
    private final Activity activity;
    private Util util;

    GlobalAppClass appConfig;

    public SongHistoryAdapter(Activity activity, ArrayList<SongHistoryItem> items) {
        super(activity, R.layout.song_history_cell, items);
        appConfig = (GlobalAppClass) activity.getApplicationContext();
        // Util is used only to look up the artist's extra link labels and URLs when the button is
        // tapped.
        util = new Util(getContext());

        this.activity = activity;
        this.songHistory = items;
    }

    @NonNull
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        View rowView = view;

        // Recycled rows are reused, so background, texts, listener and image are all reset on
        // every bind.
        if (rowView == null) {

            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.song_history_cell, null, true);
        }

        // Odd rows get black at alpha 51; even rows are cleared so a recycled odd row loses its
        // shading.
        if ((position % 2) == 1) {
            rowView.setBackgroundColor(Color.argb(51, 0, 0, 0));
        }
        else {
            rowView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        }

        TextView title = rowView.findViewById(R.id.song_history_title);
        TextView artistAlbum = rowView.findViewById(R.id.song_history_artist_album);
        TextView playTime = rowView.findViewById(R.id.song_history_playtime);
        ImageView image = rowView.findViewById(R.id.song_history_image);
        Button btnSongHistoryMore = rowView.findViewById(R.id.button_song_history_more);

        // Setting text color
        title.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        artistAlbum.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        playTime.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        btnSongHistoryMore.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));

        // A new listener is set on each bind, capturing this position, so a recycled button always
        // acts on its current row.
        btnSongHistoryMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // map of the artist's additional option labels to their urls
                HashMap<String, String> artistMoreUrls = util.getArtistUrls(songHistory.get(position).artist);

                // Create and show a list of options
                List<String> allMoreOptions = new ArrayList<>();

                // These three must stay first and in this order, because the click handler maps
                // indexes 0, 1 and 2 to songfacts, artist_info and discography.
                allMoreOptions.add(activity.getString(R.string.songfacts));
                allMoreOptions.add(activity.getString(R.string.artist_info));
                allMoreOptions.add(activity.getString(R.string.more_albums));

                // Artist link labels follow in the map's iteration order, starting at index 3.
                for (Map.Entry<String, String> more : artistMoreUrls.entrySet()) {
                    allMoreOptions.add(more.getKey());
                }

                AlertDialog.Builder d = new AlertDialog.Builder(activity);
                d.setItems(allMoreOptions.toArray(new String[0]), (dialog, which) -> {
                    // Fixed options attach the fragment and post the broadcast 200 ms later on the
                    // current thread's looper. The intent carries the action, artist and title for
                    // that row.
                    if (which < 3) {
                        FragmentHyperMedia newFragment = new FragmentHyperMedia();

                        ((MainActivity) activity).attachFragment(newFragment, "FRAGMENT_HYPERMEDIA", true);
                        String qParamAction = null;
                        if (which == 0) {
                            qParamAction = "songfacts";
                        }
                        else if (which == 1) {
                            qParamAction = "artist_info";
                        }
                        else if (which == 2) {
                            qParamAction = "discography";
                        }

                        String finalQParamAction = qParamAction;
                        new Handler().postDelayed(() -> {
                            Intent finalIntent = new Intent().setAction("hypermediaData");
                            finalIntent.putExtra("action", finalQParamAction);
                            finalIntent.putExtra("artist", songHistory.get(position).artist);
                            finalIntent.putExtra("title", songHistory.get(position).title);
                            activity.sendBroadcast(finalIntent);
                        }, 200);

                    }
                    else if (which >= 3) {
                        ((MainActivity) activity).openBrowserIntent(artistMoreUrls.get(allMoreOptions.get(which)));
                    }
                });
                // The dialog is created without a title bar, and its background is tinted light
                // gray once it is showing.
                final AlertDialog alertDialog = d.create();
                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alertDialog.show();
                alertDialog.getWindow().getDecorView().getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            }
        });

        title.setText(songHistory.get(position).title);

        // Same trailing-bullet stripping as the title line, e.g. "Artist • " becomes "Artist" when
        // the album is empty.
        String artistAlbumString = activity.getString(R.string.artist_album_string, songHistory.get(position).artist, songHistory.get(position).album);
        if (artistAlbumString.endsWith(" • ")) {
            artistAlbumString = artistAlbumString.replace(" • ", "");
        }
        artistAlbum.setText(artistAlbumString);

        playTime.setText(songHistory.get(position).playTime);

        // Load and set image from server
        Glide.with(activity)
                .load(songHistory.get(position).artUrl)
                .placeholder(appConfig.albumArtDefaultDrawable)
                .centerCrop()
                .into(image);

        return rowView;

    }
}
