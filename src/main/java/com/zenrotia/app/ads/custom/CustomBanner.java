/*
 * Shows the in-house banner named by the app data's custom_banner object, or hides the holder when
 * there is none. The image is fetched on a background thread by HttpRequestWrapper, so the holder
 * must be an ImageView. A click opens the banner's link with ACTION_VIEW.
 */
package com.zenrotia.app.ads.custom;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.zenrotia.app.network.HttpRequestWrapper;
import com.zenrotia.app.network.NetworkUtils;
import com.zenrotia.app.utils.AppConfigs;

import org.json.JSONObject;

/** Shows the app data's in-house banner in the holder and opens its link on a click. */
public class CustomBanner {

    public CustomBanner(Activity activity, View holder) {
        JSONObject banner = AppConfigs.APP_DATA.optJSONObject("custom_banner");
        if (banner == null) {
            holder.setVisibility(View.GONE);
            return;
        }
        HttpRequestWrapper.LoadImageFromURL(activity, banner.optString("image_url"), (ImageView) holder);
        holder.setOnClickListener(v -> {
            try {
                // An empty link or a missing handler app makes startActivity throw; the catch
                // turns that into a toast plus a log line instead of a crash.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banner.optString("link"))));
            } catch (Exception e) {
                NetworkUtils.showToastError(activity, "Can`t load at this moments.", e.toString());
            }
        });
    }
}
