/*
 * Two separate signals: whether connecting worked, and whether the channel became active.
 */
package com.gallanor.avocado.lib;

/**
 * 连接打印机的回调
 */
public interface ConnectWlanDeviceCallback {
    void onConnect(boolean isSuccess);

    void onChannelActive(boolean isActive);
}
