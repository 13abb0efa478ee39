/*
 * Shows each answer of a listener poll as a row in the main color. A row is shaded when the
 * matching answer in the app's current poll is marked selected.
 */
package com.weltera.player;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class PollAnswersAdapter extends ArrayAdapter<ListenerPollAnswer> {

    private final ArrayList<ListenerPollAnswer> answers;
    private final Activity activity;

    GlobalAppClass appConfig;

    public PollAnswersAdapter(Activity activity, ArrayList<ListenerPollAnswer> items) {
        super(activity, R.layout.poll_answers_item_cell, items);
        appConfig = (GlobalAppClass) activity.getApplicationContext();

        this.activity = activity;
        this.answers = items;
    }

    @NonNull
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        // A new row is inflated on every call and the recycled view is ignored, so no state from
        // another answer can remain.
        View rowView = inflater.inflate(R.layout.poll_answers_item_cell, null, true);

        TextView answer = rowView.findViewById(R.id.poll_answer_text);
        answer.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        answer.setText(answers.get(position).answerText);

        // Selection is read from appConfig.listenerPolls at currentPoll and index position, not
        // from this adapter's list, so the two lists must line up item for item.
        if (appConfig.listenerPolls.get(appConfig.currentPoll).answers.get(position).isSelected) {
            rowView.setBackgroundColor(Color.argb(50, 0, 0, 0));
        }
        else {
            rowView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        }

        return rowView;

    }
}
