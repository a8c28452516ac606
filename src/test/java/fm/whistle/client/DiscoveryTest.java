package fm.whistle.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import fm.whistle.AppHost;
import fm.whistle.InfoService;
import fm.whistle.WhistleApplication;
import fm.whistle.remote.R;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
        // 8096-byte buffer; receive drops whatever part of a longer reply does not fit.
        DatagramPacket reply = new DatagramPacket(new byte[8096], 8096);
        try {
            socket.receive(reply);
        } catch (SocketTimeoutException e) {
            // A timeout means no answer, which the test expects for cmd 2.
            return null;
        }
        return new JSONObject(new String(reply.getData(), 0, reply.getLength(), "UTF-8"));
    }

    /** The threads that run code of the class's inner classes (its listener or its loops). */
    private static List<Thread> threadsOf(Class<?> cls) {
        List<Thread> threads = new ArrayList<>();
        // Each live thread's stack is scanned, and one frame of an inner class ($ after the class
        // name) is enough; the break keeps a thread from being added twice.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : thread.getValue())
                if (frame.getClassName().startsWith(cls.getName() + "$")) {
                    threads.add(thread.getKey());
                    break;
                }
        return threads;
    }

    /** Whether a thread still runs InfoService's listener. */
    private static boolean listening() {
        return !threadsOf(InfoService.class).isEmpty();
    }

    @Test
    public void listsThisDeviceAndOpensItRemotely() throws Exception {
        // The pom keeps discovery on loopback, so the socket below reaches the service on this
        // machine.
        assertEquals("127.0.0.1", InfoService.discoveryAddress());
        InfoService service = AppHost.startService(InfoService.class);
        JSONObject info;
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // The 1.5 s timeout bounds each ask, so the unanswered cmd 2 costs at most that long.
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

        // Clicking the device starts the remote MainActivity and sets the base URL from the
        // reply's address with port 8080.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080", WhistleApplication.remoteBaseURL);
        // a pause closes the socket and a resume opens another
        DatagramSocket client = activity.client;
        controller.pause();
        assertTrue(client.isClosed());
        controller.resume();
        assertFalse(activity.client.isClosed());
        controller.pause();

        service.onDestroy();
        // After onDestroy the listener thread must end within 3 s.
        assertTrue(AppHost.waitFor(() -> !listening(), 3000));
    }

    @Test
    public void failingSendsKeepTheRoundsPace() throws Exception {
        ActivityController<DiscoverDevices> controller = Robolectric.buildActivity(DiscoverDevices.class).setup();
        DiscoverDevices activity = controller.get();
        DatagramSocket open = activity.client;
        // Swapping in a closed socket makes every send throw while the loops keep running.
        activity.client = new DatagramSocket();
        activity.client.close();
        // every send fails now: the sender still sleeps between them instead of spinning
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        // At least two loop threads must be running before CPU time is sampled.
        assertTrue(AppHost.waitFor(() -> threadsOf(DiscoverDevices.class).size() >= 2, 3000));
        List<Thread> loops = threadsOf(DiscoverDevices.class);
        long cpu = 0;
        // Subtracting before and adding after yields the CPU the loops used over one second of
        // idling; under 200 ms shows they sleep rather than spin.
        for (Thread loop : loops) cpu -= bean.getThreadCpuTime(loop.getId());
        AppHost.idle(1000);
        for (Thread loop : loops) cpu += bean.getThreadCpuTime(loop.getId());
        assertTrue(cpu + " ns", cpu < 200000000L);
        controller.pause();
        // The screen's original socket was swapped out, so the test closes it itself.
        open.close();
    }

    @Test
    public void aServiceThatCouldNotListenStopsCleanly() throws Exception {
        // Holding port 8889 first makes the service's bind fail; onDestroy must still leave no
        // listener thread behind.
        try (DatagramSocket taken = new DatagramSocket(8889, InetAddress.getByName("127.0.0.1"))) {
            InfoService service = AppHost.startService(InfoService.class);
            service.onDestroy();
            assertTrue(AppHost.waitFor(() -> !listening(), 3000));
        }
    }
}
