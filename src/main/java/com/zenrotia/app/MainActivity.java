/*
 * Prepares the process before any screen appears. The JSON app data is parsed once from a raw
 * resource into AppConfigs.APP_DATA, its remote_blocked_apps list is copied into BlockedAppsUtils,
 * and the first server becomes ServersUtils.SELECTED_SERVER unless one is already set. Other
 * classes read these statics, so onCreate must run before them. The activity is also the
 * ChangeFragmentListener through which screens replace one another in the content view.
 */
package com.zenrotia.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenrotia.app.fragments.HomeFragment;
import com.zenrotia.app.interfaces.ChangeFragmentListener;
import com.zenrotia.app.utils.AppConfigs;
import com.zenrotia.app.utils.BlockedAppsUtils;
import com.zenrotia.app.utils.ServersUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Scanner;

/** Loads the app data, selects the first server and shows the home screen. */
public class MainActivity extends AppCompatActivity implements ChangeFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The app data and the selected server are kept while the process lives.
            if (AppConfigs.APP_DATA == null) {
                // The \\A delimiter matches only the start of input, so next() returns the whole
                // resource as one token; malformed JSON raises JSONException and ends in the
                // IllegalStateException below.
                AppConfigs.APP_DATA = new JSONObject(new Scanner(getResources().openRawResource(R.raw.app_data)).useDelimiter("\\A").next());
            }
            JSONArray blockedApps = AppConfigs.APP_DATA.optJSONArray("remote_blocked_apps");
            // The list is static and onCreate runs again on recreation, so it is cleared first;
            // otherwise each rotation would append the names again.
            BlockedAppsUtils.REMOTE_BLOCKED_APPS.clear();
            for (int i = 0; blockedApps != null && i < blockedApps.length(); i++) {
                BlockedAppsUtils.REMOTE_BLOCKED_APPS.add(blockedApps.getString(i));
            }
            if (ServersUtils.SELECTED_SERVER == null) {
                // A missing or empty servers array throws JSONException here and stops the launch.
                ServersUtils.SELECTED_SERVER = AppConfigs.APP_DATA.getJSONArray("servers").getJSONObject(0);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Bad app data", e);
        }
        // On recreation the fragment manager restores HomeFragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HomeFragment(), HomeFragment.FRAGMENT_NAME).commit();
        }
    }

    @Override
    public void changeFragment(Fragment from, Fragment to, String tag, boolean isRoot) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(android.R.id.content, to, tag);
        // Non-root screens go on the back stack under their tag, so Back or popBackStack returns
        // to the screen they replaced.
        if (!isRoot) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }
}
