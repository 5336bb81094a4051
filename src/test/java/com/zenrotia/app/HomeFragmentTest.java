/*
 * Robolectric tests that drive the real MainActivity and HomeFragment through taps, dialogs and
 * the paused main looper, running the VPN service by hand. Each test starts from statics reset in
 * setUp and calls servers() to write its own server list into APP_DATA before launch(), because
 * MainActivity reads the data and picks the server at creation. Service broadcasts, background
 * image loads and delay checks all post work to the main looper, so the helpers idle it after each
 * action, and await polls when the work comes from other threads. tearDown stops any service still
 * running and closes the socket.
 */
package com.zenrotia.app;

import static com.zenrotia.app.fragments.HomeFragment.VPN_CONNECTED;
import static com.zenrotia.app.fragments.HomeFragment.VPN_CONNECTING;
import static com.zenrotia.app.fragments.HomeFragment.VPN_DISCONNECTED;
import static com.zenrotia.lib.v2ray.ConnectionStates.V2RAY_DISCONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.sun.net.httpserver.HttpServer;
import com.zenrotia.app.fragments.HomeFragment;
import com.zenrotia.app.utils.AppConfigs;
import com.zenrotia.app.utils.ServersUtils;
import com.zenrotia.lib.v2ray.V2rayController;
import com.zenrotia.lib.v2ray.V2rayVPNService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.BooleanSupplier;

