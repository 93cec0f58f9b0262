/*
 * One method per step of WlanConnector's exchange; AvocadoConfigureCallback repeats these three
 * signatures.
 */
package com.gallanor.avocado.lib.wlan;

/**
 * 蓝牙配网协议的各步结果
 */
public interface WlanCallback {
    void onDeviceConnectWlan(boolean reqResult, byte[] info);

    void onSendInfo(boolean sent);

    void onAuthenticated(boolean authenticated);
}
