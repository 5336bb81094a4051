package com.zenrotia.app.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServersUtils {

    public static JSONObject SELECTED_SERVER;
    public static boolean AUTO_SELECT_SERVER_ON_TIMEOUT = true;

    /** Selects the server after the selected one in the app data's list, wrapping round. */
    public static void ChangeSelectedServer() throws JSONException {
        JSONArray servers = AppConfigs.APP_DATA.getJSONArray("servers");
        int next = 0;
        for (int i = 0; i < servers.length(); i++) {
            if (servers.get(i) == SELECTED_SERVER) {
                next = (i + 1) % servers.length();
            }
        }
        SELECTED_SERVER = servers.getJSONObject(next);
    }
}
