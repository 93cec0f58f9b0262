/*
 * Passes each WlanConnector result (WLAN join, info sent, authentication) unchanged to the
 * callback held by the owning BleConnectCallback, reading it through that object instead of
 * keeping its own copy.
 */
package app.wlan.setup;

import com.gallanor.avocado.lib.wlan.WlanCallback;

public class ConfigureCallbackForwarder implements WlanCallback {
    public final BleConnectCallback connectCallback;

    public ConfigureCallbackForwarder(BleConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
    }

    @Override
    public void onDeviceConnectWlan(boolean reqResult, byte[] info) {
        connectCallback.callback.onDeviceConnectWlan(reqResult, info);
    }

    @Override
    public void onSendInfo(boolean sent) {
        connectCallback.callback.onSendInfo(sent);
    }

    @Override
    public void onAuthenticated(boolean authenticated) {
        connectCallback.callback.onAuthenticated(authenticated);
    }
}
