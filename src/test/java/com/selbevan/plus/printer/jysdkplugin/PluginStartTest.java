/*
 * Checks plugin startup and listener handling through Host. The first test clears
 * DeviceSetupManager's ready flag, starts the host, runs the remaining lifecycle hooks and then
 * expects a BLE scan to start. The second test registers two listeners and expects events to reach
 * only the later one.
 */
package com.selbevan.plus.printer.jysdkplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.wlan.setup.DeviceSetupManager;
import example.Host;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

@RunWith(RobolectricTestRunner.class)
public class PluginStartTest {

    @Test
    public void onCreateReadiesTheSdkAndBleAndTheHooksAnswer() {
        // Cleared first so the next assert shows Host.start itself sets the flag.
        DeviceSetupManager.getInstance().ready = false;
        Host host = Host.start();
        assertTrue(DeviceSetupManager.getInstance().ready);
        new APP().onSubProcessCreate(RuntimeEnvironment.getApplication());
        host.module.onActivityCreate();
        host.module.onRequestPermissionsResult(host.module.REQUEST_CODE_PERMISSION,
                new String[]{Manifest.permission.BLUETOOTH}, new int[]{0});
        host.call("searchBle", null);
        assertNotNull("BLE was initialised, so the scan starts", host.await("BLUETOOTH_ON_SCAN_STARTED"));
        host.call("stopScanBle", null);
    }

    @Test
    public void setListenerAnswersAndTheLatestListenerGetsTheEvents() {
        Host host = Host.start();
        List<Object> earlier = new ArrayList<>();
        List<Object> latest = new ArrayList<>();
        host.module.setListener(collect(earlier));
        // The second registration replaces the first, and its own answer is a success code.
        JSONObject answer = host.module.setListener(collect(latest));
        assertEquals("SET_LISTENER_SUCCESS", answer.getString("code"));
        host.call("connectPrinter", "{\"addr\":\"127.0.0.9\"}");
        assertEquals(1, latest.size());
        assertEquals("CONNECT_PRINTER_FAILED", ((JSONObject) latest.get(0)).getString("code"));
        assertTrue(earlier.isEmpty());
    }

    private static UniJSCallback collect(List<Object> into) {
        // invoke and invokeAndKeepAlive both append, so the test counts events whichever way the
        // module calls back.
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                into.add(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                into.add(data);
            }
        };
    }
}
