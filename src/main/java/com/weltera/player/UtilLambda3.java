package com.weltera.player;

public final class UtilLambda3 implements Runnable {

    public final Util util;
    public final Boolean flag;
    public final String text1;
    public final String text2;
    public final String text3;
    public final long timestamp;
    public final String text4;
    public final String[] strings;

    public UtilLambda3(Util util, Boolean flag, String text1, String text2, String text3, long timestamp, String text4, String[] strings)
    {
        this.util = util;
        this.flag = flag;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.timestamp = timestamp;
        this.text4 = text4;
        this.strings = strings;
    }

    @Override
    public final void run() {

        this.util._lambda$sendMediaRating$3$com_weltera_player_Util(this.flag, this.text1, this.text2, this.text3, this.timestamp, this.text4, this.strings);
    }
}
