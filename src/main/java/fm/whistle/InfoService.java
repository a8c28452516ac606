/*
 * Background service that answers discovery queries on the local network. onStartCommand opens a
 * UDP multicast socket and starts a thread that reads JSON requests. A request with cmd 1 gets a
 * JSON reply with the host name and the stored IPv4 address, sent back to the sender's address and
 * port. A connectivity receiver refreshes that address on network changes. The volatile
 * mHostAddress and exit fields carry state between the main thread and the listener thread.
 */
package fm.whistle;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoService extends Service {
    public final String TAG = "";
    private final short mPort = 8889;
    private String mHostName = "";
    /**
     * Written by the receiver on the main thread and read by the listener thread when a reply is
     * built, hence volatile. It stays empty until the receiver first stores an address.
     */
    private volatile String mHostAddress = "";
    private final int GET_IP_FAIL = 0;
    private final int GET_IP_SUC = 1;
    /**
     * true means stopped: the listener loop runs only after onStartCommand clears it, and
     * onDestroy sets it again.
     */
    private volatile boolean exit = true;
    MulticastSocket server = null;

    protected final class Binder extends android.os.Binder {

    }

    private final class NetworkChangeReceiver extends BroadcastReceiver {
        private NetworkChangeReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public final void onReceive(Context context, Intent intent) {
            // Only connectivity changes are handled. When there is no active network the stored
            // address is kept, not cleared.
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    if (info == null) {
                        Log.i(TAG, "network lost");
                        return;
                    }
                    // getIPAddressV4 can return an empty string, which then goes out unchanged in
                    // replies.
                    mHostAddress = getIPAddressV4();
                }
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    Binder mBinder = new Binder();
    NetworkChangeReceiver networkChangeReceiver;

    public int onStartCommand(Intent intent, int flags, int startId) {
        networkChangeReceiver = new NetworkChangeReceiver();
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        getApplicationContext().registerReceiver(networkChangeReceiver, intentFilter);

        exit = false;
        try {
            String address = discoveryAddress();
            // With a discovery address the socket binds to that address and never joins the group.
            // Without one it binds the port on all interfaces and joins the group so it receives
            // queries sent there.
            server = address != null ? new MulticastSocket(new InetSocketAddress(address, mPort)) : new MulticastSocket(mPort);
            InetAddress multAddress = InetAddress.getByName("239.0.0.1");
            // A TTL of 5 limits how many router hops outgoing multicast datagrams may take.
            server.setTimeToLive(5);
            if (address == null) server.joinGroup(multAddress);
            Log.v(TAG, "info service started!");
        } catch (Exception ex) {
            Log.e(TAG, "create multicast socket failed");
        }

        // answer discovery requests received on the multicast group
        new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] buf = new byte[8096];
                    DatagramPacket multicastPacket = new DatagramPacket(buf, buf.length);

                    // ends once onDestroy sets exit, or at once when no socket could be made
                    while (!exit && server != null) {
                        // Each pass gets a fresh 8096-byte buffer, and a longer datagram is cut to
                        // that length.
                        buf = new byte[8096];
                        multicastPacket = new DatagramPacket(buf, buf.length);
                        String multicast_packet_string = null;
                        try {
                            server.receive(multicastPacket);
                            // A failed receive leaves the string null. The parse below then
                            // throws, which is logged, and the loop goes on until exit is set.
                            multicast_packet_string = new String(multicastPacket.getData(), 0, multicastPacket.getLength());
                        } catch (Exception ex) {
                            Log.e(TAG, ex.toString());
                        }
                        JSONObject multicastJson = null;
                        try {
                            multicastJson = new JSONObject(multicast_packet_string);
                            // A request without cmd reads as 0, and like any value other than 1 it
                            // is parsed and ignored.
                            int cmd = multicastJson.optInt("cmd", 0);

                            switch (cmd) {
                                case 1:
                                    // built when the request comes, so it carries the current address
                                    JSONObject json_response = getServerResponseJson();
                                    String send_string = json_response.toString();
                                    byte send_data[] = send_string.getBytes();
                                    // The reply goes unicast to the request's source address and
                                    // port, not to the group.
                                    int port = multicastPacket.getPort();
                                    InetAddress address = multicastPacket.getAddress();
                                    DatagramPacket responsePacket = new DatagramPacket(send_data, send_data.length, address, port);
                                    server.send(responsePacket);
                                    break;

                                default:
                                    break;
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "receive json processing error");
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Multicast thread error, exit:" + ex.getMessage());
                }
            }
        }).start();

        return super.onStartCommand(intent, flags, startId);
    }

    public void onDestroy() {
        getApplicationContext().unregisterReceiver(networkChangeReceiver);
        // exit is set before the socket is closed. The close makes a blocked receive throw, the
        // inner catch logs it, and the loop test then sees exit and ends.
        exit = true;
        if (server != null) server.close();
        super.onDestroy();
    }

    /**
     * The one discovery setting, the Java system property whistle.discovery.address (for example
     * 127.0.0.1). When set, this service listens on that address without joining the group and
     * reports it as ipaddr, and DiscoverDevices sends its query there. Unset, discovery uses the
     * group, the broadcast address and the LAN address.
     */
    public static String discoveryAddress() {
        return System.getProperty("whistle.discovery.address");
    }

    /**
     * All values are strings, so JSONException is not expected. ssid carries the host name, and
     * ipaddr carries the discovery address when set, else whatever the receiver last stored,
     * possibly empty.
     */
    JSONObject getServerResponseJson() {
        JSONObject jsonServerResponse = null;
        try {
            jsonServerResponse = new JSONObject();
            jsonServerResponse.put("ssid", getHostName());
            jsonServerResponse.put("ipaddr", discoveryAddress() != null ? discoveryAddress() : mHostAddress);
            jsonServerResponse.put("broadcast", "");
            jsonServerResponse.put("sn", "");
            jsonServerResponse.put("version", "0.1");
            jsonServerResponse.put("model", "whistle");
            jsonServerResponse.put("token", "");
        } catch (JSONException jsonexception) {
        }
        return jsonServerResponse;
    }

    /**
     * Get the last IPv4 address found on an up, non-loopback, non-point-to-point interface
     * @return  address or empty string
     */
    private String getIPAddressV4() {
        String host = "";
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (intf.isLoopback()) continue;
                if (intf.isPointToPoint()) continue;
                if (!intf.isUp()) continue;

                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr instanceof Inet4Address) {
                        host = ((Inet4Address) addr).getHostAddress();
                        // Refreshes mHostName as a side effect; replies call getHostName directly
                        // and do not read this field.
                        mHostName = getHostName();
                    }
                }
            }
        } catch (Exception ex) {
            Log.i(TAG, "Failed to get network interfaces", ex);
        }
        return host;
    }

    private static String getHostName()
    {
        String hostname = "";
        try {
            // Calls Build's declared static getString(String) by reflection to read the
            // net.hostname property. Any failure, including a null result whose toString throws,
            // leaves the empty string.
            Method get = Build.class.getDeclaredMethod("getString", String.class);
            get.setAccessible(true);
            hostname = get.invoke(null, "net.hostname").toString();
        }
        catch (Exception e) { }

        return hostname;
    }

}
