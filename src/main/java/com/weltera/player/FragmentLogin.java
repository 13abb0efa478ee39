/*
 * Shows a username and password form in the configured colours and passes both values to the
 * hosting MainActivity's checkLogin when the button is pressed. The activity does the actual
 * check, and this fragment only turns away empty input.
 */
package com.weltera.player;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

public class FragmentLogin extends Fragment {

    private GlobalAppClass appConfig;

    private Util util;

    private EditText username;
    private EditText password;
    private Button btnLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = ((GlobalAppClass)getActivity().getApplicationContext());
        util = new Util(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        username = view.findViewById(R.id.username);
        password = view.findViewById(R.id.password);
        btnLogin = view.findViewById(R.id.btn_login);

        // Config colours are hex strings without the leading hash, so one is added before parsing.
        btnLogin.setBackgroundColor(Color.parseColor("#" + appConfig.colors.background));
        btnLogin.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));

        btnLogin.setOnClickListener(v -> {
            // Both fields must hold at least one character; if either is empty, the
            // incorrect-credentials alert is shown and checkLogin is not called.
            if (username.getText().length() > 0 && password.getText().length() > 0) {
                ((MainActivity)getActivity()).checkLogin(username.getText().toString(), password.getText().toString());
            } else {
                util.showAlert(getContext(), getString(R.string.sorry), getString(R.string.user_pass_incorrect));
            }
        });

    }
}
