/*
 * Holds one listener poll: its id, title, question text, answer limit and list of answer choices,
 * all as given to the constructor.
 */
package com.weltera.player;

import java.util.ArrayList;

public class ListenerPoll {
    public int id;
    public String title;
    public String questionText;
    public int maxAnswers;
    public ArrayList<ListenerPollAnswer> answers;

    public ListenerPoll(int id, String title, String questionText, int maxAnswers, ArrayList<ListenerPollAnswer> answers) {
        this.id = id;
        this.title = title;
        this.questionText = questionText;
        this.maxAnswers = maxAnswers;
        this.answers = answers;
    }
}
