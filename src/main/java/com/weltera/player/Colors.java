/*
 * Holds theme colors as hex strings without the leading "#", plus a menu alpha.
 */
package com.weltera.player;

public class Colors {
    public String background;
    public String transport;
    public String text;
    public String uiText;
    public String main;
    public String menu;
    public String titleBar;
    public int menuAlpha;
}
