// Stand-in for FastBle (com.clj.fastble), which no registry here serves: written from this
// project's callers, working through android.bluetooth.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A device seen by a scan, with the raw scan record of its advertisement.
 */
public class BleDevice {
    private final BluetoothDevice device;
    private final byte[] scanRecord;

    public BleDevice(BluetoothDevice device, byte[] scanRecord) {
        this.device = device;
        this.scanRecord = scanRecord;
    }

    @JSONField(serialize = false)
    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return device.getName();
    }

    public String getMac() {
        return device.getAddress();
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }
}
