package com.zenrotia.app.utils;

import org.json.JSONObject;

public class AppConfigs {

    /** The app data, which MainActivity loads from res/raw/app_data.json. */
    public static JSONObject APP_DATA;
}
