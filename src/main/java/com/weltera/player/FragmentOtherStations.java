/*
 * Lists the configured stations under a brand image and brand text, and lets the user switch
 * station by tapping a row. The tapped row's position goes straight to
 * MainActivity.selectNewStation, so it indexes the same appConfig.stations list the adapter shows.
 */
package com.weltera.player;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

public class FragmentOtherStations extends Fragment {

    private GlobalAppClass appConfig;

    private ImageView brandingImage;
    private TextView brandingText;
    private ArrayAdapter otherStationsAdapter;
    private ListView otherStationsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = ((GlobalAppClass)getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_other_stations, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        brandingImage = view.findViewById(R.id.branding_image);
        // Glide shows the configured default album art drawable until the brand image has loaded.
        Glide.with(getActivity())
                .load(appConfig.urls.brandImage)
                .placeholder(appConfig.albumArtDefaultDrawable)
                .into(brandingImage);

        brandingText = view.findViewById(R.id.branding_text);
        // A char plus a String concatenates to a String, so this parses the same hash-prefixed hex
        // form as the other fragments.
        brandingText.setTextColor(Color.parseColor('#'+appConfig.colors.main));
        brandingText.setText(appConfig.brandText);

        otherStationsAdapter = new OtherStationsAdapter(getActivity(), appConfig.stations);
        otherStationsView = view.findViewById(R.id.list_other_stations);
        otherStationsView.setAdapter(otherStationsAdapter);

        otherStationsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Example: tapping the third row passes position 2.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity)getActivity()).selectNewStation(position);
            }
        });

    }
}
