/*
 * Finds devices on the local network over UDP and lists them so the user can pick one to control.
 * While the activity is in the foreground, a sender thread broadcasts a JSON query each round and
 * a receiver thread collects replies on the same socket. Both threads hand their map changes to
 * the UI thread, which rebuilds the sorted list each round from the last two rounds of replies.
 * onPause stops both threads and closes the socket, and onResume starts new ones. Tapping a device
 * points remote playback at port 8080 on that device and opens MainActivity.
 */
package fm.whistle.client;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import fm.whistle.InfoService;
import fm.whistle.WhistleApplication;
import fm.whistle.WhistleRemotePlayback;
import fm.whistle.remote.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.vlc.gui.MainActivity;
import org.videolan.vlc.gui.view.DividerItemDecoration;

public class DiscoverDevices extends AppCompatActivity {
    /**
     * Opened anew by each onResume on a system-chosen port; sender and receiver share it, so
     * replies come back to the port the query left from.
     */
    DatagramSocket client = null;
    /**
     * Replies gathered in the current round, keyed by ip with the ssid as title; deviceMapCache
     * holds the round before, and deviceMapAll is scratch space for merging the two.
     */
    HashMap<String, String> deviceMap = new HashMap();
    HashMap<String, String> deviceMapCache = new HashMap();
    HashMap<String, String> deviceMapAll = new HashMap();
    /**
     * Backing list of the adapter, cleared and refilled in place so the adapter shows the change
     * after notifyDataSetChanged.
     */
    ArrayList<DeviceItem> deviceItems = new ArrayList<>();
    private RecyclerView deviceListView;
    private LinearLayoutManager mLayoutManager;
    BaseQuickAdapter mAdapter;
    private Thread queryThread = null;
    private Thread queryReceiveThread = null;
    /**
     * volatile so the worker threads see the false that onPause writes and leave their loops.
     */
    volatile boolean shouldDiscover = true;


