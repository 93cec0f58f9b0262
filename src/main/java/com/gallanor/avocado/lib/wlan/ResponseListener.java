/*
 * Receives raw bytes only; how to parse them is left to the implementer.
 */
package com.gallanor.avocado.lib.wlan;

/**
 * 收到打印机发来的数据
 */
public interface ResponseListener {
    void onReceive(byte[] data);
}
