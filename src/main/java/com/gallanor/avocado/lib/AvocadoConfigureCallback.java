package com.gallanor.avocado.lib;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

/**
 * 蓝牙配网各步骤的回调
 */
public interface AvocadoConfigureCallback {
    void onStartFailed(String message);

    void onStartConnect();

    void onConnected(boolean success, BleDevice bleDevice, BleException exception);

    void onAuthenticated(boolean authenticated);

    void onSendInfo(boolean sent);

    /**
     * @param info info[0]: 0x01 connecting, 0x02 connected (then 4 address bytes), 0x04 failed
     */
    void onDeviceConnectWlan(boolean reqResult, byte[] info);
}
