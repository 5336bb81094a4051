package com.zenrotia.app.utils;

import java.util.ArrayList;

public class BlockedAppsUtils {

    /** The app data's remote_blocked_apps, which MainActivity fills. */
    public static final ArrayList<String> REMOTE_BLOCKED_APPS = new ArrayList<>();
}
