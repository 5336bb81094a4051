package libv2ray;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/*
 * Stand-in for the V2Ray core, the native proxy engine, which is not rebuilt here. It parses the
 * JSON config and refuses a bad one, measures the delay as the time of a TCP connect to the first
 * outbound's address and port, and passes no traffic, so its counters stay 0.
 */
public class V2RayCore {

    private final String address;
    private final int port;

    public V2RayCore(String config) throws JSONException {
        JSONObject settings = new JSONObject(config).getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings");
        JSONObject server = (settings.has("vnext") ? settings.getJSONArray("vnext") : settings.getJSONArray("servers")).getJSONObject(0);
        address = server.getString("address");
        port = server.getInt("port");
    }

    /** Milliseconds to connect to the first outbound, -1 when it does not answer. */
    public long measureDelay() {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), 5000);
            return (System.nanoTime() - start) / 1000000;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Uplink and downlink bytes since the last query. */
    public long[] queryTraffic() {
        return new long[]{0, 0};
    }
}
