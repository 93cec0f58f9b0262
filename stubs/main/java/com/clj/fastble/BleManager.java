// Stand-in for FastBle (com.clj.fastble), which no registry here serves: a small replacement
// written from this project's callers. It does the work through android.bluetooth: an LE scan that
// keeps each advertisement's raw scan record, connectGatt with service discovery, notify and write
// on a characteristic, and disconnect. Like FastBle, it hands every result on on the main thread.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    public static final String TAG = "FastBle";
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager instance = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds any number of live connections, while FastBle caps them (seven by default) and
     * disconnects the eldest when a new one goes over.
     */
    private final Map<String, Connection> connections = new HashMap<>();
    private Application context;
    private BluetoothAdapter adapter;
    private boolean logEnabled;
    private int reConnectCount;
    private long reConnectInterval;
    private long connectOverTime = 10000;
    private int operateTimeout = 5000;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();

    private ScanCallback leScanCallback;
    private BleScanCallback scanCallback;
    private List<BleDevice> scanResults;
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            cancelScan();
        }
    };

    public static BleManager getInstance() {
        return instance;
    }

    public void init(Application application) {
        context = application;
        BluetoothManager manager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    public BleManager enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    private void log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }

    public void scan(final BleScanCallback callback) {
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null || scanCallback != null) {
            callback.onScanStarted(false);
            return;
        }
        scanCallback = callback;
        scanResults = new ArrayList<>();
        leScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFound(callback, result);
                    }
                });
            }
        };
        scanner.startScan(leScanCallback);
        log("scan started");
        callback.onScanStarted(true);
        if (scanRule.getScanTimeOut() > 0) {
            handler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
        }
    }

    private void onFound(BleScanCallback callback, ScanResult result) {
        if (callback != scanCallback) {
            return;
        }
        BleDevice device = new BleDevice(result.getDevice(),
                result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
        if (!scanRule.accepts(device, result.getScanRecord() == null ? null : result.getScanRecord().getServiceUuids())) {
            return;
        }
        callback.onLeScan(device);
        for (BleDevice known : scanResults) {
            if (known.getMac().equals(device.getMac())) {
                return;
            }
        }
        scanResults.add(device);
        callback.onScanning(device);
    }

    public void cancelScan() {
        handler.removeCallbacks(scanTimeout);
        if (scanCallback == null) {
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(leScanCallback);
        }
        BleScanCallback callback = scanCallback;
        scanCallback = null;
        log("scan finished, " + scanResults.size() + " devices");
        callback.onScanFinished(scanResults);
    }

    /**
     * Returns nothing and goes ahead with Bluetooth off, while FastBle's connect returns the
     * BluetoothGatt, or reports onConnectFail and returns null when Bluetooth is not enabled.
     */
    public void connect(BleDevice device, BleGattCallback callback) {
        callback.onStartConnect();
        Connection connection = new Connection(device, callback);
        connections.put(device.getMac(), connection);
        connection.open();
    }

    public void notify(BleDevice device, String serviceUuid, String notifyUuid, BleNotifyCallback callback) {
        Connection connection = connections.get(device.getMac());
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.characteristic(serviceUuid, notifyUuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "this characteristic not support notify"));
            return;
        }
        connection.notifyCallbacks.put(characteristic.getUuid(), callback);
        connection.pendingNotify = callback;
        connection.startOperationTimeout();
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.endOperation();
            connection.pendingNotify = null;
            callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_GATT, "gatt writeDescriptor fail"));
        }
    }

    /**
     * Puts all of data into a single characteristic write, while FastBle's write of this signature
     * by default splits data longer than 20 bytes into 20-byte packets and sends them one after
     * another.
     */
    public void write(BleDevice device, String serviceUuid, String writeUuid, byte[] data, BleWriteCallback callback) {
        Connection connection = connections.get(device.getMac());
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.characteristic(serviceUuid, writeUuid);
        if (characteristic == null) {
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "this characteristic not support write"));
            return;
        }
        connection.pendingWrite = callback;
        connection.startOperationTimeout();
        characteristic.setValue(data);
        if (!connection.gatt.writeCharacteristic(characteristic)) {
            connection.endOperation();
            connection.pendingWrite = null;
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, "gatt writeCharacteristic fail"));
        }
    }

    public void disconnect(BleDevice device) {
        Connection connection = connections.remove(device.getMac());
        if (connection != null) {
            connection.close();
        }
    }

    public void disconnectAllDevice() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            connections.remove(connection.device.getMac());
            connection.close();
        }
    }

    /**
     * One device's GATT link; android.bluetooth's callbacks are handed on on the main thread.
     */
    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        BluetoothGatt gatt;
        BleNotifyCallback pendingNotify;
        BleWriteCallback pendingWrite;
        boolean connected;
        boolean activeDisconnect;
        int tries;
        final Runnable connectTimeout = new Runnable() {
            @Override
            public void run() {
                failed(BleException.ERROR_CODE_TIMEOUT, "connect timeout");
            }
        };
        final Runnable operationTimeout = new Runnable() {
            @Override
            public void run() {
                BleException timeout = new BleException(BleException.ERROR_CODE_TIMEOUT, "operation timeout");
                if (pendingNotify != null) {
                    pendingNotify.onNotifyFailure(timeout);
                } else if (pendingWrite != null) {
                    pendingWrite.onWriteFailure(timeout);
                }
                pendingNotify = null;
                pendingWrite = null;
            }
        };

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void open() {
            log("connect " + device.getMac() + ", try " + (tries + 1));
            gatt = device.getDevice().connectGatt(context, scanRule.isAutoConnect(), this, BluetoothDevice.TRANSPORT_LE);
            handler.postDelayed(connectTimeout, connectOverTime);
        }

        void failed(int code, String description) {
            handler.removeCallbacks(connectTimeout);
            if (gatt != null) {
                gatt.close();
            }
            if (activeDisconnect || connections.get(device.getMac()) != this) {
                return;
            }
            if (tries < reConnectCount) {
                tries++;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connections.get(device.getMac()) == Connection.this) {
                            open();
                        }
                    }
                }, reConnectInterval);
                return;
            }
            connections.remove(device.getMac());
            callback.onConnectFail(device, new BleException(code, description));
        }

        void close() {
            activeDisconnect = true;
            handler.removeCallbacks(connectTimeout);
            endOperation();
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }

        BluetoothGattCharacteristic characteristic(String serviceUuid, String characteristicUuid) {
            BluetoothGattService service = connected ? gatt.getService(UUID.fromString(serviceUuid)) : null;
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        }

        void startOperationTimeout() {
            handler.postDelayed(operationTimeout, operateTimeout);
        }

        void endOperation() {
            handler.removeCallbacks(operationTimeout);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        if (!gatt.discoverServices()) {
                            failed(BleException.ERROR_CODE_GATT, "discover services fail");
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        if (connected) {
                            connected = false;
                            connections.remove(device.getMac());
                            callback.onDisConnected(activeDisconnect, device, gatt, status);
                        } else {
                            failed(BleException.ERROR_CODE_GATT, "gatt status " + status);
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        failed(BleException.ERROR_CODE_GATT, "discover services status " + status);
                        return;
                    }
                    handler.removeCallbacks(connectTimeout);
                    connected = true;
                    callback.onConnectSuccess(device, gatt, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BleNotifyCallback notify = pendingNotify;
                    pendingNotify = null;
                    endOperation();
                    if (notify == null) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        notify.onNotifySuccess();
                    } else {
                        notify.onNotifyFailure(new BleException(BleException.ERROR_CODE_GATT, "gatt status " + status));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            final byte[] written = characteristic.getValue();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BleWriteCallback write = pendingWrite;
                    pendingWrite = null;
                    endOperation();
                    if (write == null) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Always reports one packet of one with the whole value, where FastBle
                        // calls onWriteSuccess once per packet with its index and the packet
                        // count.
                        write.onWriteSuccess(1, 1, written);
                    } else {
                        write.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, "gatt status " + status));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            final BleNotifyCallback notify = notifyCallbacks.get(characteristic.getUuid());
            if (notify == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notify.onCharacteristicChanged(value);
                }
            });
        }
    }
}
