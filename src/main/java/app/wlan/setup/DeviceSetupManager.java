/*
 * Sets up and uses a device in two phases. Over BLE it scans for supported devices and passes WLAN
 * credentials to one of them. Over the LAN it finds devices through DNS-SD, connects to one and
 * sends commands and print files. Most public calls return silently unless activate has run, and
 * attachActivity must run before discovery because it supplies the NsdManager and the context for
 * the multicast lock. Printing takes two steps: a job is created, then SendRequestListener and
 * SendFileTask upload the file under the job id kept in jobId.
 */
package app.wlan.setup;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.gallanor.avocado.lib.AvocadoBluetoothScanCallback;
import com.gallanor.avocado.lib.AvocadoConfigureCallback;
import com.gallanor.avocado.lib.ConnectWlanDeviceCallback;
import com.gallanor.avocado.lib.RequestListener;
import com.gallanor.avocado.lib.SendFileListener;
import com.gallanor.avocado.lib.WlanDiscoverCallback;
import com.gallanor.avocado.lib.packet.FrameHeader;
import com.gallanor.avocado.lib.wlan.PrinterCommands;
import com.gallanor.avocado.lib.wlan.ProgressListener;
import com.gallanor.avocado.lib.wlan.WlanClient;
import com.gallanor.avocado.lib.wlan.WlanConnection;
import com.gallanor.laser.GallanorError;
import com.orhanobut.logger.Logger;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

public class DeviceSetupManager {

    /**
     * Created eagerly when the class loads; getInstance returns whatever this public field holds.
     */
    public static DeviceSetupManager instance = new DeviceSetupManager();

    public static DeviceSetupManager getInstance() {
        return instance;
    }

    /**
     * Static accessors that let SendRequestListener and SendFileTask reach the manager's job id,
     * main-thread handler and upload step.
     */
    public static int setJobId(DeviceSetupManager manager, int jobId) {
        manager.jobId = jobId;
        return jobId;
    }

    public static int getJobId(DeviceSetupManager manager) {
        return manager.jobId;
    }

    public static Handler getHandler(DeviceSetupManager manager) {
        return manager.mainHandler;
    }

    public static void sendFileFrom(DeviceSetupManager manager, String fileName, int jobId, SendFileListener listener) {
        manager.sendFile(fileName, jobId, listener);
    }

    public NsdManager nsdManager;
    public NsdManager.DiscoveryListener discoveryListener;

    /**
     * Set by activate; while it is false, gated calls return without invoking any callback.
     */
    public boolean ready = false;
    /**
     * Handler on the main looper; SendRequestListener posts the delayed upload here, so uploadFile
     * is called from the main thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean discovering;
    public Activity activity;
    /**
     * Created lazily and reference counted, so each acquireMulticastLock needs a matching
     * releaseMulticastLock before the lock is really released.
     */
    public WifiManager.MulticastLock multicastLock;

    // Scan-record values that identify a supported device
    public static final byte[] markerA = {0x46, 0x06};
    public static final byte[] markerB = {0x03, (byte) 0xb0};
    public static final byte[] markerC = {0x00, (byte) 0xfc};

    /**
     * One counter shared by every pending resolve, counting retries after FAILURE_ALREADY_ACTIVE.
     */
    public int retryCount = 0;
    /**
     * Job id of the most recently created print job; SendRequestListener writes it and
     * SendFileTask reads it when the task runs.
     */
    public int jobId = 0;

    /**
     * Turns on the ready flag that the gated calls check.
     */
    public void activate(Context context, String token) {
        ready = true;
    }


    /**
     * Must run before startDiscovery, which uses the NsdManager set here and, through
     * acquireMulticastLock, this activity's application context.
     */
    public void attachActivity(Activity activity) {
        this.activity = activity;
        nsdManager = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
    }

