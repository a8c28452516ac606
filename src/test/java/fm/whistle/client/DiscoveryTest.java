package fm.whistle.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import fm.whistle.AppHost;
import fm.whistle.InfoService;
import fm.whistle.WhistleApplication;
import fm.whistle.remote.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.videolan.vlc.gui.MainActivity;

/** LAN discovery kept on this machine by the pom's whistle.discovery.address=127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    private static JSONObject ask(DatagramSocket socket, String query) throws Exception {
        byte[] data = query.getBytes("UTF-8");
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 8889));
        DatagramPacket reply = new DatagramPacket(new byte[8096], 8096);
        try {
            socket.receive(reply);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return new JSONObject(new String(reply.getData(), 0, reply.getLength(), "UTF-8"));
    }

    @Test
    public void listsThisDeviceAndOpensItRemotely() throws Exception {
        assertEquals("127.0.0.1", InfoService.discoveryAddress());
        AppHost.startService(InfoService.class);
        JSONObject info;
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            socket.setSoTimeout(1500);
            assertNull(ask(socket, "{\"cmd\":2}"));
            info = ask(socket, "{\"cmd\":1,\"client\":\"test\"}");
        }
        assertEquals("127.0.0.1", info.getString("ipaddr"));
        assertEquals("whistle", info.getString("model"));

        ActivityController<DiscoverDevices> controller = Robolectric.buildActivity(DiscoverDevices.class).setup();
        DiscoverDevices activity = controller.get();
        assertTrue(WhistleApplication.remoteMode);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.devicelist);
        // replies of one round are listed when the next round starts (about 2.5 s)
        assertTrue(AppHost.waitFor(() -> {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
            TextView title = row == null ? null : (TextView) row.itemView.findViewById(R.id.title);
            return activity.deviceItems.size() == 1 && title != null
                    && title.getText().toString().equals(info.optString("ssid"));
        }, 10000));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080", WhistleApplication.remoteBaseURL);
        controller.pause();
    }
}
