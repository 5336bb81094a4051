/*
 * Asks once for a Google Play rating and remembers the answer in the private preferences file
 * googleReview under the key answered. Either button sets the flag. Dismissing the dialog with
 * Back or a tap outside fires neither button, so the question comes back on the next construction.
 */
package com.zenrotia.app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.zenrotia.app.network.NetworkUtils;

/** Asks the user to rate the app on Google Play until it has been answered once. */
public class GoogleReviewDialog {

    public GoogleReviewDialog(Context context, Activity activity) {
        SharedPreferences preferences = context.getSharedPreferences("googleReview", Context.MODE_PRIVATE);
        if (preferences.getBoolean("answered", false)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Enjoying the app?")
                .setMessage("Please rate us on Google Play.")
                .setPositiveButton("Rate", (dialog, which) -> {
                    // The flag is saved before the store is opened, so even if opening fails the
                    // user is not asked again; apply() writes it asynchronously.
                    preferences.edit().putBoolean("answered", true).apply();
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.vpnclient")));
                    } catch (Exception e) {
                        NetworkUtils.showToastError(activity, "Can`t load at this moments.", e.toString());
                    }
                })
                .setNegativeButton("No thanks", (dialog, which) -> preferences.edit().putBoolean("answered", true).apply())
                .show();
    }
}
