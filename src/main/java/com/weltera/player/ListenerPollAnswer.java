/*
 * Holds one poll answer choice: its id, its text and whether it is selected.
 */
package com.weltera.player;

public class ListenerPollAnswer {
    public int id;
    public String answerText;
    public Boolean isSelected;

    public ListenerPollAnswer(int id, String answerText, Boolean isSelected) {
        this.id = id;
        this.answerText = answerText;
        this.isSelected = isSelected;
    }
}
