package com.dorronix.sdk;

public class ChannelTool {
    /** Set by the game on overseas channels, where ProtectChildren shows none of its dialogs. */
    public static boolean isOverseas = false;
}
