/*
 * Shows a listener survey form, colours it from the app-wide config, and submits it to the
 * configured web service as a GET query. onCreate fetches the shared GlobalAppClass and a Util
 * helper, and onViewCreated finds the views, applies colours and wires two buttons. Submit checks
 * that every field is filled, then a background thread sends the query and reads the first message
 * element of the XML reply. It posts that text to the label on the UI thread and asks MainActivity
 * to leave the form; the decline button leaves at once without sending anything.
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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class FragmentDemographics extends Fragment {

    private GlobalAppClass appConfig;
    private Util util;
    private TextView label;
    private EditText inputName, inputPostalCode, inputEmail, inputHowFound, inputAge;
    private Spinner inputGender;
    private Button btnSubmit, btnNoThanks;
    /**
     * Holds the latest submission thread so that a repeated tap can interrupt it before starting
     * another.
     */
    private Thread requestThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is cast to GlobalAppClass, which supplies the colours, web
        // service URL, play session id and call sign read later; this needs the fragment to be
        // attached when onCreate runs.
        appConfig = (GlobalAppClass) getActivity().getApplicationContext();
        util = new Util(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_demographics, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Find inputs
        label = view.findViewById(R.id.label_demographics);
        inputName = view.findViewById(R.id.input_name_demographics);
        inputPostalCode = view.findViewById(R.id.input_postal_code_demographics);
        inputEmail = view.findViewById(R.id.input_email_demographics);
        inputHowFound = view.findViewById(R.id.input_how_found_demographics);
        inputAge = view.findViewById(R.id.input_age_demographics);
        inputGender = view.findViewById(R.id.input_gender_demographics);

        // Find buttons
        btnSubmit = view.findViewById(R.id.btn_submit_demographics);
        btnNoThanks = view.findViewById(R.id.btn_no_thanks_demographics);

        // Style items
        label.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        // Each text field gets the uiText colour for its underline tint, typed text and hint, so
        // the form reads against the same palette as the buttons below.
        inputName.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.uiText)));
        inputName.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        inputName.setHintTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        inputPostalCode.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.uiText)));
        inputPostalCode.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        inputPostalCode.setHintTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        inputEmail.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.uiText)));
        inputEmail.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        inputEmail.setHintTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        inputHowFound.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.uiText)));
        inputHowFound.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        inputHowFound.setHintTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        inputAge.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.uiText)));
        inputAge.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        inputAge.setHintTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        inputAge.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.uiText)));
        inputAge.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        inputAge.setHintTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        btnSubmit.setBackgroundColor(Color.parseColor("#" + appConfig.colors.background));
        btnSubmit.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        btnNoThanks.setBackgroundColor(Color.parseColor("#" + appConfig.colors.background));
        btnNoThanks.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));

        // Add button click events
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Data validation
                if (inputName.getText().length() <= 0 || inputPostalCode.getText().length() <= 0 || inputEmail.getText().length() <= 0 || inputHowFound.getText().length() <= 0 || inputAge.getText().length() <= 0 || inputGender.getSelectedItem().toString().length() <= 0) {
                    util.showAlert(getContext(), getString(R.string.error), getString(R.string.all_fields_required));
                } else {
                    // A one-slot array lets the lambda assign the reply, since captured locals
                    // must be effectively final; each tap creates its own array, so one thread's
                    // result never lands in another's.
                    final String[] result = new String[1];
                    // Fire the thread to make the http request
                    if (requestThread != null) {
                        // Interrupting only signals the earlier thread; the field is then cleared
                        // and pointed at the new one, so only the newest submission is tracked.
                        requestThread.interrupt();
                        requestThread = null;
                    }
                    requestThread = new Thread(() -> {

                        try {
                            // Every typed value is URL-encoded so spaces, '&' and '=' cannot split
                            // the query; for example a name of "A & B" is sent as "A+%26+B". The
                            // consent flag is always no, and the session id and call sign are
                            // appended without encoding.
                            URL url = new URL(appConfig.urls.webService + "?requestType=demographicsForm&demographicsFormName=" + URLEncoder.encode(inputName.getText().toString()) + "&demographicsFormEmail=" + URLEncoder.encode(inputEmail.getText().toString()) + "&demographicsFormAge=" + URLEncoder.encode(inputAge.getText().toString()) + "&demographicsFormGender=" + URLEncoder.encode(inputGender.getSelectedItem().toString()) + "&demographicsFormZipCode=" + URLEncoder.encode(inputPostalCode.getText().toString()) + "&demographicsFormHeardAbout=" + URLEncoder.encode(inputHowFound.getText().toString()) + "&demographicsForm3rdPartyOK=no" + "&playSessionID=" + appConfig.playSessionId + "&stationCallSign=" + appConfig.callSign);

                            DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                            // openStream performs the GET and the reply body is parsed as XML;
                            // network and parse failures throw and land in the catch below.
                            Document doc = dBuilder.parse(new InputSource(url.openStream()));
                            doc.getDocumentElement().normalize();

                            // Build the return data
                            result[0] = doc.getElementsByTagName("message").item(0).getTextContent();

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Return a generic error
                            result[0] = appConfig.getString(R.string.sorry_error);
                        }

                        // Place a message on the demographics page and then go back, on the UI thread once the answer is in
                        label.post(() -> {
                            // This runs on the UI thread; isAdded skips the label update and
                            // navigation when the fragment was detached while the request was
                            // running, and it also means getActivity is non-null for the cast
                            // below.
                            if (isAdded()) {
                                label.setText(result[0]);
                                ((MainActivity) getActivity()).returnFromDemographics();
                            }
                        });
                    });
                    requestThread.start();
                }
            }
        });

        // Declining sends nothing and returns through the same MainActivity call that a finished
        // submission uses.
        btnNoThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).returnFromDemographics();
            }
        });
    }
}
