/*
 * Robolectric tests for BTReceiver. Each test registers the receiver on the application for
 * discovery, bond and link broadcasts, sends intents carrying a shadowed device, then drains the
 * main looper so onReceive has run before the asserts. The expected codes show the mapping:
 * discovery start gives 0, each found device gives 2 and discovery end gives 1 with a list of
 * distinct devices tagged listBT. Bond and link changes arrive with no tag. Without a listener, an
 * event is logged under BTWXModule instead.
 */
package com.dalsara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BTReceiverTest {
    final BTReceiver receiver = new BTReceiver();
    /**
     * The two lists stay parallel: index i holds the i-th event and the tag that came with it.
     */
    final List<JSONObject> events = new ArrayList<>();
    final List<String> tags = new ArrayList<>();
    BluetoothDevice speaker;

    @Before
    public void register() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        RuntimeEnvironment.getApplication().registerReceiver(receiver, filter);
        // The remote device comes from the shadowed default adapter, and the name is set so found
        // entries carry one.
        speaker = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(speaker).setName("Speaker");
    }

    void listen() {
        // Tests must call this before sending, or the receiver has no listener, which is the case
        // the last test covers.
        receiver.setListener((data, tag) -> {
            events.add(data);
            tags.add(tag);
        });
    }

    void send(String action, BluetoothDevice device) {
        // Discovery actions pass a null device, so EXTRA_DEVICE is absent from their intents.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Broadcasts are queued on the main looper; without idling it, the asserts would run
        // before onReceive.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void discoveryListsEachDeviceOnceWithItsBondState() {
        listen();
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(headset).setBondState(BluetoothDevice.BOND_BONDED);
        send(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        send(BluetoothDevice.ACTION_FOUND, speaker);
        send(BluetoothDevice.ACTION_FOUND, headset);
        // The speaker is found twice, so three found events arrive while the final list still
        // holds two devices.
        send(BluetoothDevice.ACTION_FOUND, speaker);
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        // Traced: started 0, three found 2, finished 1.
        assertEquals(List.of(0, 2, 2, 2, 1), events.stream().map(event -> event.getIntValue("code")).toList());
        assertEquals(List.of("listBT", "listBT", "listBT", "listBT", "listBT"), tags);
        List<BlueDevice> found = JSON.parseArray(events.get(4).getString("list"), BlueDevice.class);
        assertEquals(2, found.size());
        for (BlueDevice device : found) {
            // The bonded headset must carry the first status text and the unbonded speaker the
            // second.
            assertEquals(device.getAddress().equals(headset.getAddress()) ? "已配对" : "未配对", device.getStatus());
        }
        // After discovery finishes, the receiver is expected to start an SDP UUID fetch on the
        // found speaker.
        assertTrue("UUIDs are fetched once discovery ends", shadowOf(speaker).getFetchUuidsWithSdpCount() > 0);
    }

    @Test
    public void anEmptyDiscoverySendsAnEmptyList() {
        listen();
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        // With nothing found, the finish event still carries a list, serialized as an empty JSON
        // array.
        assertEquals("[]", events.get(0).getString("list"));
    }

    @Test
    public void bondAndLinkStatesBecomeCodesWithNoTag() {
        listen();
        for (int state : new int[]{BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED}) {
            shadowOf(speaker).setBondState(state);
            send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, speaker);
        }
        send(BluetoothDevice.ACTION_ACL_CONNECTED, speaker);
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, speaker);
        // Traced: BOND_NONE -200, BOND_BONDING 2, BOND_BONDED 200, ACL connected 200, ACL
        // disconnected -300.
        assertEquals(List.of(-200, 2, 200, 200, -300), events.stream().map(event -> event.getIntValue("code")).toList());
        assertTrue(tags.stream().allMatch(tag -> tag == null));
    }

    @Test
    public void withNoListenerBTWXModuleLogsTheEvents() {
        // No listen() call, so the event can only reach the log.
        send(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("BTWXModule");
        assertEquals(1, logged.size());
        assertTrue(logged.get(0).msg.startsWith("listBT"));
        assertNull(logged.get(0).throwable);
    }
}
