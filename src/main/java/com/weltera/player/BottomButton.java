/*
 * Holds a button's tag, content description and drawable resource id as package-visible fields.
 */
package com.weltera.player;

public class BottomButton {
    String tag, contentDescription;
    int drawableRes;

    public BottomButton(String name, String tag, String contentDescription, int drawableRes) {
        this.tag = tag;
        this.contentDescription = contentDescription;
        this.drawableRes = drawableRes;
    }
}
