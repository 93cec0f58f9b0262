/*
 * Scan lifecycle: whether the start worked, each device as it is found, then the whole list.
 */
package com.gallanor.avocado.lib;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/**
 * 蓝牙扫描回调：只报告尚未配网的打印机
 */
public interface AvocadoBluetoothScanCallback {
    void onScanStarted(boolean success);

    void onScanning(BleDevice bleDevice);

    void onScanFinished(List<BleDevice> bleDeviceList);
}
