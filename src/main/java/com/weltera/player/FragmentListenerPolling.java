/*
 * Shows the current listener poll from the shared app config, lets the user mark answers up to the
 * poll's limit, and sends the ids of the marked answers. Picks are tracked in two places: the
 * isSelected flag on each ListenerPollAnswer in the shared config, and the selectedAnswers list of
 * ids picked in this view but not yet sent. If any answer is flagged as selected when the view
 * loads, the poll counts as already answered, so marking is turned off and submit is hidden. A
 * "listenerPollChanged" broadcast runs refreshUi, which drops unsent picks and rebuilds the view
 * for whatever poll appConfig.currentPoll now points at.
 */
package com.weltera.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class FragmentListenerPolling extends Fragment {

    private GlobalAppClass appConfig;

    private Util util;

    /**
     * Ids picked since the view was built or last refreshed and not yet sent; its size is what the
     * maximum-answers check counts.
     */
    private ArrayList<Integer> selectedAnswers;

    private TextView pollQuestion;
    private TextView pollMaxAnswers;
    private ArrayAdapter pollAnswersAdapter;
    private ListView pollAnswersView;
    private Button pollSubmit;

    /**
     * Becomes false once any answer of the current poll is flagged selected or a send succeeds;
     * while it is false, taps on answers are ignored and the submit button stays hidden.
     */
    private boolean shouldAllowSubmission;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = ((GlobalAppClass)getActivity().getApplicationContext());
        util = new Util(getContext());

        // install receiver that refreshes the view when the poll changes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The receiver is registered against the activity here and removed in onDestroy, so it
            // lasts as long as the fragment instance, while refreshUi uses view fields that are
            // set in onViewCreated.
            getActivity().registerReceiver(pollChangedReceiver, new IntentFilter("listenerPollChanged"), Context.RECEIVER_EXPORTED);
        } else {
            getActivity().registerReceiver(pollChangedReceiver, new IntentFilter("listenerPollChanged"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(pollChangedReceiver);
    }

    private final BroadcastReceiver pollChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            refreshUi();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_listener_polling, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        selectedAnswers = new ArrayList<Integer>();

        pollQuestion = view.findViewById(R.id.poll_question);
        pollMaxAnswers = view.findViewById(R.id.poll_max_answers);
        pollAnswersView = view.findViewById(R.id.list_poll_answers);
        pollSubmit = view.findViewById(R.id.btn_poll_submit);

        pollQuestion.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        pollMaxAnswers.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        pollSubmit.setBackgroundColor(Color.parseColor("#" + appConfig.colors.background));
        pollSubmit.setTextColor(Color.parseColor("#" + appConfig.colors.uiText));

        pollQuestion.setText(appConfig.listenerPolls.get(appConfig.currentPoll).questionText);

        // see if we've already answered any
        shouldAllowSubmission = true;
        // One answer carrying isSelected is enough to treat the poll as answered, and that flag
        // stays true after a successful send.
        for (ListenerPollAnswer lpa : appConfig.listenerPolls.get(appConfig.currentPoll).answers) {
            if (lpa.isSelected) {
                shouldAllowSubmission = false;
                break;
            }
        }
        allowSubmission(shouldAllowSubmission);

        // The adapter is given the poll's own answers list, so flags changed in the click handler
        // are on the same objects that the adapter and refreshUi read.
        pollAnswersAdapter = new PollAnswersAdapter(getActivity(), appConfig.listenerPolls.get(appConfig.currentPoll).answers);
        pollAnswersView.setAdapter(pollAnswersAdapter);

        pollSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The returned array holds a status in slot 0 and, for both success and failure, a
                // message for the user in slot 1.
                String[] result = util.sendListenerPoll(appConfig.listenerPolls.get(appConfig.currentPoll).id, selectedAnswers);

                if (result[0].equals("success")) {
                    util.showAlert(getContext(), getString(R.string.thanks), result[1]);
                    // Only the id list is emptied; the answers keep isSelected, so a later rebuild
                    // of this view or a refreshUi call still sees the poll as answered.
                    shouldAllowSubmission = false;
                    selectedAnswers.clear(); // sent: their marks stay as the answer
                    allowSubmission(false);
                } else {
                    // On failure the picks and their shading are kept, so the user can press
                    // submit again.
                    util.showAlert(getContext(), getString(R.string.sorry), result[1]);
                }
            }
        });

        pollAnswersView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (!shouldAllowSubmission) return;

                ListenerPollAnswer answer = appConfig.listenerPolls.get(appConfig.currentPoll).answers.get(position);
                // is this currently selected?  If so then toggle it off.
                if (answer.isSelected) {
                    // Alpha 0 removes the shading, while the alpha 50 used below gives a picked
                    // row a faint dark tint.
                    view.setBackgroundColor(Color.argb(0, 0, 0, 0));
                    answer.isSelected = false;
                    // Removing the id keeps the limit check counting only answers that are still
                    // marked.
                    for (int i=0; i<selectedAnswers.size(); i++) {
                        if (answer.id == selectedAnswers.get(i)) {
                            selectedAnswers.remove(i);
                        }
                    }
                } else {
                    // are we about to go over the max?
                    if (selectedAnswers.size() < appConfig.listenerPolls.get(appConfig.currentPoll).maxAnswers) {
                        // Example: with maxAnswers 2 and two ids already picked, size 2 is not
                        // below 2, so a third tap shows the too-many-answers alert; unmarking one
                        // first frees a slot.
                        view.setBackgroundColor(Color.argb(50, 0, 0, 0));
                        answer.isSelected = true;
                        selectedAnswers.add(answer.id);
                    } else {
                        util.showAlert(getContext(), getString(R.string.sorry), getString(R.string.too_many_answers));
                    }
                }
            }
        });

    }

    /**
     * Reloads the view after the current poll has changed
     */
    private void refreshUi() {
        // picks not sent are dropped with the poll they were made on
        for (int i = 0; i < pollAnswersAdapter.getCount(); i++) {
            // The old adapter still holds the previous poll's answers, so this clears the flag
            // only on answers that were picked and never sent, and leaves sent answers marked.
            ListenerPollAnswer lpa = (ListenerPollAnswer) pollAnswersAdapter.getItem(i);
            if (selectedAnswers.contains(lpa.id)) lpa.isSelected = false;
        }
        selectedAnswers.clear();
        shouldAllowSubmission = true;

        pollQuestion.setText(appConfig.listenerPolls.get(appConfig.currentPoll).questionText);
        // see if we've already answered any
        for (ListenerPollAnswer lpa : appConfig.listenerPolls.get(appConfig.currentPoll).answers) {
            if (lpa.isSelected) {
                shouldAllowSubmission = false;
                break;
            }
        }
        allowSubmission(shouldAllowSubmission);

        // A new adapter is built because the old one is bound to the previous poll's answers list.
        pollAnswersAdapter = new PollAnswersAdapter(getActivity(), appConfig.listenerPolls.get(appConfig.currentPoll).answers);
        pollAnswersView.setAdapter(pollAnswersAdapter);
    }

    private void allowSubmission(Boolean allow) {
        if (allow) {
            // Example: maxAnswers 1 fills the format with "1" and the singular answer string,
            // while 3 gives "3" and the plural.
            String maxAnswersText = getString(
                    R.string.listener_poll_max_answers,
                    String.valueOf(appConfig.listenerPolls.get(appConfig.currentPoll).maxAnswers),
                    getString((appConfig.listenerPolls.get(appConfig.currentPoll).maxAnswers > 1) ? R.string.answers : R.string.answer)
            );
            pollMaxAnswers.setText(maxAnswersText);
            pollSubmit.setVisibility(View.VISIBLE);
        } else {
            pollMaxAnswers.setText(getString(R.string.listener_poll_already_answered));
            // GONE rather than INVISIBLE, so the button takes up no layout space once the poll is
            // answered.
            pollSubmit.setVisibility(View.GONE);
        }
    }
}
