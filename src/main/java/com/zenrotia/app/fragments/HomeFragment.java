/*
 * Runs the home screen of a VPN app: a connect button whose look follows three states, the
 * selected server's name and flag, traffic speeds, a left navigation drawer and ad slots. A tap
 * goes through prepareConnection, which checks the network and VPN consent, and then
 * startConnection hands the decoded server config and blocked-app list to V2rayController. State
 * changes come back as "CONNECTION_INFO" broadcasts. A CONNECTED broadcast starts a background
 * delay test that may switch servers and reconnect, and then interstitial and native ads play
 * before the connected UI appears. The connection state lives in static fields shared by every
 * instance, and setFragmentState posts all view changes to the UI thread.
 */
package com.zenrotia.app.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.zenrotia.app.R;
import com.zenrotia.app.ads.admob.AdmobInterstitialAds;
import com.zenrotia.app.ads.admob.AdmobNativeAds;
import com.zenrotia.app.ads.custom.CustomBanner;
import com.zenrotia.app.dialogs.DisconnectDialog;
import com.zenrotia.app.dialogs.GoogleReviewDialog;
import com.zenrotia.app.dialogs.ProcessDialog;
import com.zenrotia.app.dialogs.UpdateDialog;
import com.zenrotia.app.interfaces.ChangeFragmentListener;
import com.zenrotia.app.network.HttpRequestWrapper;
import com.zenrotia.app.network.NetworkUtils;
import com.zenrotia.app.utils.AppConfigs;
import com.zenrotia.app.utils.BlockedAppsUtils;
import com.zenrotia.app.utils.CryptoUtils;
import com.zenrotia.app.utils.ServersUtils;
import com.zenrotia.lib.v2ray.V2rayController;

import java.util.ArrayList;
import java.util.Map;

