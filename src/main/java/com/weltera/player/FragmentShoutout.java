/*
 * Records a short voice message from the microphone into a fixed cache file and uploads it as a
 * multipart form to the shoutout URL. The record button toggles recording and asks for
 * RECORD_AUDIO first when needed. A non-null recorder is the only sign that recording is in
 * progress. Send stops any recording, checks the optional name and email fields and that the file
 * is not empty, then posts on a background thread. The label then shows the server's reply or a
 * generic error. The file is deleted only after a successful upload, so a failed send can be
 * retried.
 */
package com.weltera.player;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class FragmentShoutout extends Fragment {

    private static final int RECORD_AUDIO_REQUEST_CODE = 321;

    private GlobalAppClass appConfig;
    private Util util;
    private TextView label;
    private EditText inputName;
    private EditText inputEmail;
    private Button btnRecord;
    private Button btnSend;
    /**
     * Non-null exactly while recording. Both buttons and the max-duration listener check it to
     * decide whether to stop.
     */
    MediaRecorder recorder;
    File recordingFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = (GlobalAppClass) getActivity().getApplicationContext();
        util = new Util(getContext());
        // One fixed file, so each new recording overwrites the last.
        recordingFile = new File(getContext().getCacheDir(), "shoutout.m4a");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_shoutout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        label = view.findViewById(R.id.label_shoutout);
        inputName = view.findViewById(R.id.input_name_shoutout);
        inputEmail = view.findViewById(R.id.input_email_shoutout);
        btnRecord = view.findViewById(R.id.btn_record_shoutout);
        btnSend = view.findViewById(R.id.btn_send_shoutout);

        label.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        // shoutoutMaxDuration is in seconds, as setMaxDuration below shows, and is put into the
        // instructions.
        label.setText(getString(R.string.shoutout_instructions, appConfig.shoutoutMaxDuration));
        for (EditText input : new EditText[]{inputName, inputEmail}) {
            input.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.uiText)));
            input.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));
            input.setHintTextColor(Color.parseColor("#" + appConfig.colors.uiText));
            // Hidden fields are still read on send and posted as empty strings.
            input.setVisibility(appConfig.enableShoutoutExtraFields ? View.VISIBLE : View.GONE);
        }
        for (Button button : new Button[]{btnRecord, btnSend}) {
            button.setBackgroundColor(Color.parseColor("#" + appConfig.colors.background));
            button.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));
        }

        btnRecord.setOnClickListener(v -> {
            if (recorder != null) {
                stopRecording();
            } else if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_REQUEST_CODE);
            } else {
                startRecording();
            }
        });

        btnSend.setOnClickListener(v -> {
            if (recorder != null) {
                stopRecording();
            }
            // Name and email are required only when the extra fields are shown.
            if (appConfig.enableShoutoutExtraFields && (inputName.getText().length() <= 0 || inputEmail.getText().length() <= 0)) {
                util.showAlert(getContext(), getString(R.string.error), getString(R.string.all_fields_required));
            } else if (recordingFile.length() <= 0) {
                util.showAlert(getContext(), getString(R.string.sorry), getString(R.string.shoutout_no_recording));
            } else {
                // Disabled during the upload to prevent double sends. It is enabled again on the
                // UI thread whatever the outcome.
                btnSend.setEnabled(false);
                // The texts and the error string are read here so the worker thread does not need
                // the fragment's context, which may be gone by the time the upload ends.
                String name = inputName.getText().toString();
                String email = inputEmail.getText().toString();
                String errorMessage = getString(R.string.sorry_error);
                new Thread(() -> {
                    String message;
                    try {
                        message = sendShoutout(name, email);
                        recordingFile.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                        message = errorMessage;
                    }
                    String result = message;
                    // If the fragment was detached during the upload, the result is dropped.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            label.setText(result);
                            btnSend.setEnabled(true);
                        });
                    }
                }).start();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked because only one permission is requested.
        if (requestCode == RECORD_AUDIO_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        }
    }

    private void startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(recordingFile.getAbsolutePath());
        // Converts seconds to milliseconds: 30 becomes 30000. Reaching the limit fires the
        // listener below, which stops recording just as a button press would.
        recorder.setMaxDuration(appConfig.shoutoutMaxDuration * 1000);
        recorder.setOnInfoListener((mr, what, extra) -> {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                stopRecording();
            }
        });
        try {
            recorder.prepare();
            recorder.start();
            btnRecord.setText(R.string.shoutout_stop);
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            util.showAlert(getContext(), getString(R.string.sorry), getString(R.string.sorry_error));
        }
    }

    private void stopRecording() {
        // stop throws when no valid audio was captured, for example when it is called right after
        // start. The error is ignored so release still runs and the button text resets.
        try {
            recorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        recorder.release();
        recorder = null;
        btnRecord.setText(R.string.shoutout_record);
    }

    // Multipart POST of the recording with the station's callsign, play session and the extra fields
    private String sendShoutout(String name, String email) throws Exception {
        // Adding the current time to the boundary makes it unlikely to occur inside the audio
        // bytes.
        String boundary = "shoutout" + System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) new URL(appConfig.urls.shoutout).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Text parts come first, then the file part. Each value is written raw between CRLFs.
        String[][] fields = {{"stationCallSign", appConfig.callSign}, {"playSessionID", appConfig.playSessionId}, {"shoutoutName", name}, {"shoutoutEmail", email}};
        StringBuilder head = new StringBuilder();
        for (String[] field : fields) {
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field[0]).append("\"\r\n\r\n").append(field[1]).append("\r\n");
        }
        // The file part header ends with a blank line, and the raw m4a bytes follow it directly.
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"shoutoutFile\"; filename=\"").append(recordingFile.getName()).append("\"\r\nContent-Type: audio/mp4\r\n\r\n");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(head.toString().getBytes("UTF-8"));
            out.write(Files.readAllBytes(recordingFile.toPath()));
            // The closing boundary ends with "--", which marks the end of the body. Closing the
            // stream finishes the request before the response is read.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // getInputStream throws for HTTP error statuses, and the caller turns that into the
        // generic error.
        Document document = builder.parse(new InputSource(connection.getInputStream()));
        document.getDocumentElement().normalize();
        // The first message element of the reply holds the text shown to the user. If there is
        // none, this throws and the caller shows the generic error.
        return document.getElementsByTagName("message").item(0).getTextContent();
    }
}
