/*
 * Shows the station info text from the app config as HTML, in the config colors.
 */
package com.weltera.player;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class FragmentInfoContact extends Fragment {

    private GlobalAppClass appConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = (GlobalAppClass) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_info_contact, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Station info is HTML with tel:, mailto: and web links
        TextView infoText = view.findViewById(R.id.text_info_contact);
        infoText.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        // Links use the transport color so they stand out from the text, which uses the main
        // color.
        infoText.setLinkTextColor(Color.parseColor("#" + appConfig.colors.transport));
        // FROM_HTML_MODE_LEGACY puts blank lines between block elements of the HTML.
        infoText.setText(Html.fromHtml(appConfig.stationInfo, Html.FROM_HTML_MODE_LEGACY));
        // Without LinkMovementMethod the spans from fromHtml would show as links but do nothing
        // when tapped.
        infoText.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
