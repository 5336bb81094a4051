package com.zenrotia.app.dialogs;

public class UpdateDialog {

    /** The store page of this app. */
    public static final String UPDATE_LINK = "https://play.google.com/store/apps/details?id=com.example.vpnclient";
}
