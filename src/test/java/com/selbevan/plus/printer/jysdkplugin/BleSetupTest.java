/*
 * Drives the plugin's BLE scan and Wi-Fi setup calls through Host against four BlePrinterStandIn
 * radios that differ in company bytes, product bytes and whether they are already configured.
 * scan() starts searchBle, makes each radio advertise with P1 twice, and pumps; the tests then
 * check which radios are reported. They also check getBles, the outcomes of bleConfigNet, a
 * refused authentication and disConnectBle. codes() flattens the recorded events so whole
 * sequences can be compared, and each test ends by stopping the scan.
 */
package com.selbevan.plus.printer.jysdkplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import example.Host;
import standin.BlePrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class BleSetupTest {
    static final byte[] NO_COMPANY = {0x00, 0x00};
    static final byte[] PRODUCT_B003 = {0x03, (byte) 0xb0};
    Host host;
    BlePrinterStandIn p1, p2, setUp, watch;

    @Before
    public void start() {
        host = Host.start();
        p1 = radio("11:22:33:44:55:01", "P1", NO_COMPANY, PRODUCT_B003, false);
        // P2 uses different company and product bytes from P1 and is still expected in the scan
        // results, while the Watch is not.
        p2 = radio("11:22:33:44:55:02", "P2", new byte[]{0x00, (byte) 0xfc}, new byte[]{0x46, 0x06}, false);
        setUp = radio("11:22:33:44:55:03", "P3", NO_COMPANY, PRODUCT_B003, true);
        watch = radio("11:22:33:44:55:04", "Watch", NO_COMPANY, new byte[]{0x46, 0x06}, false);
    }

    @After
    public void stopScan() {
        // Stops the scan after each test so it does not outlast it.
        host.call("stopScanBle", null);
    }

    static BlePrinterStandIn radio(String mac, String name, byte[] company, byte[] product, boolean configured) {
        return new BlePrinterStandIn(mac, name, company, product, configured, "HomeNet", "secret123", new byte[]{127, 0, 0, 1});
    }

    void scan() {
        host.call("searchBle", null);
        Host.pump();
        // P1 advertises twice to check that each printer is reported once.
        for (BlePrinterStandIn radio : new BlePrinterStandIn[]{p1, p2, setUp, watch, p1}) {
            radio.advertise();
        }
        Host.pump();
    }

    List<String> codes() {
        List<String> codes = new ArrayList<>();
        for (JSONObject event : host.events) {
            // A device event becomes its code plus the MAC, e.g. "BLUETOOTH_ON_SCANNING
            // 11:22:33:44:55:01"; other events keep just the code.
            codes.add(event.getString("code") + (event.get("ble_device") instanceof String ? " " + event.get("ble_device") : ""));
        }
        return codes;
    }

    @Test
    public void searchBleReportsEachPrinterNotYetSetUpOnceAndStopFinishes() {
        scan();
        host.call("stopScanBle", null);
        Host.pump();
        // P3, which is set up already, and the Watch never appear, and P1 appears once despite two
        // adverts.
        assertEquals(List.of("BLUETOOTH_ON_SCAN_STARTED", "BLUETOOTH_ON_SCANNING 11:22:33:44:55:01",
                "BLUETOOTH_ON_SCANNING 11:22:33:44:55:02", "BLUETOOTH_ON_SCAN_FINISHED"), codes());
    }

    @Test
    public void scanFinishesAtItsTimeout() {
        scan();
        // Nothing stops this scan, so the finish event can only come from the scan's own timeout.
        assertNotNull("no stop: the scan ends at its timeout", host.await("BLUETOOTH_ON_SCAN_FINISHED"));
    }

    @Test
    public void getBlesListsTheLastScan() {
        scan();
        JSONObject answer = host.call("getBles", null);
        // The answer maps each reported name to its MAC and also lists them under "bles".
        assertEquals("11:22:33:44:55:01", answer.getString("P1"));
        assertEquals("11:22:33:44:55:02", answer.getString("P2"));
        assertEquals(2, answer.getJSONArray("bles").size());
    }

    JSONObject configure(String mac, String name, String pass) {
        return host.call("bleConfigNet", "{\"mac\":\"" + mac + "\",\"name\":\"" + name + "\",\"pass\":\"" + pass + "\"}");
    }

    @Test
    public void bleConfigNetGivesThePrinterWifiAndReportsItsAddress() {
        scan();
        configure(p1.mac, "HomeNet", "secret123");
        // Joining succeeds with the radio's own network and password, and the address reported is
        // the one the radio was given.
        JSONObject joined = host.await("ON_DEVICE_CONNECT_WLAN_SUCCESS");
        assertEquals("127.0.0.1", joined.getString("ip"));
        assertTrue(codes().containsAll(List.of("BLE_CONFIG_NET_ON_START_CONNECT", "BLE_CONFIG_NET_ON_CONNECTED",
                "BLE_CONFIG_NET_ON_AUTHENTICATED", "BLE_CONFIG_NET_ON_SEND_INFO", "ON_DEVICE_CONNECT_WLAN_CONNECTING")));
    }

    @Test
    public void bleConfigNetRules() {
        // Before any scan, an unknown MAC fails right away in the call's return value.
        assertEquals("an unknown MAC", "BLE_CONFIG_NET_FAILED", configure("00:00:00:00:00:00", "HomeNet", "secret123").getString("code"));
        scan();
        configure(p1.mac, "HomeNet", "12345");
        // A five-character password is refused before any link, with a message that starts with
        // "Wifi".
        assertEquals(0, host.await("BLE_CONFIG_NET_ON_START_FAILED").getString("s").indexOf("Wifi"));
        // A 34-byte network name is refused the same way, which makes the second start failure.
        configure(p1.mac, "a-network-name-longer-than-32-byte", "secret123");
        assertEquals(2, codes().stream().filter("BLE_CONFIG_NET_ON_START_FAILED"::equals).count());
        // P2's password is "secret123", so a wrong one lets setup run but ends in a failed WLAN
        // join.
        configure(p2.mac, "HomeNet", "wrong-password");
        assertNotNull(host.await("ON_DEVICE_CONNECT_WLAN_FAILED"));
        // Choosing a device earlier does not make an unknown MAC succeed.
        assertEquals("after a choice", "BLE_CONFIG_NET_FAILED", configure("00:00:00:00:00:00", "HomeNet", "secret123").getString("code"));
    }

    @Test
    public void refusedAuthenticationEndsTheSetUp() {
        scan();
        // Changing the radio's key id makes authentication fail: the event's "b" is false, every
        // GATT link is closed and no network info is sent.
        p1.keyId = new byte[]{9, 9, 9, 9, 9, 9};
        configure(p1.mac, "HomeNet", "secret123");
        JSONObject authenticated = host.await("BLE_CONFIG_NET_ON_AUTHENTICATED");
        assertFalse(authenticated.getBooleanValue("b"));
        assertTrue(shadowOf(p1.device).getBluetoothGatts().stream().allMatch(gatt -> shadowOf(gatt).isClosed()));
        assertFalse(codes().contains("BLE_CONFIG_NET_ON_SEND_INFO"));
    }

    @Test
    public void disConnectBleClosesTheChosenLinkOnce() {
        // With no chosen link, disconnecting fails.
        assertEquals("DISCONNECT_BLE_FAILED", host.call("disConnectBle", null).getString("code"));
        scan();
        configure(p1.mac, "HomeNet", "secret123");
        assertEquals("INVOKE_DISCONNECT_BLE", host.call("disConnectBle", null).getString("code"));
        assertTrue(shadowOf(shadowOf(p1.device).getBluetoothGatts().get(0)).isClosed());
        // The link was already closed, so a second disconnect fails.
        assertEquals("DISCONNECT_BLE_FAILED", host.call("disConnectBle", null).getString("code"));
    }
}