    /**
     * Allows one reconnect attempt after 5000 ms, a 20000 ms connect timeout and a 5000 ms timeout
     * for each operation.
     */
    public void initBle(Application application) {
        BleManager.getInstance().init(application);
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1, 5000)
                .setConnectOverTime(20000)
                .setOperateTimeout(5000);
    }

    public void startBleScan(final AvocadoBluetoothScanCallback callback) {
        if (!ready) return;
        // The 10 s scan rule is applied again before every scan started here, replacing any rule
        // set earlier on the library.
        initScanRule();
        scanDevices(callback);
    }

    public final void scanDevices(final AvocadoBluetoothScanCallback callback) {
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                callback.onScanStarted(success);
            }

            @Override
            public void onScanning(BleDevice device) {
                FrameHeader frameHeader = new FrameHeader(device.getScanRecord());
                // Devices whose header has the ack flag set are logged and skipped, so they never
                // reach the caller.
                if (frameHeader.isAckFlagSet()) {
                    Logger.e("已配网设备，忽略 bleDevice = " + device.getName() + " MAC = " + device.getMac());
                    return;
                }
                byte[] sequence = frameHeader.getSequence();
                byte[] length = frameHeader.getLength();
                // A device is passed on if its length field equals markerC and its sequence equals
                // markerA, or if its sequence alone equals markerB; any other device is only
                // logged.
                if ((matchBytes(length, markerC) && matchBytes(sequence, markerA)) ||
                        matchBytes(sequence, markerB)) {

                    Logger.w("搜索到设备 " + device.getMac());
                    callback.onScanning(device);
                } else {
                    Logger.i("搜索到其他设备 " + device.getName() + " MAC = " + device.getMac());
                }
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // This list comes from the library and is not filtered by the marker check in
                // onScanning.
                callback.onScanFinished(scanResultList);
            }
        });

    }

    public void configureDevice(BleDevice device, final String ssid, final String password, final AvocadoConfigureCallback callback) {
        if (!ready) return;

        // Lengths are counted in bytes of the default charset. The ssid must be non-empty and at
        // most 32 bytes; the password must be non-null and either empty or 8 to 63 bytes. A 7-byte
        // password fails, while an empty one passes. On failure onStartFailed is called and no
        // connection is tried.
        if (TextUtils.isEmpty(ssid) || password == null || ssid.getBytes().length > 32 ||
                password.length() != 0 &&
                        (password.getBytes().length < 8 || password.getBytes().length >= 64)) {
            callback.onStartFailed("Wifi名称长度不能超过32位字节，密码长度不得小于8位字节，不得超过63位字节");
            return;
        }

        // The credentials travel inside BleConnectCallback, which starts WLAN configuration only
        // after the BLE connection succeeds.
        BleManager.getInstance().connect(device, new BleConnectCallback(callback, ssid, password));
    }

    public void disconnectAllBle() {
        BleManager.getInstance().disconnectAllDevice();
    }

    public void cancelBleScan() {
        BleManager.getInstance().cancelScan();
    }

    public void connectDevice(NsdServiceInfo serviceInfo, final ConnectWlanDeviceCallback callback) {
        if (!ready) return;
        int port = serviceInfo.getPort();
        InetAddress host = serviceInfo.getHost();
        Map<String, byte[]> attributes = serviceInfo.getAttributes();
        byte[] macBytes = attributes == null ? null : attributes.get("mac");
        // Both a resolved host and a "mac" attribute are required; if either is missing,
        // onConnect(false) is reported at once and no connection is tried.
        if (host == null || macBytes == null) {
            callback.onConnect(false);
            return;
        }
        // The attribute bytes are decoded with the platform default charset.
        final String mac = new String(macBytes);
        WlanConnection.getInstance().connect(host.getHostName(), port, new ConnectWlanDeviceCallback() {
            @Override
            public void onConnect(boolean isSuccess) {
                callback.onConnect(isSuccess);
                if (isSuccess) {
                    // On success the MAC string becomes the static WlanClient.encryptKey, set only
                    // after the caller's onConnect has returned.
                    WlanClient.encryptKey = mac;
                }
            }

            @Override
            public void onChannelActive(boolean isActive) {
                callback.onChannelActive(isActive);
            }
        });
    }

    public void disconnectWlan() {
        WlanConnection.getInstance().disconnect();
    }

    public void queryDeviceStatus(RequestListener listener) {
        if (!ready) return;
        PrinterCommands.getDeviceStatus(listener);
    }

    public void queryJobResult(int jobId, RequestListener listener) {
        if (!ready) return;
        PrinterCommands.getJobInfo(jobId, listener);
    }

    public void sendFileDefault(String fileName, int copies, SendFileListener listener) {
        if (!ready) return;
        // Creates an ordinary job (flag false); sendFileWithFlag describes the create-then-upload
        // flow.
        sendFileWithFlag(false, fileName, copies, listener);
    }

    public void queryDeviceInfo(RequestListener listener) {
        if (!ready) return;
        PrinterCommands.getDeviceInfo(listener);
    }

    public void stopDiscovery() {
        // Does nothing unless the lock is held. The lock is released before discovery is stopped
        // with the current discoveryListener.
        if (multicastLock == null || !multicastLock.isHeld()) return;
        releaseMulticastLock();
        nsdManager.stopServiceDiscovery(discoveryListener);
    }

    public void startDiscovery(final WlanDiscoverCallback callback) {
        if (!ready) return;
        // Takes the multicast lock and builds a fresh discoveryListener that replaces any earlier
        // one, then starts DNS-SD discovery for the "_hniot._tcp" type.
        acquireMulticastLock();
        prepareDiscovery(callback);
        nsdManager.discoverServices("_hniot._tcp",
                NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    public final void prepareDiscovery(final WlanDiscoverCallback callback) {
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType,
                                               int errorCode) {
                // Releases the lock taken in startDiscovery so its reference count stays balanced
                // when discovery never started.
                releaseMulticastLock();
                callback.onStartDiscoveryFailed(serviceType, errorCode);
                discovering = false;
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType,
                                              int errorCode) {
                // Each stop failure retries the stop with this same listener.
                nsdManager.stopServiceDiscovery(this);
                callback.onStopDiscoveryFailed(serviceType, errorCode);
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                discovering = true;
                callback.onDiscoveryStarted();
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                discovering = false;
                callback.onDiscoveryStopped(serviceType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                // Every service found is reported raw and then resolved; only resolved services
                // that pass the pid check reach onServiceResolved.
                callback.onServiceFound(serviceInfo);
                resolveService(serviceInfo, callback);
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                callback.onServiceLost(serviceInfo);
            }
        };
    }

    public final void resolveService(final NsdServiceInfo serviceInfo, final WlanDiscoverCallback callback) {
        NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                switch (errorCode) {
                    // With FAILURE_ALREADY_ACTIVE the resolve is retried while retryCount is 0, 1
                    // or 2. The next failure sees 3, resets the counter and falls through to
                    // report the failure, so a service gets at most four attempts. Codes not
                    // listed here produce no callback.
                    case NsdManager.FAILURE_ALREADY_ACTIVE:
                        // Retry up to 3 times, then report the failure
                        if (retryCount < 3) {
                            retryCount++;
                            resolveService(serviceInfo, callback);
                            return;
                        } else {
                            retryCount = 0;
                        }
                    case NsdManager.FAILURE_INTERNAL_ERROR:
                    case NsdManager.FAILURE_MAX_LIMIT:
                        callback.onResolveFailed(serviceInfo, errorCode);
                        break;
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo resolvedInfo) {
                Map<String, byte[]> attributes = resolvedInfo.getAttributes();
                byte[] pidBytes = attributes == null ? null : attributes.get("pid");
                // Services with no "pid" attribute, or with a pid other than "B003", are dropped
                // without any callback.
                if (pidBytes == null) {
                    return;
                }
                String pid = new String(pidBytes);
                if ("B003".equals(pid)) {
                    callback.onServiceResolved(resolvedInfo);
                }
            }
        };
        nsdManager.resolveService(serviceInfo, resolveListener);
    }

    /**
     * First step of printing: printFileSimple creates the job, and SendRequestListener stores the
     * returned job id and schedules the upload through SendFileTask.
     */
    public final void sendFileWithFlag(boolean isSpecialJob, String fileName, int copies, SendFileListener listener) {
        PrinterCommands.printFileSimple(fileName, copies, isSpecialJob,
                new SendRequestListener(this, listener, fileName));
    }

    /**
     * True only when both arrays are non-null, have the same length and match byte by byte; for
     * example {1,2} against {1,2,3} fails on length alone.
     */
    public final boolean matchBytes(byte[] source, byte[] target) {
        if (source == null || target == null || source.length != target.length) {
            return false;
        }
        for (int i = 0; i < source.length; i++) {
            if (source[i] != target[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Second step of printing: uploads the file under the given job id and passes progress and the
     * final result straight to the caller's listener.
     */
    public final void sendFile(String fileName, int jobId, final SendFileListener listener) {
        PrinterCommands.uploadFile(fileName, jobId, new ProgressListener() {
            @Override
            public void onProgressChange(boolean addOp, int progress, GallanorError error) {
                listener.onProgressChange(addOp, progress, error);
            }

            @Override
            public void onFinished(boolean success, GallanorError error) {
                listener.onFinished(success, error);
            }
        });
    }

    public final void acquireMulticastLock() {
        // The lock is created once under double-checked locking and then acquired on every call.
        // If the Wi-Fi service is unavailable, this logs and returns with no lock, and later
        // releases only log.
        if (multicastLock == null) {
            synchronized (this) {
                if (multicastLock == null) {
                    WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifi == null) {
                        Log.wtf("Avocado", "Can't get WIFI Service");
                        return;
                    }
                    multicastLock = wifi.createMulticastLock(getClass().getName());
                    multicastLock.setReferenceCounted(true);
                }
            }
        }
        multicastLock.acquire();
    }

    public final void releaseMulticastLock() {
        if (multicastLock == null) {
            Log.wtf("Avocado", "Multicast lock doesn't exist");
            return;
        }
        multicastLock.release();
    }

    public void cancelJob(int jobId, RequestListener listener) {
        if (!ready) return;
        PrinterCommands.cancelJob(jobId, listener);
    }


    /**
     * No service, name or MAC filter is set, so filtering is left to onScanning; each scan ends
     * after 10000 ms.
     */
    public final void initScanRule() {
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setServiceUuids(null)      // 只扫描指定的服务的设备
                .setDeviceName(true, null)   // 只扫描指定广播名的设备
                .setDeviceMac(null)                  // 只扫描指定mac的设备
                .setAutoConnect(false)      // 连接时的autoConnect参数
                .setScanTimeOut(10000)              // 扫描超时时间
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }
}