public class HomeFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; every findViewById in this class goes through it, so
     * none of the methods work before onCreateView runs.
     */
    private View HomeFragmentView;
    public static final String FRAGMENT_NAME = "HomeFragment";
    /**
     * Static so other classes can reach the drawer; reassigned each time a HomeFragment inflates
     * its view.
     */
    public static DrawerLayout drawer;
    private ChangeFragmentListener changeFragmentListener;
    private ImageView btnConnecting, ivServerFlag;
    private LottieAnimationView btnConnection, statistic;
    private TextView tvServerName, tvDownload, tvUpload;

    /**
     * State codes used by setFragmentState and the click handlers; 100, 101 and 102 only need to
     * be distinct.
     */
    public static final int VPN_DISCONNECTED = 100, VPN_CONNECTED = 101, VPN_CONNECTING = 102;
    /**
     * Static, so the state outlives a fragment instance. VPN_CONNECTION_STATE is the latest
     * requested state and is set at once, while LAST_VPN_CONNECTION_STATE is what the UI last
     * switched to; it is used to play an animation or reset the ad and test flags only on a real
     * change.
     */
    public static int VPN_CONNECTION_STATE = VPN_DISCONNECTED, LAST_VPN_CONNECTION_STATE = VPN_DISCONNECTED;
    /**
     * Set when the user cancels a connection in progress; the receiver then stops on any CONNECTED
     * broadcast and ignores CONNECTING ones, and a pending delay-test result is dropped.
     */
    private boolean isStopConnectionRequested = false;

    private ProcessDialog processDialog;
    private AdmobNativeAds homeNativeAd, disconnectNativeAd;
    private BroadcastReceiver mainBroadcastReceiver;

    /**
     * Registered as a field initializer so the launcher exists before the fragment starts, as the
     * Activity Result API requires. Either outcome leaves the UI disconnected; after a grant the
     * user taps again, and prepareConnection then finds consent already given.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Toast.makeText(requireContext(), "Permission granted please click again on connection button", Toast.LENGTH_SHORT).show();
                        setFragmentState(VPN_DISCONNECTED, "Tap To Connect");
                    } else {
                        Toast.makeText(requireContext(), "Permission not granted.", Toast.LENGTH_LONG).show();
                        setFragmentState(VPN_DISCONNECTED, "Permission Error");
                    }
                }
            }
    );

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        HomeFragmentView = inflater.inflate(R.layout.fragment_home, container, false);
        initVariables();
        return HomeFragmentView;
    }

    /**
     * Wires all views and listeners, then restores the UI from V2rayController's current state, so
     * a recreated fragment matches a tunnel that is already up or starting.
     */
    private void initVariables() {
        changeFragmentListener = (ChangeFragmentListener) requireActivity();
        drawer = HomeFragmentView.findViewById(R.id.drawer_layout);
        // No toolbar is passed, so the toggle supplies no menu icon; the drawer is opened by
        // fh_ib_drawer instead.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(requireActivity(), drawer, null, R.string.left_navigation_drawer_open, R.string.left_navigation_drawer_close);
        drawer.addDrawerListener(toggle);

        //init views
        initLeftNavigationMenuViews();
        btnConnecting = HomeFragmentView.findViewById(R.id.fh_iv_connection);
        btnConnection = HomeFragmentView.findViewById(R.id.fh_la_connection);
        statistic = HomeFragmentView.findViewById(R.id.fh_la_upload_download);
        tvServerName = HomeFragmentView.findViewById(R.id.fh_tv_server_name);
        tvDownload = HomeFragmentView.findViewById(R.id.fh_tv_download);
        tvUpload = HomeFragmentView.findViewById(R.id.fh_tv_upload);
        ivServerFlag = HomeFragmentView.findViewById(R.id.fh_iv_server_flag);

        // Maps the controller state to this fragment's codes by its enum name; any other name
        // leaves the layout as inflated.
        switch (V2rayController.getConnectionState().toString()) {
            case "V2RAY_CONNECTED":
                // Marking ads and the test as done and setting LAST to CONNECTED first means
                // setFragmentState neither replays the connected animation nor reruns the
                // after-connect ads when the view is recreated while connected.
                isAfterConnectAdsLoaded = true;
                isConnectionTestFinished = true;
                LAST_VPN_CONNECTION_STATE = VPN_CONNECTED;
                setFragmentState(VPN_CONNECTED, "Connection Secure");
                break;
            case "V2RAY_CONNECTING":
                setFragmentState(VPN_CONNECTING, "Connecting...");
                break;
            case "V2RAY_DISCONNECTED":
                setFragmentState(VPN_DISCONNECTED, "Not Connected");
                break;
        }

        //connection button clicked
        btnConnecting.setOnClickListener(v -> {
            if (VPN_CONNECTION_STATE == VPN_CONNECTED) {
                loadBeforeDisconnectAds();
            } else if (VPN_CONNECTION_STATE == VPN_CONNECTING) {
                new DisconnectDialog(requireActivity(), () -> {
                    isStopConnectionRequested = true;
                    stopConnection();
                });
            } else {
                isStopConnectionRequested = false;
                prepareConnection();
            }
        });

        //connection LottieAnimationView button clicked
        btnConnection.setOnClickListener(v -> {
            if (VPN_CONNECTION_STATE == VPN_CONNECTED) {
                loadBeforeDisconnectAds();
            } else if (VPN_CONNECTION_STATE == VPN_CONNECTING) {
                new DisconnectDialog(requireActivity(), () -> {
                    isStopConnectionRequested = true;
                    stopConnection();
                });
            } else {
                isStopConnectionRequested = false;
                prepareConnection();
            }
        });

        //open servers list button clicked
        HomeFragmentView.findViewById(R.id.fh_ll_servers_list).setOnClickListener(v -> {
            // An interstitial is tried only while connected; the servers list opens after the ad
            // is dismissed, or straight away if none loaded.
            if (VPN_CONNECTION_STATE == VPN_CONNECTED) {
                processDialog.show();
                new AdmobInterstitialAds(requireContext(), requireActivity(), "main_open_servers_list", false, new AdmobInterstitialAds.InterstitialAdListener() {

                    @Override
                    public void onInterstitialAdLoaded(boolean interstitialAdLoaded, InterstitialAd interstitialAd) {
                        processDialog.dismiss();
                        if (interstitialAdLoaded) {
                            interstitialAd.show(requireActivity());
                        } else {
                            changeFragmentListener.changeFragment(HomeFragment.this, new ServersFragment(), "ServersFragment", false);
                        }
                    }

                    @Override
                    public void onInterstitialAdShowDone() {
                        processDialog.dismiss();
                        changeFragmentListener.changeFragment(HomeFragment.this, new ServersFragment(), "ServersFragment", false);
                    }
                });

            } else {
                changeFragmentListener.changeFragment(HomeFragment.this, new ServersFragment(), "ServersFragment", false);
            }
        });

        updateServerInfo();
        // Static hook on ServersFragment, replaced by the newest HomeFragment. Picking a server
        // while connected or connecting stops the tunnel and forces the disconnected UI 200 ms
        // later, so the user reconnects to the new server by hand.
        ServersFragment.setChangeServerListener(() -> {
            updateServerInfo();
            if (VPN_CONNECTION_STATE != VPN_DISCONNECTED) {
                stopConnection();
                try {
                    new Handler().postDelayed(() -> setFragmentState(VPN_DISCONNECTED, "Not Connected"), 200);
                } catch (Exception ignored) {
                }
            }
        });

        // Created after the click listeners are attached, but they only read it when tapped, by
        // which point it exists.
        processDialog = new ProcessDialog(requireContext());

        //home native ads
        homeNativeAd = new AdmobNativeAds(requireActivity(), requireContext(), "home_native_ads", true, (adLoaded, nativeAd) -> {
            // Filled into fh_native_ads_holder only when loaded. The same field is replaced in
            // loadAfterConnectAds and loadBeforeDisconnectAds, and stopConnection and onDestroy
            // destroy whichever ad it holds last.
            if (adLoaded) {
                homeNativeAd.populateUnifiedNativeAdView(nativeAd, HomeFragmentView.findViewById(R.id.fh_native_ads_holder));
            }
        });

        //home custom banner ads
        new CustomBanner(requireActivity(), HomeFragmentView.findViewById(R.id.fh_custom_banner_ads));

        new GoogleReviewDialog(requireContext(), requireActivity());

        //receives connection state updates
        mainBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // STATE, UPLOAD_SPEED and DOWNLOAD_SPEED are read by key; a null bundle or
                    // missing extra throws, and that broadcast is silently dropped.
                    switch (intent.getExtras().getSerializable("STATE").toString()) {
                        case "V2RAY_CONNECTED":
                            // Each CONNECTED broadcast starts testConnection on a new thread. Its
                            // flags make later calls skip the test and only refresh the connected
                            // UI through loadAfterConnectAds.
                            if (isStopConnectionRequested) {
                                stopConnection();
                            } else {
                                new Thread(() -> testConnection()).start();
                            }
                            tvUpload.setText(intent.getExtras().getSerializable("UPLOAD_SPEED").toString());
                            tvDownload.setText(intent.getExtras().getSerializable("DOWNLOAD_SPEED").toString());
                            break;
                        case "V2RAY_DISCONNECTED":
                            setFragmentState(VPN_DISCONNECTED, "Not Connected");
                            break;
                        case "V2RAY_CONNECTING":
                            // After a cancel, CONNECTING broadcasts must not switch the UI back to
                            // connecting while the stop takes effect.
                            if (isStopConnectionRequested) {
                                return;
                            }
                            setFragmentState(VPN_CONNECTING, "Connecting...");
                            break;
                    }
                } catch (Exception ignored) {
                }
            }
        };
        // Not exported, so only broadcasts from inside this app reach it; it is registered on the
        // activity and removed in onDestroy.
        ContextCompat.registerReceiver(requireActivity(), mainBroadcastReceiver, new IntentFilter("CONNECTION_INFO"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void initLeftNavigationMenuViews() {
        //left navigation open by clicking menu button
        HomeFragmentView.findViewById(R.id.fh_ib_drawer).setOnClickListener(v -> {
            // Gravity.LEFT is used both to test and to move the drawer, so the drawer must sit on
            // the left edge in the layout.
            if (drawer.isDrawerOpen(Gravity.LEFT)) {
                drawer.closeDrawer(Gravity.LEFT);
            } else {
                drawer.openDrawer(Gravity.LEFT);
            }
        });

        //left navigation menu close button
        HomeFragmentView.findViewById(R.id.cnl_iv_close).setOnClickListener(v -> {
            if (drawer.isDrawerOpen(Gravity.LEFT)) {
                drawer.closeDrawer(Gravity.LEFT);
            }
        });

        //left navigation share button
        HomeFragmentView.findViewById(R.id.cnl_ll_share).setOnClickListener(v -> {
            // The drawer closes before the send intent is launched; any failure, such as no app
            // handling text/plain, is shown as a toast.
            drawer.closeDrawer(Gravity.LEFT);
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Download " + getResources().getString(R.string.app_name) + " : " + UpdateDialog.UPDATE_LINK);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });

        //left navigation rate us button
        HomeFragmentView.findViewById(R.id.cnl_ll_rate_us).setOnClickListener(v -> {
            try {
                // Opens the store listing through the market scheme; if no app handles it,
                // startActivity throws and the toast is shown.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.vpnclient")));
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });

        //left navigation privacy policies button
        HomeFragmentView.findViewById(R.id.cnl_ll_privacy_policies).setOnClickListener(v -> {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The privacy URL comes from AppConfigs.APP_DATA; a failure reading the key or
                // opening it ends in the same toast.
                i.setData(Uri.parse(AppConfigs.APP_DATA.getString("privacy_policies_url")));
                startActivity(i);
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });

        //long click on settings menu button
        HomeFragmentView.findViewById(R.id.fh_ib_settings).setOnLongClickListener(v -> {
            // Returning true consumes the long press, so no ordinary click follows it.
            changeFragmentListener.changeFragment(HomeFragment.this, new LogFragment(), "LogFragment", false);
            return true;
        });
    }

    /**
     * CONNECTING is set first so that further taps hit the cancel branch. Any running tunnel is
     * then stopped, so each attempt starts fresh.
     */
    private void prepareConnection() {
        setFragmentState(VPN_CONNECTING, "Checking Network...");
        stopConnection();
        if (NetworkUtils.isNetworkConnected(requireContext())) {
            // VpnService.prepare returns null once the user has approved this app; otherwise its
            // intent shows the system consent dialog, whose answer lands in
            // activityResultLauncher.
            Intent intent = VpnService.prepare(requireContext());
            if (intent != null) {
                activityResultLauncher.launch(intent);
            } else {
                startConnection();
            }
        } else {
            Toast.makeText(requireContext(), "no internet access", Toast.LENGTH_SHORT).show();
            setFragmentState(VPN_DISCONNECTED, "No Internet");
        }
    }

    /**
     * Blocked apps are read from keys "0", "1" … up to size-1; a missing key adds the string
     * "null". The remote list is appended. If building the list fails, that is logged and the
     * connection still starts with what was collected. Any failure reading or decoding the
     * selected server means StartV2ray is not called; an error is shown and the UI is reset.
     */
    private void startConnection() {
        try {
            SharedPreferences preferences = requireContext().getSharedPreferences("blockedAppList", Context.MODE_PRIVATE);
            ArrayList<String> savedList = new ArrayList<>();
            try {
                Map<String, ?> allEntries = preferences.getAll();
                // Keys are probed by index up to the entry count. With entries under "0", "1" and
                // "5", the count is 3, so "0", "1" and "2" are read: "2" yields "null" and "5" is
                // never read.
                for (int i = 0; i < allEntries.size(); i++) {
                    savedList.add(String.valueOf(allEntries.get(String.valueOf(i))));
                }
                savedList.addAll(BlockedAppsUtils.REMOTE_BLOCKED_APPS);
            } catch (Exception e) {
                Log.e("Blocked_Apps_Exception", e.toString());
            }
            // The server config is stored Base64-encoded under vpn_server_config and decoded
            // before use; the English title is passed along with it.
            String serverConfig = CryptoUtils.Base64Decode(ServersUtils.SELECTED_SERVER.getString("vpn_server_config"));
            // The application context is passed rather than the activity, so the start call does
            // not hold on to this screen.
            V2rayController.StartV2ray(requireContext().getApplicationContext(), ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"), serverConfig, savedList);
        } catch (Exception e) {
            Toast.makeText(requireContext(), "Internet or server error.", Toast.LENGTH_LONG).show();
            setFragmentState(VPN_DISCONNECTED, "Server Error");
        }
    }

    /**
     * prepareConnection calls this before every attempt, not only on a real disconnect. The
     * dialog's shared native ad is destroyed only when this fragment also holds
     * disconnectNativeAd.
     */
    private void stopConnection() {
        V2rayController.StopV2ray(requireContext().getApplicationContext());
        //destroy ads
        if (homeNativeAd != null) {
            homeNativeAd.destroy(HomeFragmentView.findViewById(R.id.fh_native_ads_holder));
        }
        if (disconnectNativeAd != null) {
            disconnectNativeAd.destroy();
            if (DisconnectDialog.disconnectNativeAds != null) {
                DisconnectDialog.disconnectNativeAds.destroy();
            }
        }
    }

    //refresh server info when returning to this fragment
    @Override
    public void onResume() {
        // SELECTED_SERVER can change while ServersFragment is shown, so the name and flag are
        // reread on each return.
        updateServerInfo();
        super.onResume();
    }

    /**
     * isConnectionUnderTest blocks a second test while one waits for its delay result.
     * isConnectionTestFinished makes later CONNECTED broadcasts skip the test. A move to
     * DISCONNECTED in setFragmentState clears the second flag.
     */
    private boolean isConnectionUnderTest = false, isConnectionTestFinished = false;

    /**
     * Runs off the UI thread when started from the receiver. With AUTO_SELECT_SERVER_ON_TIMEOUT
     * off, it only posts loadAfterConnectAds to the UI thread.
     */
    private void testConnection() {
        try {
            if (ServersUtils.AUTO_SELECT_SERVER_ON_TIMEOUT) {
                if (isConnectionUnderTest) {
                    return;
                } else if (!isConnectionTestFinished) {
                    isConnectionUnderTest = true;
                    setFragmentState(VPN_CONNECTING, "Testing Connection...");
                    V2rayController.getConnectedV2rayServerDelay(requireContext(), result -> {
                        // If the user cancelled while the test ran, the result is ignored, but the
                        // test is still marked finished so it is not started again.
                        if (isStopConnectionRequested) {
                            isConnectionUnderTest = false;
                            isConnectionTestFinished = true;
                            return;
                        }
                        //a delay of -1 means the server did not respond
                        if (result != null && result.contains("-1")) {
                            // On a failed delay the tunnel is stopped and another server is
                            // chosen; the flags below still mark this test finished.
                            stopConnection();
                            changeServerAndReconnect();
                        } else {
                            loadAfterConnectAds();
                        }
                        isConnectionUnderTest = false;
                        isConnectionTestFinished = true;
                    });
                } else {
                    loadAfterConnectAds();
                }
            } else {
                requireActivity().runOnUiThread(this::loadAfterConnectAds);
            }
        } catch (Exception e) {
            requireActivity().runOnUiThread(() -> {
                Toast.makeText(requireContext(), "Could`nt check connection!", Toast.LENGTH_SHORT).show();
                stopConnection();
            });
        }
    }

    /**
     * ServersUtils.ChangeSelectedServer picks another server, and the name is refreshed at once
     * and again after 200 ms. After 1200 ms, prepareConnection runs again and rechecks the network
     * and VPN consent before starting.
     */
    private void changeServerAndReconnect() {
        try {
            Toast.makeText(requireContext(), "Optimizing Server Selection Please Wait...", Toast.LENGTH_SHORT).show();
            setFragmentState(VPN_CONNECTING, "Changing Server..");
            ServersUtils.ChangeSelectedServer();
            updateServerInfo();
            new Handler().postDelayed(this::updateServerInfo, 200);
            new Handler().postDelayed(this::prepareConnection, 1200);
        } catch (Exception e) {
            stopConnection();
            Toast.makeText(requireContext(), "Internet or server error.", Toast.LENGTH_LONG).show();
        }
    }

    private void updateServerInfo() {
        try {
            tvServerName.setText(ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"));
            // The logo is set first, so the previous server's flag is not left showing while the
            // new one downloads.
            ivServerFlag.setImageResource(R.drawable.ic_logo_effected);
            HttpRequestWrapper.LoadImageFromURL(requireActivity(), ServersUtils.SELECTED_SERVER.getString("vpn_server_flag"), ivServerFlag);
        } catch (Exception e) {
            Log.e("Server_Info_Exception", e.toString());
        }
    }

    /**
     * Sets the shared state at once on the calling thread, which may be a worker thread, and posts
     * the view changes to the UI thread. Once the fragment is detached, requireActivity throws and
     * the catch drops the view update, but the state field has already changed.
     */
    private void setFragmentState(int state, String statusMessage) {
        VPN_CONNECTION_STATE = state;
        try {
            requireActivity().runOnUiThread(() -> {
                switch (state) {
                    case VPN_DISCONNECTED:
                        // Leaving any other state for DISCONNECTED resets the after-connect ad and
                        // test flags, so the next connection is tested and shows its ads again;
                        // repeated DISCONNECTED calls leave them alone.
                        if (LAST_VPN_CONNECTION_STATE != VPN_DISCONNECTED) {
                            LAST_VPN_CONNECTION_STATE = VPN_DISCONNECTED;
                            isAfterConnectAdsLoaded = false;
                            isConnectionTestFinished = false;
                        }
                        btnConnecting.setImageResource(R.drawable.btn_disconnected);
                        btnConnecting.setVisibility(View.VISIBLE);
                        btnConnection.setVisibility(View.INVISIBLE);
                        statistic.setVisibility(View.INVISIBLE);
                        HomeFragmentView.findViewById(R.id.fh_ll_connection_status).setVisibility(View.INVISIBLE);
                        break;
                    case VPN_CONNECTED:
                        // The animation is set and played only on entering CONNECTED, so repeated
                        // calls do not restart it.
                        if (LAST_VPN_CONNECTION_STATE != VPN_CONNECTED) {
                            LAST_VPN_CONNECTION_STATE = VPN_CONNECTED;
                            btnConnection.setAnimation(R.raw.btn_connected);
                            btnConnection.playAnimation();
                        }
                        btnConnecting.setVisibility(View.INVISIBLE);
                        btnConnection.setVisibility(View.VISIBLE);
                        statistic.setVisibility(View.VISIBLE);
                        HomeFragmentView.findViewById(R.id.fh_ll_connection_status).setVisibility(View.VISIBLE);
                        // With a repeat count above 1, progress jumps straight to the final frame.
                        if (btnConnection.getRepeatCount() > 1) {
                            btnConnection.setProgress(1.0f);
                        }
                        break;
                    case VPN_CONNECTING:
                        if (LAST_VPN_CONNECTION_STATE != VPN_CONNECTING) {
                            LAST_VPN_CONNECTION_STATE = VPN_CONNECTING;
                            btnConnection.setAnimation(R.raw.btn_connecting);
                            btnConnection.playAnimation();
                        }
                        btnConnecting.setVisibility(View.INVISIBLE);
                        btnConnection.setVisibility(View.VISIBLE);
                        statistic.setVisibility(View.INVISIBLE);
                        HomeFragmentView.findViewById(R.id.fh_ll_connection_status).setVisibility(View.INVISIBLE);
                        if (btnConnection.getRepeatCount() > 1) {
                            btnConnection.setProgress(1.0f);
                        }
                        break;
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * isAfterConnectAdsOnRun stops a second ad round from starting while one is open;
     * isAfterConnectAdsLoaded means the round for this connection is done.
     */
    private boolean isAfterConnectAdsOnRun = false, isAfterConnectAdsLoaded = false;

    /**
     * The connected UI appears only when the interstitial fails to load or is dismissed; until
     * then the state stays CONNECTING with the process dialog shown.
     */
    private void loadAfterConnectAds() {
        if (isAfterConnectAdsLoaded) {
            setFragmentState(VPN_CONNECTED, "Connection Secure");
        } else {
            if (!isAfterConnectAdsOnRun) {
                Log.e("loadAfterConnectAds", "step 1");
                isAfterConnectAdsOnRun = true;
                processDialog.show();
                homeNativeAd = new AdmobNativeAds(requireActivity(), requireContext(), "home_native_ads", true, (adLoaded, nativeAds) -> {
                    if (adLoaded) {
                        homeNativeAd.populateUnifiedNativeAdView(nativeAds, HomeFragmentView.findViewById(R.id.fh_native_ads_holder));
                    }
                });
                // Stored in DisconnectDialog's static field so the confirmation dialog shown
                // before disconnecting can display it.
                disconnectNativeAd = new AdmobNativeAds(requireActivity(), requireContext(), "disconnect_dialog_native_ads", false, (adLoaded, nativeAds) -> {
                    if (adLoaded) {
                        DisconnectDialog.disconnectNativeAds = nativeAds;
                    }
                });
                new AdmobInterstitialAds(requireContext(), requireActivity(), "main_after_connect", false, new AdmobInterstitialAds.InterstitialAdListener() {
                    @Override
                    public void onInterstitialAdLoaded(boolean interstitialAdLoaded, InterstitialAd interstitialAd) {
                        processDialog.dismiss();
                        // When an ad is shown, the flags are set in onInterstitialAdShowDone
                        // instead.
                        if (interstitialAdLoaded) {
                            interstitialAd.show(requireActivity());
                        } else {
                            isAfterConnectAdsOnRun = false;
                            isAfterConnectAdsLoaded = true;
                            setFragmentState(VPN_CONNECTED, "Connection Secure");
                        }
                    }

                    @Override
                    public void onInterstitialAdShowDone() {
                        processDialog.dismiss();
                        isAfterConnectAdsOnRun = false;
                        isAfterConnectAdsLoaded = true;
                        setFragmentState(VPN_CONNECTED, "Connection Secure");
                    }
                });
            }
        }
    }

    /**
     * Reloads the home native ad, then shows an interstitial before the disconnect confirmation.
     * The tunnel stops only if the user confirms, and the UI changes when the DISCONNECTED
     * broadcast arrives.
     */
    private void loadBeforeDisconnectAds() {
        processDialog.show();

        homeNativeAd = new AdmobNativeAds(requireActivity(), requireContext(), "home_native_ads", true, (adLoaded, nativeAds) -> {
            if (adLoaded) {
                homeNativeAd.populateUnifiedNativeAdView(nativeAds, HomeFragmentView.findViewById(R.id.fh_native_ads_holder));
            }
        });

        new AdmobInterstitialAds(requireContext(), requireActivity(), "main_before_disconnect", false, new AdmobInterstitialAds.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoaded(boolean interstitialAdLoaded, InterstitialAd interstitialAd) {
                processDialog.dismiss();
                if (interstitialAdLoaded) {
                    interstitialAd.show(requireActivity());
                } else {
                    new DisconnectDialog(requireActivity(), () -> stopConnection());
                }
            }

            @Override
            public void onInterstitialAdShowDone() {
                processDialog.dismiss();
                new DisconnectDialog(requireActivity(), () -> stopConnection());
            }
        });
    }

    @Override
    public void onDestroy() {
        // Unregistered from the activity it was registered on. The ads are then freed as in
        // stopConnection, but the tunnel is left running.
        requireActivity().unregisterReceiver(mainBroadcastReceiver);
        //destroy ads
        if (homeNativeAd != null) {
            homeNativeAd.destroy(HomeFragmentView.findViewById(R.id.fh_native_ads_holder));
        }
        if (disconnectNativeAd != null) {
            disconnectNativeAd.destroy();
            if (DisconnectDialog.disconnectNativeAds != null) {
                DisconnectDialog.disconnectNativeAds.destroy();
            }
        }
        super.onDestroy();
    }
}
