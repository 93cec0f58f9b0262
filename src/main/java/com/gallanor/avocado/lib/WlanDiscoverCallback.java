/*
 * Gathers the platform NsdManager's discovery and resolve events into one interface: start, found,
 * lost, stop, the two failure codes for start and stop, and the failure or success of resolving a
 * found service.
 */
package com.gallanor.avocado.lib;

import android.net.nsd.NsdServiceInfo;

/**
 * 局域网内搜索打印机的回调
 */
public interface WlanDiscoverCallback {
    void onDiscoveryStarted();

    void onServiceFound(NsdServiceInfo serviceInfo);

    void onServiceLost(NsdServiceInfo serviceInfo);

    void onDiscoveryStopped(String serviceType);

    void onStartDiscoveryFailed(String serviceType, int errorCode);

    void onStopDiscoveryFailed(String serviceType, int errorCode);

    void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode);

    void onServiceResolved(NsdServiceInfo serviceInfo);
}