    protected void onResume() {
        super.onResume();
        shouldDiscover = true;
        try {
            this.client = new DatagramSocket();
            if (this.queryThread == null) {
                this.queryThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Limited broadcast to port 8889, or the discovery address when set.
                            InetAddress queryAddress = InetAddress.getByName(InfoService.discoveryAddress() != null ? InfoService.discoveryAddress() : "255.255.255.255");
                            JSONObject json = DiscoverDevices.getQueryJson();
                            byte[] sendData = json.toString().getBytes();
                            DatagramPacket sendPacket = new DatagramPacket(sendData,
                                    sendData.length, queryAddress, 8889);
                            // Each round lasts about two and a half seconds: three sends 500 ms
                            // apart, then a 1000 ms pause.
                            while(shouldDiscover) {
                                try {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Runs on the UI thread, as does the receiver's put,
                                            // so the maps and the list are only changed there. The
                                            // list shows replies from the previous round and the
                                            // round before; where an ip is in both, the older
                                            // title is kept because deviceMapCache is added last.
                                            deviceItems.clear();
                                            deviceMapAll.clear();
                                            deviceMapAll.putAll(deviceMap);
                                            deviceMapAll.putAll(deviceMapCache);
                                            Iterator entries = deviceMapAll.entrySet().iterator();
                                            while (entries.hasNext()) {
                                                Map.Entry entry = (Map.Entry) entries.next();
                                                DeviceItem item = new DeviceItem();
                                                item.ip = entry.getKey().toString();
                                                item.title = entry.getValue().toString();
                                                deviceItems.add(item);
                                            }
                                            Collections.sort(deviceItems, new DeviceItemComparator());
                                            mAdapter.notifyDataSetChanged();

                                            Log.v("DiscoverDevices", "CLIENT send broadcast query for discovering:" + json.toString());
                                            // Rotates the rounds: a device that replies in round 1
                                            // is listed at the start of rounds 2 and 3, and if it
                                            // stays silent it is gone at the start of round 4.
                                            deviceMapCache = deviceMap;
                                            deviceMap = new HashMap<String, String>();
                                        }
                                    });
                                    for (int i = 0; i < 3; i++) {
                                        // send the query three times each round; a failed send
                                        // is logged and the round keeps its pace
                                        try {
                                            client.send(sendPacket);
                                        } catch (IOException e) {
                                            Log.e("DiscoverDevices", "CLIENT send error:" + e.getMessage());
                                        }
                                        Thread.sleep(500);
                                    }
                                    Thread.sleep(1000);
                                } catch (Exception ie) {
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("DiscoverDevices", "Client send thread error, exit:" + e.getMessage());
                        }
                    }
                });
            }
            this.queryThread.start();

        } catch (Exception e) {
            Log.e("DiscoverDevices", "create client socket failed");
        }

        try {
            if (this.queryReceiveThread == null) {
                this.queryReceiveThread = new Thread(new Runnable() {
                    public void run() {
                        while(shouldDiscover) {
                            try {
                                // A fresh buffer for each packet; receive cuts a longer reply to
                                // this length.
                                byte[] recvBuf = new byte[8096];
                                DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);
                                // Blocks until a reply arrives; closing the socket in onPause
                                // makes it throw, which is logged before the loop checks
                                // shouldDiscover and ends.
                                DiscoverDevices.this.client.receive(recvPacket);
                                String recvStr = new String(recvPacket.getData(), 0, recvPacket.getLength());
                                String ipAddress = recvPacket.getAddress().toString();
                                Log.i("DiscoverDevices", "CLIENT receive " + recvStr + " from " + ipAddress);

                                // Text that is not JSON throws here and is only logged, so the
                                // loop moves on to the next packet.
                                final JSONObject json = new JSONObject(recvStr);

                                // Only replies whose model is "whistle" count; a device is keyed
                                // by the ipaddr it reports, not by the packet's source address,
                                // and a missing ssid shows as Unknown.
                                if (!json.optString("model", "").equals("whistle")) {
                                    continue;
                                }

                                final String ip = json.optString("ipaddr", "");
                                final String title = json.optString("ssid", "Unknown");
                                // A reply without ipaddr is dropped, so every stored key is
                                // non-empty.
                                if (!ip.equals("")) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            deviceMap.put(ip, title);
                                        }

                                    });
                                }
                            } catch (Exception ie) {
                                Log.e("DiscoverDevices", "CLIENT receive thread error:" + ie.getMessage());
                            }
                        }
                    }
                });
                this.queryReceiveThread.start();
            }
        } catch (Exception e) {
            Log.e("DiscoverDevices", "start client receive thread failed");
        }
    }

    protected void onPause() {
        super.onPause();
        // don't query device when app is in background.
        shouldDiscover = false;
        // Closing the socket wakes the receiver out of receive, and interrupting wakes the sender
        // out of sleep. The next onResume opens a new socket, and nulling both threads makes it
        // start new ones.
        if (this.client != null) this.client.close();
        if (this.queryThread != null) {
            this.queryThread.interrupt();
            this.queryThread = null;
        }
        if (this.queryReceiveThread != null) {
            this.queryReceiveThread.interrupt();
            this.queryReceiveThread = null;
        }
        Log.i("DiscoverDevices", "!!!! client query stopped");
    }

    /**
     * Builds the query payload {"cmd":1,"client":"android"}, sent unchanged in every round.
     */
    static JSONObject getQueryJson() {
        JSONObject queryJson = null;
        try {
            queryJson = new JSONObject();
            queryJson.put("cmd", 1);
            queryJson.put("client", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return queryJson;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WhistleApplication.remoteMode = true;
        // Translucent status and navigation bars exist only from KitKat on, so older versions keep
        // the default window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setContentView(R.layout.activity_discover_devices);

        this.deviceListView = (RecyclerView) this.findViewById(R.id.devicelist);
        this.deviceListView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.mLayoutManager = layoutManager;
        this.deviceListView.setLayoutManager(this.mLayoutManager);
        this.deviceListView.addItemDecoration(new DividerItemDecoration(this));
        this.mAdapter = new QuickAdapter();
        this.deviceListView.setAdapter(this.mAdapter);
        View emptyView = this.getLayoutInflater().inflate(R.layout.device_list_empty, (ViewGroup) this.deviceListView.getParent(), false);
        // Shown by the adapter while deviceItems is empty, for example before the first replies
        // arrive.
        this.mAdapter.setEmptyView(emptyView);
        this.mAdapter.setOnRecyclerViewItemClickListener(new BaseQuickAdapter.OnRecyclerViewItemClickListener() {
            public final void onItemClick(int position) {
                DeviceItem item = DiscoverDevices.this.deviceItems.get(position);
                final String ip = item.ip;
                if (!ip.equals("")) {
                    WhistleApplication.remoteBaseURL = "http://" + ip + ":8080";
                    WhistleRemotePlayback.getInstance().setBaseUrl("http://" + ip + ":8080");
                    Intent intent = new Intent(DiscoverDevices.this.getApplicationContext(), MainActivity.class);
                    DiscoverDevices.this.startActivity(intent);
                }
            }
        });
    }

    /**
     * Orders devices by title with String.compareTo, which is case-sensitive: "Kitchen" sorts
     * before "den" because upper-case letters come before lower-case ones.
     */
    final class DeviceItemComparator implements Comparator {
        public int compare(Object first, Object second) {
            DeviceItem firstItem = (DeviceItem) first;
            DeviceItem secondItem = (DeviceItem) second;
            return firstItem.title.compareTo(secondItem.title);
        }
    }

    /**
     * One row of the list: ip is the address the device reported and title its ssid.
     */
    final class DeviceItem {
        public String ip;
        public String title;
    }

    /**
     * Shares deviceItems with the activity, so it shows whatever the last rebuild left there, one
     * row per device with only the title.
     */
    private final class QuickAdapter extends BaseQuickAdapter<DeviceItem> {
        public QuickAdapter() {
            super(R.layout.discover_devices_item, DiscoverDevices.this.deviceItems);
        }

        protected final void convert(BaseViewHolder holder, DeviceItem item) {
            holder.setText(R.id.title, item.title);
        }
    }
}
