/*
 * Forwards the BLE library's connection events to an AvocadoConfigureCallback. Once the GATT link
 * is up, it starts a WlanConnector that sends the stored ssid and password to the device. The WLAN
 * stage reports back through a ConfigureCallbackForwarder that holds this object, so both stages
 * reach the same callback. Disconnects are not passed on.
 */
package app.wlan.setup;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.gallanor.avocado.lib.AvocadoConfigureCallback;
import com.gallanor.avocado.lib.wlan.WlanConnector;

public class BleConnectCallback extends BleGattCallback {

    public final AvocadoConfigureCallback callback;
    public final String ssid;
    public final String password;

    public BleConnectCallback(AvocadoConfigureCallback callback, String ssid, String password) {
        this.callback = callback;
        this.ssid = ssid;
        this.password = password;
    }

    @Override
    public void onStartConnect() {
        callback.onStartConnect();
    }

    @Override
    public void onConnectFail(BleDevice bleDevice, BleException exception) {
        callback.onConnected(false, bleDevice, exception);
    }

    @Override
    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
        // Success is reported before WLAN configuration starts, so the caller sees
        // onConnected(true) even if a later stage fails.
        callback.onConnected(true, bleDevice, null);
        WlanConnector wlanConnector = new WlanConnector(
                bleDevice, ssid, password, new ConfigureCallbackForwarder(this));
        wlanConnector.start();
    }

    @Override
    public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
    }
}