/** Drives HomeFragment in MainActivity; a local listening socket stands for a V2Ray server. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Port 0 lets the system pick a free port, bound to loopback only with a backlog of 50; as a
     * field initializer it is the reason the constructor declares Exception.
     */
    private final ServerSocket listening = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private MainActivity activity;

    public HomeFragmentTest() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        // These statics outlive a single test. MainActivity reads no resource while APP_DATA is
        // set and keeps any non-null SELECTED_SERVER, so these resets make each launch start
        // disconnected on the first server of this test's data.
        HomeFragment.VPN_CONNECTION_STATE = HomeFragment.LAST_VPN_CONNECTION_STATE = VPN_DISCONNECTED;
        AppConfigs.APP_DATA = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/res/raw/app_data.json"))));
        ServersUtils.SELECTED_SERVER = null;
        // A null prepare result makes VpnService.prepare report consent as already given, so a tap
        // on connect goes straight to starting the service.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() throws Exception {
        // Stopping here keeps the static service instance and the connection state from reaching
        // the next test.
        V2rayController.StopV2ray(RuntimeEnvironment.getApplication());
        listening.close();
    }

    /**
     * Replaces the server list with one entry per port; each config's only outbound points at the
     * loopback address on that port.
     */
    private void servers(int... ports) throws Exception {
        JSONArray servers = new JSONArray();
        for (int port : ports) {
            String config = "{\"outbounds\":[{\"settings\":{\"vnext\":[{\"address\":\"127.0.0.1\",\"port\":" + port + "}]}}]}";
            // The title uses the index before put, so servers(a, b) gives "Server 0" and "Server
            // 1". The config is encoded in the standard Base64 alphabet with padding, which
            // Base64.DEFAULT decoding accepts.
            servers.put(new JSONObject().put("vpn_server_en_title", "Server " + servers.length()).put("vpn_server_flag", "")
                    .put("vpn_server_config", Base64.getEncoder().encodeToString(config.getBytes())));
        }
        AppConfigs.APP_DATA.put("servers", servers);
    }

    private void launch() {
        // setupActivity takes the activity through create, start and resume; idle() then runs the
        // fragment work that was posted.
        activity = Robolectric.setupActivity(MainActivity.class);
        idle();
    }

    private static void idle() {
        // The paused looper runs posted tasks only when idled, so every helper that acts calls
        // this afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Plays the system's part: runs the VPN service that the app started. */
    private static void runService() {
        // Takes the intent the app passed to startService through V2rayController.StartV2ray. The
        // service then runs onStartCommand with flags 0 and start id 1, reporting connecting and
        // then connected, or disconnected if setup fails.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(V2rayVPNService.class, started).create().startCommand(0, 1);
        idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms give about 5 s; each round idles the looper so results
        // posted from other threads get delivered, and the final assertion fails the test when
        // time runs out.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void connect() throws Exception {
        tap(R.id.fh_iv_connection);
        runService();
        // The state changes only after the service's broadcast reaches HomeFragment through the
        // looper, hence the poll instead of a single check.
        await(() -> HomeFragment.VPN_CONNECTION_STATE == VPN_CONNECTED);
    }

    /** Also the start command of the README: it saves a screenshot of the home screen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startsOnHomeWithFirstServer() throws Exception {
        // With a null APP_DATA, MainActivity reads the shipped raw resource itself, so the
        // expected title is that of its first server.
        AppConfigs.APP_DATA = null;
        launch();
        assertEquals("Example Server", text(R.id.fh_tv_server_name));
        // A dialog must already be showing over the home screen at first launch.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes draw() produce real pixels in this ARGB_8888 bitmap; PNG is
        // lossless, so the quality of 100 has no effect.
        Bitmap screenshot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void connectsAndShowsSpeeds() throws Exception {
        servers(listening.getLocalPort());
        launch();
        connect();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fh_ll_connection_status).getVisibility());
        // The expected "0 KB/s" holds while both traffic counters stay below 1024, because the
        // service divides them by 1024 as integers.
        assertEquals("0 KB/s", text(R.id.fh_tv_upload));
        assertEquals("0 KB/s", text(R.id.fh_tv_download));
    }

    @Test
    public void cancelWhileConnectingIgnoresLateBroadcasts() throws Exception {
        servers(listening.getLocalPort());
        launch();
        tap(R.id.fh_iv_connection);
        // The tap alone sets the fragment to connecting; the service has not run, since runService
        // has not been called.
        assertEquals(VPN_CONNECTING, HomeFragment.VPN_CONNECTION_STATE);
        tap(R.id.fh_la_connection);
        // The cancel is confirmed while no service instance exists, so StopV2ray finds nothing to
        // stop.
        confirmDialog();
        // The service now starts and broadcasts only after the cancel, and the checks below
        // require the app to end disconnected with the connect button back.
        runService();
        assertEquals(V2RAY_DISCONNECTED, V2rayController.getConnectionState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fh_iv_connection).getVisibility());
    }

    @Test
    public void disconnectsAfterConfirm() throws Exception {
        servers(listening.getLocalPort());
        launch();
        connect();
        tap(R.id.fh_la_connection);
        confirmDialog();
        assertEquals(V2RAY_DISCONNECTED, V2rayController.getConnectionState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fh_iv_connection).getVisibility());
    }

    @Test
    public void serverThatDoesNotAnswerIsReplacedByTheNext() throws Exception {
        // Binding port 0 and closing at once leaves a port with nothing listening, so the first
        // server's connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        servers(closed.getLocalPort(), listening.getLocalPort());
        launch();
        tap(R.id.fh_iv_connection);
        runService();
        // The home screen must move on to the second server, index 0 to 1 in the list.
        await(() -> text(R.id.fh_tv_server_name).equals("Server 1"));
        // Moves the looper clock on by 1.3 s so that delayed work posted for the retry runs; the
        // second runService then takes the next started-service intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        runService();
        await(() -> HomeFragment.VPN_CONNECTION_STATE == VPN_CONNECTED);
    }

    @Test
    public void refusedConsentOrNoNetworkLeavesDisconnected() {
        launch();
        // A non-null prepare result makes connect ask for consent through an activity for result;
        // the loop answers the first ask with RESULT_CANCELED and the second with RESULT_OK.
        ShadowVpnService.setPrepareResult(new Intent());
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            tap(R.id.fh_iv_connection);
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, result, null);
            idle();
        }
        // Exactly two toasts are expected: the refusal text, then one beginning with "Permission
        // granted".
        assertTrue(ShadowToast.shownToastCount() == 2 && ShadowToast.showedToast("Permission not granted."));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permission granted"));
        // With no active network, NetworkUtils.isNetworkConnected returns false, and the tap must
        // end with the no-internet toast and the state still disconnected.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(R.id.fh_iv_connection);
        assertEquals("no internet access", ShadowToast.getTextOfLatestToast());
        assertEquals(VPN_DISCONNECTED, HomeFragment.VPN_CONNECTION_STATE);
    }

    @Test
    public void flagAndBannerLoadFromServer() throws Exception {
        byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/btn_disconnected.png"));
        // Port 0 picks a free loopback port; the handler answers every path with the same drawable
        // file and a fixed content length, so the flag and the banner both receive a decodable
        // image.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/image.png";
        servers(listening.getLocalPort());
        AppConfigs.APP_DATA.getJSONArray("servers").getJSONObject(0).put("vpn_server_flag", url);
        AppConfigs.APP_DATA.put("custom_banner", new JSONObject().put("image_url", url).put("link", "https://example.com/offer"));
        try {
            launch();
            ImageView flag = activity.findViewById(R.id.fh_iv_server_flag);
            ImageView banner = activity.findViewById(R.id.fh_custom_banner_ads);
            // Both images arrive from background threads; the banner's comes through
            // HttpRequestWrapper's thread and a runOnUiThread post. The check therefore polls
            // until the flag has the expected width and the banner has any image.
            await(() -> flag.getDrawable().getIntrinsicWidth() == 200 && banner.getDrawable() != null);
            // CustomBanner's click starts ACTION_VIEW with the banner's link, which the next
            // assertion reads back.
            tap(R.id.fh_custom_banner_ads);
            assertEquals("https://example.com/offer", shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            // stop(0) closes at once and sits in finally, so the server thread ends even when a
            // check fails.
            http.stop(0);
        }
    }

    @Test
    public void serverWithoutFlagStillShowsItsName() throws Exception {
        servers(listening.getLocalPort());
        // Without the flag key, the home screen must still show the server's title.
        AppConfigs.APP_DATA.getJSONArray("servers").getJSONObject(0).remove("vpn_server_flag");
        launch();
        assertEquals("Server 0", text(R.id.fh_tv_server_name));
    }

    @Test
    public void choosingAServerShowsItAndStopsTheConnection() throws Exception {
        // Both servers share the listening port, so the second one can connect as well.
        servers(listening.getLocalPort(), listening.getLocalPort());
        launch();
        connect();
        tap(R.id.fh_ll_servers_list);
        ((ListView) activity.getSupportFragmentManager().findFragmentByTag("ServersFragment").getView()).performItemClick(null, 1, 1);
        // 300 ms of looper time lets the back-stack pop, and the disconnect that the server change
        // sets off, finish before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Server 1", text(R.id.fh_tv_server_name));
        assertEquals(V2RAY_DISCONNECTED, V2rayController.getConnectionState());
        assertEquals(VPN_DISCONNECTED, HomeFragment.VPN_CONNECTION_STATE);
    }

    /** Plays the renderer's part, which draws no frames here: lets the drawer's slide run to its end. */
    private static void settle(DrawerLayout drawer) {
        // Sixty steps of 20 ms give the slide 1.2 s of looper time, and computeScroll advances the
        // drawer's scroller at each step.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    @Test
    public void drawerOpensAndCloses() {
        launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        tap(R.id.fh_ib_drawer);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        tap(R.id.cnl_iv_close);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void drawerLinksStartTheirIntents() {
        launch();
        // Each link starts an activity; getNextStartedActivity returns them in the order the taps
        // started them.
        tap(R.id.cnl_ll_share);
        assertEquals("Download Zenrotia VPN : https://play.google.com/store/apps/details?id=com.example.vpnclient",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        tap(R.id.cnl_ll_rate_us);
        assertEquals("market://details?id=com.example.vpnclient", shadowOf(activity).getNextStartedActivity().getDataString());
        tap(R.id.cnl_ll_privacy_policies);
        assertEquals("https://example.com/privacy", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void longPressOnSettingsShowsTheLog() {
        launch();
        // The long press opens LogFragment. Its log dump must contain the line that AdmobNativeAds
        // writes, as placement plus error message, when the home_native_ads load fails.
        activity.findViewById(R.id.fh_ib_settings).performLongClick();
        idle();
        ViewGroup log = (ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("LogFragment").getView();
        assertTrue(((TextView) log.getChildAt(0)).getText().toString().contains("home_native_ads: No fill."));
    }
}
