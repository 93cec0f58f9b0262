// Stand-in for FastBle (com.clj.fastble), which no registry here serves: written from this
// project's callers.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {
    public abstract void onScanStarted(boolean success);

    /** Each advertisement that passes the scan rule. */
    public void onLeScan(BleDevice bleDevice) {
    }

    /** Each device that passes the scan rule, once a scan. */
    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
