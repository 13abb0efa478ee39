/*
 * Lets the listener submit a song request with a name, an email and a song title. The submit
 * button checks that all three fields are filled. A worker thread then sends them as a GET query
 * to the song request URL and reads an XML reply. The reply's message, or a generic error text on
 * failure, replaces the label and the form is hidden; showing the fragment again reveals the form.
 * Input colors come from the shared app color settings.
 */
package com.weltera.player;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class FragmentSongRequest extends Fragment {
    private GlobalAppClass appConfig;
    /**
     * Latest request thread; a new submit interrupts and replaces it.
     */
    private Thread requestThread;
    private TextView label;
    private EditText inputName;
    private EditText inputEmail;
    private EditText inputSongRequest;
    private Button btnSubmit;
    private Util util;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = (GlobalAppClass) getActivity().getApplicationContext();
        util = new Util(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_song_request, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        label = view.findViewById(R.id.label_song_request);
        inputName = view.findViewById(R.id.input_name_song_request);
        // Each color setting is a hex string without "#", so the prefix is added before parsing;
        // the same text color serves for tint, text and hint.
        inputName.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#"+appConfig.colors.uiText)));
        inputName.setTextColor(Color.parseColor("#"+appConfig.colors.uiText));
        inputName.setHintTextColor(Color.parseColor("#"+appConfig.colors.uiText));
        inputEmail = view.findViewById(R.id.input_email_song_request);
        inputEmail.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#"+appConfig.colors.uiText)));
        inputEmail.setTextColor(Color.parseColor("#"+appConfig.colors.uiText));
        inputEmail.setHintTextColor(Color.parseColor("#"+appConfig.colors.uiText));
        inputSongRequest = view.findViewById(R.id.input_song_request);
        inputSongRequest.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#"+appConfig.colors.uiText)));
        inputSongRequest.setTextColor(Color.parseColor("#"+appConfig.colors.uiText));
        inputSongRequest.setHintTextColor(Color.parseColor("#"+appConfig.colors.uiText));
        btnSubmit = view.findViewById(R.id.btn_submit_song_request);

        label.setTextColor(Color.parseColor("#"+appConfig.colors.main));
        btnSubmit.setBackgroundColor(Color.parseColor("#"+appConfig.colors.background));
        btnSubmit.setTextColor(Color.parseColor("#"+appConfig.colors.uiText));

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // All three fields must be non-empty; otherwise only an error dialog is shown and
                // nothing is sent.
                if (inputName.getText().length() > 0 && inputEmail.getText().length() > 0 && inputSongRequest.getText().length() > 0) {
                    // A one-element array carries the reply text out of the lambda.
                    final String[] songRequestMessage = new String[1];
                    if (requestThread != null) {
                        requestThread.interrupt();
                        requestThread = null;
                    }
                    requestThread = new Thread(() -> {
                        try {
                            // The three user fields are URL-encoded as UTF-8; playSessionId and
                            // callSign are appended as stored.
                            URL songRequestUrl = new URL(appConfig.urls.songRequest + "?songRequestName=" + URLEncoder.encode(inputName.getText().toString(), "UTF-8") + "&songRequestEmail=" + URLEncoder.encode(inputEmail.getText().toString(), "UTF-8") +  "&songRequestTitle=" + URLEncoder.encode(inputSongRequest.getText().toString(), "UTF-8") + "&requestType=songRequest" + "&playSessionID=" + appConfig.playSessionId + "&stationCallSign=" + appConfig.callSign);
                            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                            factory.setExpandEntityReferences(false);
                            DocumentBuilder builder = factory.newDocumentBuilder();
                            Document document = builder.parse(new InputSource(songRequestUrl.openStream()));
                            document.getDocumentElement().normalize();
                            // The text of the first "message" element in the reply becomes the
                            // label text.
                            songRequestMessage[0] = document.getElementsByTagName("message").item(0).getTextContent();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure, from building the URL to a reply with no message
                            // element, shows the generic error string instead.
                            songRequestMessage[0] = appConfig.getString(R.string.sorry_error);
                        }
                        // Show the answer on the UI thread once it is in
                        label.post(() -> {
                            label.setText(songRequestMessage[0]);
                            // Hiding the form after any reply, success or error, prevents a second
                            // submit until the fragment is shown again.
                            inputName.setVisibility(View.INVISIBLE);
                            inputEmail.setVisibility(View.INVISIBLE);
                            inputSongRequest.setVisibility(View.INVISIBLE);
                            btnSubmit.setVisibility(View.INVISIBLE);
                        });
                    });
                    requestThread.start();
                } else {
                    util.showAlert(getContext(),getString(R.string.error), getString(R.string.all_fields_required));
                }
            }
        });
    }

    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Show the form again when the fragment becomes visible
        if(!hidden) {
            // Only visibility is restored; the previous field text and the reply in the label
            // remain.
            inputName.setVisibility(View.VISIBLE);
            inputEmail.setVisibility(View.VISIBLE);
            inputSongRequest.setVisibility(View.VISIBLE);
            btnSubmit.setVisibility(View.VISIBLE);
        }
    }
}
