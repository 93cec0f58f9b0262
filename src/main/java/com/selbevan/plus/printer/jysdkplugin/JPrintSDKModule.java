/*
 * Bridges a printer SDK to uni-app JavaScript: it scans for Bluetooth printers and sends them
 * Wi-Fi credentials, discovers printers on the LAN through Android NSD, connects to one, sends a
 * file to print, and cancels or queries jobs and device status. Most exported methods start an SDK
 * call and then answer once through their own callback with an INVOKE_* code, while the SDK's
 * asynchronous results are pushed as JSON objects carrying a "code" string through the single
 * listener stored by setListener. Instance fields carry state between calls: the Bluetooth list
 * filled by searchBle is read by getBles and bleConfigNet, the resolved NSD services are read by
 * connectPrinter, and the job id written by print is read by cancelPrint. Calls therefore need an
 * order: setListener first, then a search before configuring or connecting, and print before
 * cancelPrint.
 */
package com.selbevan.plus.printer.jysdkplugin;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.gallanor.avocado.lib.AvocadoBluetoothScanCallback;
import com.gallanor.avocado.lib.AvocadoConfigureCallback;
import com.gallanor.avocado.lib.ConnectWlanDeviceCallback;
import com.gallanor.avocado.lib.JprtManage;
import com.gallanor.avocado.lib.RequestListener;
import com.gallanor.avocado.lib.SendFileListener;
import com.gallanor.avocado.lib.WlanDiscoverCallback;
import com.gallanor.laser.GallanorError;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class JPrintSDKModule extends UniModule {
    /**
     * Log tag shared by every log line in this module; all lines log at error level except the job
     * id line in print().
     */
    String TAG = "JPrintSDKModule";

    /**
     * Long-lived JS listener set by setListener. Every SDK event is pushed through it with
     * invokeAndKeepAlive so it can fire many times. While it is null, events are only logged and
     * never reach JS.
     */
    private UniJSCallback _callback;
    /**
     * Services stored only after they resolve during LAN discovery. They are added in
     * onServiceResolved, removed by service name in onServiceLost, and cleared when a new search
     * starts. connectPrinter looks up its target here by host address.
     */
    private final ArrayList<NsdServiceInfo> nsdServices = new ArrayList<>();
    /**
     * Each device reported by onScanning is appended here with no de-duplication, and the list is
     * emptied at the start of each searchBle. getBles reports it and bleConfigNet looks up its
     * target in it.
     */
    private final ArrayList<BleDevice> bluetoothDevices = new ArrayList<>();// 蓝牙扫描获取的设备数据集合

    /**
     * Device picked by the last successful bleConfigNet lookup. disConnectBle disconnects it
     * through BleManager and then resets it to null.
     */
    private BleDevice bleDevice;
    /**
     * print() sets this to -1 before sending, and onCreated overwrites it with result.job_id.
     * cancelPrint reads the value current at its call, so a cancel issued before onCreated arrives
     * uses -1, and one issued before any print uses 0.
     */
    private int jobid = 0;// 打印返回的jobid，取消打印使用
    /**
     * Becomes true only when the SDK calls onDiscoveryStarted, not when searchPrints is called. It
     * becomes false on onDiscoveryStopped or onStartDiscoveryFailed. searchPrints reads it to
     * decide between starting and stopping discovery.
     */
    private boolean isDiscovering = false;// 是否正在搜索设备

    /**
     * Resolved service chosen by connectPrinter. It is cleared at the start of each connect
     * attempt and by disconnectPrinter.
     */
    private NsdServiceInfo mService;

    /**
     * The constructor only logs; the SDK is set up later, in searchBle and searchPrints.
     */
    public JPrintSDKModule() {
        Log.e(TAG, "-- JPrintSDKModule() --");
    }

    //列表监听----------------------------------------------------------------------
    @UniJSMethod(uiThread = false)
    public JSONObject setListener(UniJSCallback callback) {
        // Stores the callback that receives all later SDK events and returns a confirmation object
        // synchronously, so JS gets the result as a return value rather than a callback. Calling
        // it again replaces the earlier listener, and only the newest one receives events.
        Log.e(TAG, "-- setListener() --");
        _callback = callback;
        JSONObject data = new JSONObject();
        data.put("code", "SET_LISTENER_SUCCESS");
        data.put("msg", "设置监听成功");
        return data;
    }

    //权限请求
    private static final String[] android12Permissions = new String[]{
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_CONNECT, // 注意: 这是Android 12的新权限 bluetooth_connect
            Manifest.permission.BLUETOOTH_SCAN, // 注意: 这是Android 12的新权限 bluetooth_scan
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.NEARBY_WIFI_DEVICES, // 注意: 这是Android 13的新权限
    };

    /**
     * Holds the same twelve permissions as android12Permissions, with BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT in swapped order. Both branches of requestBluetoothPermissions therefore
     * ask for the same set.
     */
    private static final String[] legacyPermissions = new String[]{
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN, // 注意: 这是Android 12的新权限 bluetooth_scan
            Manifest.permission.BLUETOOTH_CONNECT, // 注意: 这是Android 12的新权限 bluetooth_connect
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.NEARBY_WIFI_DEVICES, // 注意: 这是Android 13的新权限
    };

    private static final String[] permissions = new String[]{
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN, // 注意: 这是Android12的新权限 bluetooth_scan
            Manifest.permission.BLUETOOTH_CONNECT, // 注意: 这是Android 12的新权限 bluetooth_connect
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.NEARBY_WIFI_DEVICES, // 注意: 这是Android 13的新权限
    };

    public static int REQUEST_CODE = 1000;
    /**
     * Request code that tags the permission request made by requestBluetoothPermissions, so
     * onRequestPermissionsResult can tell its own results apart.
     */
    public final int REQUEST_CODE_PERMISSION = 11111;

    //请求蓝牙权限
    public void requestBluetoothPermissions() {
        // The uni-app instance context must be an Activity, because the cast runs before the null
        // check. The request is asynchronous: the method returns at once, and the user's answers
        // arrive later in onRequestPermissionsResult.
        Log.e(TAG, "-- requestBluetoothPermissions() --");
        Activity activity = (Activity) mUniSDKInstance.getContext();
        if (activity != null) {
            // API大于30，SDK版本大于等于31
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12
                ActivityCompat.requestPermissions(activity, android12Permissions, REQUEST_CODE_PERMISSION);
            } else {
                ActivityCompat.requestPermissions(activity, legacyPermissions, REQUEST_CODE_PERMISSION);
            }
        }
    }

    @Override
    public void onActivityCreate() {
        // Lifecycle hook that only passes through to the base class and logs.
        super.onActivityCreate();
        Log.e(TAG, "-- onActivityCreate() --");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are examined only for REQUEST_CODE_PERMISSION. Even then the loop just logs a
        // granted BLUETOOTH permission, and none of the other methods check these results.
        Log.e(TAG, "-- onRequestPermissionsResult() --");
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // permissions here is the method parameter, which hides the static array of the same
            // name.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                // grantResults is parallel to permissions. The loop only logs and keeps no grant
                // state.
                int grantResult = grantResults[i];
                if (Manifest.permission.BLUETOOTH.equals(permission) && grantResult == PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "-- BLUETOOTH 获取权限--");
                }
            }
        }
        // Passes results for every request code, including other ones, on to the base class after
        // the local logging.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    //----------------------------------------------------------------------
    // 蓝牙配网

    // 搜索蓝牙
    @UniJSMethod(uiThread = false)
    public void searchBle(UniJSCallback callback) {
        // Initialises the SDK with the Activity, asks for permissions, empties the device list and
        // starts the scan, in that order. The scan starts without waiting for the user's
        // permission answer. Scan events go to the listener with BLUETOOTH_ON_* codes, and this
        // call's own callback gets only the INVOKE_SEARCH_BLE reply.
        Log.e(TAG, "-- searchBle() --");

        JprtManage.getInstance().init((Activity) mUniSDKInstance.getContext());//必须 实例化对象
        requestBluetoothPermissions();//必须 如果未打开授权请调用

        // Starting from an empty list means getBles and bleConfigNet only see devices from the
        // latest scan.
        bluetoothDevices.clear();

        JprtManage.getInstance().startScanBluetooth(new AvocadoBluetoothScanCallback() {

            @Override
            public void onScanStarted(boolean success) {
                // The success flag is not checked or forwarded. The listener gets the same
                // BLUETOOTH_ON_SCAN_STARTED event whether or not the scan really began.
                Log.e(TAG, "-- searchBle().onScanStarted()--");
                JSONObject data = new JSONObject();
                data.put("code", "BLUETOOTH_ON_SCAN_STARTED");
                data.put("msg", "开始扫描蓝牙");
                if (null != _callback) {
                    _callback.invokeAndKeepAlive(data);
                }
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                Log.e(TAG, "-- searchBle().onScanning() --");
                // A device reported more than once is appended more than once. Only its MAC is
                // sent to JS; the full object stays in the list.
                bluetoothDevices.add(bleDevice);

                JSONObject data = new JSONObject();
                data.put("code", "BLUETOOTH_ON_SCANNING");
                data.put("msg", "蓝牙扫描中");
                data.put("ble_device", bleDevice.getMac());
                if (null != _callback) {
                    _callback.invokeAndKeepAlive(data);
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> bleDeviceList) {
                // The SDK's final list is not copied into bluetoothDevices, which stays as
                // onScanning built it.
                Log.e(TAG, "-- searchBle().onScanFinished() --");

                JSONObject data = new JSONObject();
                data.put("code", "BLUETOOTH_ON_SCAN_FINISHED");
                data.put("msg", "蓝牙扫码结束");
                if (null != _callback) {
                    _callback.invokeAndKeepAlive(data);
                }
            }
        });


        // This one-shot reply runs right after the scan is requested, so JS usually receives it
        // before any scan event.
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("code", "INVOKE_SEARCH_BLE");
            data.put("msg", "invoke searchBle()");
            callback.invoke(data);
        }
    }

    // 停止扫描蓝牙
    @UniJSMethod(uiThread = false)
    public void stopScanBle(UniJSCallback callback) {
        Log.e(TAG, "-- stopScanBle() --");
        // Devices already found stay in bluetoothDevices, so getBles and bleConfigNet still work
        // after the scan stops.
        JprtManage.getInstance().stopScanBluetooth();// 结束蓝牙扫描


        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("code", "INVOKE_STOP_SCAN_BLE");
            data.put("msg", "invoke stopScanBle()");
            callback.invoke(data);
        }
    }

    // 传回bles
    @UniJSMethod(uiThread = false)
    public void getBles(UniJSCallback callback) {
        // Builds one object in which each named device becomes a key whose value is its MAC, then
        // adds "code" and the full list under "bles". Example: devices (name "P1", MAC m1) and
        // (empty name, MAC m2) give {"P1": m1, "code": "INVOKE_GET_BLES", "bles": [both devices]}.
        Log.e(TAG, "-- getBles() --");
        if (callback != null) {
            JSONObject data = new JSONObject();
            if (bluetoothDevices != null && bluetoothDevices.size() > 0) {
                for (int i = 0; i < bluetoothDevices.size(); i++) {
                    BleDevice bleDevice = bluetoothDevices.get(i);
                    // Devices with a null or empty name are left out of the name-to-MAC keys but
                    // still appear in "bles". Two devices with the same name keep only the later
                    // MAC.
                    if (bleDevice.getName() != null && !bleDevice.getName().equals("")) {
                        Log.e(TAG, bleDevice.getName() + "-" + bleDevice.getMac());
                        data.put(bleDevice.getName(), bleDevice.getMac());
                    }
                }
            }
            // These puts come after the loop, so a device named "code" or "bles" would be
            // overwritten by them.
            data.put("code", "INVOKE_GET_BLES");
            data.put("bles", bluetoothDevices);
            callback.invoke(data);
        }
    }

    // 断开蓝牙连接
    @UniJSMethod(uiThread = false)
    public void disConnectBle(UniJSCallback callback) {
        // Works only after bleConfigNet has chosen a device. Otherwise it answers
        // DISCONNECT_BLE_FAILED through this call's callback and returns without touching
        // BleManager.
        Log.e(TAG, "-- disConnectBle() --");


        JSONObject data = new JSONObject();

        if (bleDevice == null) {
            Log.e(TAG, "-- bleDevice null--");
            data.put("code", "DISCONNECT_BLE_FAILED");
            data.put("msg", "ble device is null");

            if (callback != null) {
                callback.invoke(data);
            }
            return;
        }

        // 断开特定设备的连接
        BleManager.getInstance().disconnect(bleDevice);
        // Clearing the field makes a second call report DISCONNECT_BLE_FAILED instead of
        // disconnecting again.
        bleDevice = null;

        if (callback != null) {
            data.put("code", "INVOKE_DISCONNECT_BLE");
            data.put("msg", "invoke disConnectBle()");
            callback.invoke(data);
        }
    }



    // 蓝牙配网
    // 通过获取一个蓝牙配网名称和密码信息到打印机
    // 通过扫描的蓝牙列表 与选取的蓝牙mac 进行mac地址匹配 来调用 配网api
    @UniJSMethod(uiThread = false)
    public void bleConfigNet(JSONObject data, UniJSCallback callback) {
        // Expects the keys "mac", "name" and "pass" in data. The MAC is read first and matched
        // against the scanned list, and the Wi-Fi name and password are read only when a device is
        // found. Progress events go to the listener, and this call's callback gets one reply:
        // failure or INVOKE_BLE_CONFIG_NET.
        Log.e(TAG, "-- bleConfigNet() --");
        String name = "";
        String pass = "";

        // 选取的蓝牙mac
        String mac = data.get("mac").toString();
        BleDevice chosen = null;
        // 通过选取的蓝牙mac在蓝牙列表中找到设备
        for (int i = 0; i < bluetoothDevices.size(); i++) {
            BleDevice candidate = bluetoothDevices.get(i);
            if (candidate.getMac().equals(mac)) {
                chosen = candidate;
            }
        }

        // No match occurs, for example, when searchBle has not run or the list was cleared by a
        // newer scan. The failure goes only to this call's callback, not to the listener.
        if (chosen == null) {
            if (callback != null) {
                JSONObject data2 = new JSONObject();
                data2.put("code", "BLE_CONFIG_NET_FAILED");
                data2.put("msg", "bel device is null");
                callback.invoke(data2);
            }
            return;
        }

        // Stored before configuring so that disConnectBle can disconnect this device later.
        bleDevice = chosen;

        name = data.get("name").toString(); // 传输的wifi名称
        pass = data.get("pass").toString(); // 传输的wifi密码

        // Sends the Wi-Fi name and password over BLE. The SDK reports each stage through this
        // callback in turn: start or start failure, BLE connection, authentication, sending the
        // info, and finally the printer's own WLAN result.
        JprtManage.getInstance().setWifiConfig(bleDevice, name, pass, new AvocadoConfigureCallback() {

            @Override
            public void onStartFailed(String s) {
                Log.e(TAG, "-- bleConfigNet().onStartFailed() --");
                if (_callback != null) {
                    JSONObject data = new JSONObject();
                    data.put("code", "BLE_CONFIG_NET_ON_START_FAILED");
                    data.put("s", s);
                    _callback.invokeAndKeepAlive(data);
                }
            }

            @Override
            public void onStartConnect() {
                Log.e(TAG, "-- bleConfigNet().onStartConnect() --");
                if (_callback != null) {
                    JSONObject data = new JSONObject();
                    data.put("code", "BLE_CONFIG_NET_ON_START_CONNECT");
                    _callback.invokeAndKeepAlive(data);
                }
            }

            @Override
            public void onConnected(boolean b, BleDevice bleDevice, BleException e) {
                Log.e(TAG, "-- bleConfigNet().onConnected() --");

                // A failed BLE connection ends the configuration session with stopWifiConfig
                // before the listener hears of it. The event is still sent, with b false.
                if (!b) {
                    JprtManage.getInstance().stopWifiConfig();
                }

                if (_callback != null) {
                    JSONObject data = new JSONObject();
                    data.put("code", "BLE_CONFIG_NET_ON_CONNECTED");
                    data.put("b", b);
                    // The bleDevice parameter hides the field of the same name, so the field set
                    // by the lookup keeps its value.
                    data.put("ble_device", bleDevice);
                    data.put("ble_exception", e);
                    _callback.invokeAndKeepAlive(data);
                }
            }

            @Override
            public void onAuthenticated(boolean b) {
                Log.e(TAG, "-- bleConfigNet().onAuthenticated() --");

                // A failed authentication also stops the configuration session before reporting b
                // false.
                if (!b) {
                    JprtManage.getInstance().stopWifiConfig();
                }

                if (_callback != null) {
                    JSONObject data = new JSONObject();
                    data.put("code", "BLE_CONFIG_NET_ON_AUTHENTICATED");
                    data.put("b", b);
                    _callback.invokeAndKeepAlive(data);
                }
            }

            @Override
            public void onSendInfo(boolean b) {
                Log.e(TAG, "-- bleConfigNet().onSendInfo() --");

                // A failed send of the credentials likewise stops the session, and then the event
                // is sent.
                if (!b) {
                    JprtManage.getInstance().stopWifiConfig();
                }

                if (_callback != null) {
                    JSONObject data = new JSONObject();
                    data.put("code", "BLE_CONFIG_NET_ON_SEND_INFO");
                    data.put("b", b);
                    _callback.invokeAndKeepAlive(data);
                }
            }

            @Override
            public void onDeviceConnectWlan(boolean b, byte[] info) {
                Log.e(TAG, "-- bleConfigNet().onDeviceConnectWlan() --");

                // info[0] selects the outcome, so info needs at least one byte. Status 0x01
                // reports connecting, 0x02 success, and 0x04 or any other value failure.
                JSONObject data = new JSONObject();
                byte status = info[0];
                if (status == 0x01) {
                    Log.e(TAG, "The device is connecting to the network");
                    data.put("code", "ON_DEVICE_CONNECT_WLAN_CONNECTING");
                } else if (status == 0x02) {
                    String ip = "";
                    // An IP is built only when info holds exactly five bytes: the status byte plus
                    // four octets. Any other length leaves ip empty, but the success event is
                    // still sent, with "ip" set to an empty string.
                    if (info.length == 5) {
                        for (int i = 1; i < info.length; i++) {
                            int num = info[i] & 255;
                            Log.e(TAG, "num = " + num);

                            // 111.222.22.1
                            if (i == info.length - 1) {
                                ip += num;
                            } else {
                                ip += num + ".";
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(ip)) {
                        Log.e(TAG, "Get ip = " + ip);
                    } else {
                        Log.e(TAG, "Failed to obtain ip");
                    }
                    Log.e(TAG, "The device is successfully connected to the network. Procedure");

                    // success
                    JprtManage.getInstance().stopWifiConfig();


                    data.put("code", "ON_DEVICE_CONNECT_WLAN_SUCCESS");
                    data.put("ip", ip);

                } else if (status == 0x04) {
                    Log.e(TAG, "The device fails to connect to the network");
                    // step2.The device fails to connect to the network
                    // 配网失败
                    JprtManage.getInstance().stopWifiConfig();

                    data.put("code", "ON_DEVICE_CONNECT_WLAN_FAILED");
                } else {
                    Log.e(TAG, "The device fails to connect to the network");
                    // step2.The device fails to connect to the network
                    // 配网失败
                    JprtManage.getInstance().stopWifiConfig();

                    data.put("code", "ON_DEVICE_CONNECT_WLAN_FAILED");
                }

                if (_callback != null) {
                    _callback.invokeAndKeepAlive(data);
                }
            }
        });

        // Reached only when the MAC lookup succeeded; that case returned earlier.
        if (callback != null) {
            JSONObject data2 = new JSONObject();
            data2.put("code", "INVOKE_BLE_CONFIG_NET");
            data2.put("msg", "invoke bleConfigNet()");
            callback.invoke(data2);
        }
    }

    //----------------------------------------------------------------------
    // Wifi直连
    @UniJSMethod(uiThread = false)
    public void searchPrints(UniJSCallback callback) {
        // Acts as a toggle: when no discovery is running it clears the stored services and starts
        // one, otherwise it stops the running one. initWlanDiscover runs on every call, including
        // the stopping case. Because isDiscovering turns true only in onDiscoveryStarted, two
        // calls made before that event both take the start branch.
        Log.e(TAG, "-- searchPrints() --");

        JprtManage.getInstance().initWlanDiscover((Activity) mUniSDKInstance.getContext());// 初始化局域网搜索
        if (!isDiscovering) {
            nsdServices.clear();// 清理缓存避免重复
            JprtManage.getInstance().searchPrints(new WlanDiscoverCallback() {

                @Override
                public void onDiscoveryStarted() {
                    Log.e(TAG, "-- searchPrints().onDiscoveryStarted() --");

                    // Setting the flag here, rather than before searchPrints, ties it to the SDK
                    // having really started.
                    isDiscovering = true;

                    if (_callback != null) {
                        JSONObject data = new JSONObject();
                        data.put("code", "SEARCH_PRINTS_ON_DISCOVERY_STARTED");
                        _callback.invokeAndKeepAlive(data);
                    }
                }

                @Override
                public void onServiceFound(NsdServiceInfo nsdServiceInfo) {
                    // Found services are not stored; only onServiceResolved adds to nsdServices.
                    // This event lets JS show a printer before it resolves.
                    Log.e(TAG, "-- searchPrints().onServiceFound() --");
                    // 搜索到设备信息，解析成功前的临时过程打印信息

                    if (_callback != null) {
                        JSONObject data2 = new JSONObject();
                        data2.put("code", "SEARCH_PRINTS_ON_SERVICE_FOUND");

                        // TXT attributes are byte arrays, turned into Strings with the platform
                        // default charset. A missing key becomes "". Keys are renamed on the way:
                        // friendlyName to friendly_name, UUID to uuid, mfrName to mfr_name,
                        // modelName to model_name.
                        if (nsdServiceInfo != null && nsdServiceInfo.getAttributes() != null) {
                            data2.put("friendly_name", nsdServiceInfo.getAttributes().get("friendlyName") == null ? "" : new String(nsdServiceInfo.getAttributes().get("friendlyName")));
                            data2.put("vid", nsdServiceInfo.getAttributes().get("vid") == null ? "" : new String(nsdServiceInfo.getAttributes().get("vid")));
                            data2.put("mac", nsdServiceInfo.getAttributes().get("mac") == null ? "" : new String(nsdServiceInfo.getAttributes().get("mac")));
                            data2.put("uuid", nsdServiceInfo.getAttributes().get("UUID") == null ? "" : new String(nsdServiceInfo.getAttributes().get("UUID")));
                            data2.put("sn", nsdServiceInfo.getAttributes().get("sn") == null ? "" : new String(nsdServiceInfo.getAttributes().get("sn")));
                            data2.put("pid", nsdServiceInfo.getAttributes().get("pid") == null ? "" : new String(nsdServiceInfo.getAttributes().get("pid")));
                            data2.put("mfr_name", nsdServiceInfo.getAttributes().get("mfrName") == null ? "" : new String(nsdServiceInfo.getAttributes().get("mfrName")));
                            data2.put("model_name", nsdServiceInfo.getAttributes().get("modelName") == null ? "" : new String(nsdServiceInfo.getAttributes().get("modelName")));
                        }

                        if (nsdServiceInfo != null) {
                            // addr is the InetAddress object itself, not its text form;
                            // connectPrinter compares against getHostAddress() of stored entries.
                            data2.put("addr", nsdServiceInfo.getHost());
                            data2.put("service_name", nsdServiceInfo.getServiceName());
                            data2.put("port", nsdServiceInfo.getPort());
                            data2.put("service_type", nsdServiceInfo.getServiceType());
                        }


                        _callback.invokeAndKeepAlive(data2);
                    }
                }

                @Override
                public void onServiceLost(NsdServiceInfo nsdServiceInfo) {

                    Log.e(TAG, "-- searchPrints().onServiceLost() --");

                    // Matching is by service name, so every stored entry with that name is
                    // removed. The lambda uses nsdServiceInfo before the null checks below, so it
                    // needs a non-null argument.
                    nsdServices.removeIf(service -> service.getServiceName().equals(nsdServiceInfo.getServiceName()));

                    if (_callback != null) {
                        JSONObject data2 = new JSONObject();
                        data2.put("code", "SEARCH_PRINTS_ON_SERVICE_LOST");

                        // Same attribute and address mapping as onServiceFound, so JS can match
                        // the lost service to one it showed earlier.
                        if (nsdServiceInfo != null && nsdServiceInfo.getAttributes() != null) {
                            data2.put("friendly_name", nsdServiceInfo.getAttributes().get("friendlyName") == null ? "" : new String(nsdServiceInfo.getAttributes().get("friendlyName")));
                            data2.put("vid", nsdServiceInfo.getAttributes().get("vid") == null ? "" : new String(nsdServiceInfo.getAttributes().get("vid")));
                            data2.put("mac", nsdServiceInfo.getAttributes().get("mac") == null ? "" : new String(nsdServiceInfo.getAttributes().get("mac")));
                            data2.put("uuid", nsdServiceInfo.getAttributes().get("UUID") == null ? "" : new String(nsdServiceInfo.getAttributes().get("UUID")));
                            data2.put("sn", nsdServiceInfo.getAttributes().get("sn") == null ? "" : new String(nsdServiceInfo.getAttributes().get("sn")));
                            data2.put("pid", nsdServiceInfo.getAttributes().get("pid") == null ? "" : new String(nsdServiceInfo.getAttributes().get("pid")));
                            data2.put("mfr_name", nsdServiceInfo.getAttributes().get("mfrName") == null ? "" : new String(nsdServiceInfo.getAttributes().get("mfrName")));
                            data2.put("model_name", nsdServiceInfo.getAttributes().get("modelName") == null ? "" : new String(nsdServiceInfo.getAttributes().get("modelName")));
                        }

                        if (nsdServiceInfo != null) {
                            data2.put("addr", nsdServiceInfo.getHost());
                            data2.put("service_name", nsdServiceInfo.getServiceName());
                            data2.put("port", nsdServiceInfo.getPort());
                            data2.put("service_type", nsdServiceInfo.getServiceType());
                        }

                        _callback.invokeAndKeepAlive(data2);
                    }
                }

                @Override
                public void onDiscoveryStopped(String s) {

                    Log.e(TAG, "-- searchPrints().onDiscoveryStopped() --");

                    // Clearing the flag lets the next searchPrints start a fresh discovery instead
                    // of stopping.
                    isDiscovering = false;

                    if (_callback != null) {
                        JSONObject data2 = new JSONObject();
                        data2.put("code", "SEARCH_PRINTS_ON_DISCOVERY_STOPPED");
                        data2.put("s", s);
                        _callback.invokeAndKeepAlive(data2);
                    }
                }

                @Override
                public void onStartDiscoveryFailed(String s, int i) {

                    Log.e(TAG, "-- searchPrints().onStartDiscoveryFailed() --");

                    // A failed start also clears the flag, so calling searchPrints again retries
                    // the start.
                    isDiscovering = false;

                    if (_callback != null) {
                        JSONObject data2 = new JSONObject();
                        data2.put("code", "SEARCH_PRINTS_ON_START_DISCOVERY_FAILED");
                        data2.put("s", s);
                        data2.put("i", i);
                        _callback.invokeAndKeepAlive(data2);
                    }
                }

                @Override
                public void onStopDiscoveryFailed(String s, int i) {

                    // The flag is left unchanged here, so the next searchPrints still takes the
                    // stopping branch.
                    Log.e(TAG, "-- searchPrints().onStopDiscoveryFailed() --");

                    if (_callback != null) {
                        JSONObject data2 = new JSONObject();
                        data2.put("code", "SEARCH_PRINTS_ON_STOP_DISCOVERY_FAILED");
                        data2.put("s", s);
                        data2.put("i", i);
                        _callback.invokeAndKeepAlive(data2);
                    }
                }

                @Override
                public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int i) {
                    // A service that fails to resolve is never stored, so connectPrinter cannot
                    // select it.
                    Log.e(TAG, "-- searchPrints().onResolveFailed() --");
                    if (nsdServiceInfo != null) {
                        Log.e(TAG, nsdServiceInfo.toString());
                    }

                    if (_callback != null) {
                        JSONObject data2 = new JSONObject();
                        data2.put("code", "SEARCH_PRINTS_ON_RESOLVE_FAILED");
                        data2.put("i", i);

                        if (nsdServiceInfo != null && nsdServiceInfo.getAttributes() != null) {
                            data2.put("friendly_name", nsdServiceInfo.getAttributes().get("friendlyName") == null ? "" : new String(nsdServiceInfo.getAttributes().get("friendlyName")));
                            data2.put("vid", nsdServiceInfo.getAttributes().get("vid") == null ? "" : new String(nsdServiceInfo.getAttributes().get("vid")));
                            data2.put("mac", nsdServiceInfo.getAttributes().get("mac") == null ? "" : new String(nsdServiceInfo.getAttributes().get("mac")));
                            data2.put("uuid", nsdServiceInfo.getAttributes().get("UUID") == null ? "" : new String(nsdServiceInfo.getAttributes().get("UUID")));
                            data2.put("sn", nsdServiceInfo.getAttributes().get("sn") == null ? "" : new String(nsdServiceInfo.getAttributes().get("sn")));
                            data2.put("pid", nsdServiceInfo.getAttributes().get("pid") == null ? "" : new String(nsdServiceInfo.getAttributes().get("pid")));
                            data2.put("mfr_name", nsdServiceInfo.getAttributes().get("mfrName") == null ? "" : new String(nsdServiceInfo.getAttributes().get("mfrName")));
                            data2.put("model_name", nsdServiceInfo.getAttributes().get("modelName") == null ? "" : new String(nsdServiceInfo.getAttributes().get("modelName")));
                        }

                        if (nsdServiceInfo != null) {
                            data2.put("addr", nsdServiceInfo.getHost());
                            data2.put("service_name", nsdServiceInfo.getServiceName());
                            data2.put("port", nsdServiceInfo.getPort());
                            data2.put("service_type", nsdServiceInfo.getServiceType());
                        }

                        _callback.invokeAndKeepAlive(data2);
                    }
                }

                @Override
                public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {

                    Log.e(TAG, "-- searchPrints().onServiceResolved() --");

                    // Added with no de-duplication, so a printer resolved twice appears twice.
                    // connectPrinter's loop then keeps the later entry.
                    nsdServices.add(nsdServiceInfo);// 保存设备信息到设备集合

                    if (_callback != null) {
                        JSONObject data2 = new JSONObject();
                        data2.put("code", "SEARCH_PRINTS_ON_SERVICE_RESOLVED");

                        if (nsdServiceInfo != null && nsdServiceInfo.getAttributes() != null) {
                            data2.put("friendly_name", nsdServiceInfo.getAttributes().get("friendlyName") == null ? "" : new String(nsdServiceInfo.getAttributes().get("friendlyName")));
                            data2.put("vid", nsdServiceInfo.getAttributes().get("vid") == null ? "" : new String(nsdServiceInfo.getAttributes().get("vid")));
                            data2.put("mac", nsdServiceInfo.getAttributes().get("mac") == null ? "" : new String(nsdServiceInfo.getAttributes().get("mac")));
                            data2.put("uuid", nsdServiceInfo.getAttributes().get("UUID") == null ? "" : new String(nsdServiceInfo.getAttributes().get("UUID")));
                            data2.put("sn", nsdServiceInfo.getAttributes().get("sn") == null ? "" : new String(nsdServiceInfo.getAttributes().get("sn")));
                            data2.put("pid", nsdServiceInfo.getAttributes().get("pid") == null ? "" : new String(nsdServiceInfo.getAttributes().get("pid")));
                            data2.put("mfr_name", nsdServiceInfo.getAttributes().get("mfrName") == null ? "" : new String(nsdServiceInfo.getAttributes().get("mfrName")));
                            data2.put("model_name", nsdServiceInfo.getAttributes().get("modelName") == null ? "" : new String(nsdServiceInfo.getAttributes().get("modelName")));
                        }

                        if (nsdServiceInfo != null) {
                            data2.put("addr", nsdServiceInfo.getHost());
                            data2.put("service_name", nsdServiceInfo.getServiceName());
                            data2.put("port", nsdServiceInfo.getPort());
                            data2.put("service_type", nsdServiceInfo.getServiceType());
                        }

                        _callback.invokeAndKeepAlive(data2);
                    }
                }
            });
        } else {
            // While discovery runs, searchPrints stops it instead. The INVOKE_SEARCH_PRINTS reply
            // below is sent in both branches, so it does not tell JS which branch ran.
            JprtManage.getInstance().stopDiscovery();
        }


        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("code", "INVOKE_SEARCH_PRINTS");
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public void stopSearchPrints(UniJSCallback callback) {
        Log.e(TAG, "-- stopSearchPrints() --");
        // isDiscovering is cleared only when the SDK later calls onDiscoveryStopped, not by this
        // call.
        JprtManage.getInstance().stopDiscovery();

        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("code", "INVOKE_STOP_SEARCH_PRINTS");
            callback.invoke(data);
        }
    }

    // 传回 prints 的数量, prints在监听回调中缓存
    @UniJSMethod(uiThread = false)
    public void getPrints(UniJSCallback callback) {
        // Reports only how many resolved services are stored. Their details reached JS earlier
        // through the SEARCH_PRINTS_ON_SERVICE_RESOLVED events.
        Log.e(TAG, "-- getPrints() --");

        JSONObject data = new JSONObject();
        if (callback != null) {
            data.put("code", "INVOKE_GET_PRINTS");
            data.put("nsd_service_size", (nsdServices == null ? 0 : nsdServices.size()));
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public void connectPrinter(JSONObject data, UniJSCallback callback) {
        Log.e(TAG, "-- connectPrinter() --");
        // addr must equal the text form of a resolved service's host, as
        // InetAddress.getHostAddress() produces it. A missing key fails on toString before any
        // lookup.
        String addr = data.get("addr").toString(); // 获取字符串

        // Resetting first ensures a failed lookup does not leave the previous printer selected.
        mService = null;
        // Every stored service needs a non-null host for this comparison. There is no break, so
        // the last match wins.
        for (int i = 0; i < nsdServices.size(); i++) {
            NsdServiceInfo nsdServiceInfo = nsdServices.get(i);
            if (nsdServiceInfo.getHost().getHostAddress().equals(addr)) {
                mService = nsdServiceInfo;
            }
        }

        // Unlike the failed lookups in bleConfigNet and disConnectBle, this one is reported to the
        // listener, and this call's own callback is not invoked at all.
        if (mService == null) {
            if (_callback != null) {
                JSONObject data2 = new JSONObject();
                data2.put("code", "CONNECT_PRINTER_FAILED");
                data2.put("msg", "nsd service is null");
                _callback.invokeAndKeepAlive(data2);
            }
            return;
        }

        // The SDK reports two stages, service connection and then channel state. Each is mapped to
        // a separate success or failure code on the listener.
        JprtManage.getInstance().connectPrinter(mService, new ConnectWlanDeviceCallback() {
            @Override
            public void onConnect(boolean b) {
                Log.e(TAG, "-- connectPrinter().onConnect() --");

                if (b) {
                    Log.e(TAG, "The device service is connected successfully. Procedure");
                    if (_callback != null) {
                        JSONObject data3 = new JSONObject();
                        data3.put("code", "CONNECT_PRINTER_ON_CONNECT_SUCCESS");
                        _callback.invokeAndKeepAlive(data3);
                    }
                } else {
                    Log.e(TAG, "Failed to connect the device service");
                    if (_callback != null) {
                        JSONObject data3 = new JSONObject();
                        data3.put("code", "CONNECT_PRINTER_ON_CONNECT_FAILED");
                        _callback.invokeAndKeepAlive(data3);
                    }
                }
            }

            @Override
            public void onChannelActive(boolean b) {
                Log.e(TAG, "-- connectPrinter().onChannelActive() --");

                if (b) {
                    Log.e(TAG, "Connected");
                    if (_callback != null) {
                        JSONObject data3 = new JSONObject();
                        data3.put("code", "CONNECT_PRINTER_ON_CHANNEL_ACTIVE_CONNECTED");
                        _callback.invokeAndKeepAlive(data3);
                    }
                } else {
                    Log.e(TAG, "Not Connected");
                    if (_callback != null) {
                        JSONObject data3 = new JSONObject();
                        data3.put("code", "CONNECT_PRINTER_ON_CHANNEL_ACTIVE_NOT_CONNECTED");
                        _callback.invokeAndKeepAlive(data3);
                    }
                }
            }
        });

        if (callback != null) {
            JSONObject data2 = new JSONObject();
            data2.put("code", "INVOKE_CONNECT_PRINTER");
            data2.put("msg", "invoke connectPrinter()");
            callback.invoke(data2);
        }
    }

    @UniJSMethod(uiThread = false)
    public void disconnectPrinter(UniJSCallback callback) {
        Log.e(TAG, "-- disconnectPrinter()--");

        // Clearing mService after disconnecting means no stale service is kept. connectPrinter
        // always looks the service up again anyway.
        JprtManage.getInstance().disConnectPrinter();
        mService = null;

        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("code", "INVOKE_DISCONNECT_PRINTER");
            data.put("msg", "invoke disconnectPrinter()");
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public void print(JSONObject data, UniJSCallback callback) {
        String path = data.get("path").toString(); // 获取字符串

        Log.e(TAG, "-- print() -- path:" + path);
        // -1 marks that no job id has arrived yet, so a cancel issued now uses -1 and not an older
        // job's id.
        jobid = -1;
        JprtManage.getInstance().print(mUniSDKInstance.getContext(), 1, path.replace("file://", ""), new SendFileListener() {

            @Override
            public void onCreated(boolean b, org.json.JSONObject jsonObject, GallanorError gallanorError) {

                Log.e(TAG, "-- print().onCreated() --");
                if (b) {
                    try {
                        // The id is read from result.job_id. When that path is missing, the
                        // JSONException resets the id to -1, and the success event below still
                        // goes out, carrying job_id -1.
                        jobid = jsonObject.getJSONObject("result").getInt("job_id");
                        Log.i(TAG, "jobid = " + jobid);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        jobid = -1;
                    }

                    if (_callback != null) {
                        JSONObject data2 = new JSONObject();
                        data2.put("code", "PRINT_CREATE_TASK_SUCCESS");
                        data2.put("job_id", jobid);

                        if (jsonObject != null) {
                            // The SDK response is forwarded as a JSON string, leaving JS to parse
                            // any field besides job_id.
                            data2.put("json_object", jsonObject.toString());
                        }

                        // The error message is added even on success whenever the SDK provided an
                        // error object.
                        if (gallanorError != null) {
                            data2.put("error_msg", gallanorError.getMessage());
                        }

                        _callback.invokeAndKeepAlive(data2);
                    }

                } else {
                    //创建失败
                    if (gallanorError != null) {
                        Log.e(TAG, "Failed to create a task,error = " + gallanorError.getMessage());
                    }

                    if (_callback != null) {
                        JSONObject data2 = new JSONObject();
                        // A failed creation leaves jobid at -1, so a later cancelPrint targets -1.
                        data2.put("code", "PRINT_CREATE_TASK_FAILED");

                        if (jsonObject != null) {
                            data2.put("json_object", jsonObject.toString());
                        }

                        if (gallanorError != null) {
                            data2.put("error_msg", gallanorError.getMessage());
                        }

                        _callback.invokeAndKeepAlive(data2);
                    }
                }
            }

            @Override
            public void onProgressChange(boolean b, int i, GallanorError gallanorError) {

                Log.e(TAG, "-- print().onProgressChange() --");

                // The progress value i is forwarded as the SDK reports it, with no scaling or
                // range check.
                if (b) {
                    //传输进度i
                    Log.e(TAG, "Transmission progress：" + i);

                    if (_callback != null) {
                        JSONObject data2 = new JSONObject();
                        data2.put("code", "PRINT_ON_PROGRESS_CHANGE_SUCCESS");
                        data2.put("i", i);

                        if (gallanorError != null) {
                            data2.put("error_msg", gallanorError.getMessage());
                        }

                        _callback.invokeAndKeepAlive(data2);
                    }

                } else {
                    //传输失败
                    if (gallanorError != null) {
                        Log.e(TAG, "Transfer Failed：" + gallanorError.getMessage());
                    }

                    // The failure event still carries i, so JS can see how far the transfer got.
                    if (_callback != null) {
                        JSONObject data2 = new JSONObject();
                        data2.put("code", "PRINT_ON_PROGRESS_CHANGE_FAILED");
                        data2.put("i", i);

                        if (gallanorError != null) {
                            data2.put("error_msg", gallanorError.getMessage());
                        }

                        _callback.invokeAndKeepAlive(data2);
                    }
                }

            }

            @Override
            public void onFinished(boolean b, GallanorError gallanorError) {

                Log.e(TAG, "-- print().onFinished() --");

                // b reports whether the file transfer finished. jobid is left untouched either
                // way, so cancelPrint can still target this job.
                if (b) {
                    //传输成功
                    Log.e(TAG, "Successful transmission");

                    if (_callback != null) {
                        JSONObject data2 = new JSONObject();
                        data2.put("code", "PRINT_ON_FINISHED_SUCCESS");

                        if (gallanorError != null) {
                            data2.put("error_msg", gallanorError.getMessage());
                        }

                        _callback.invokeAndKeepAlive(data2);
                    }

                } else {
                    //传输失败
                    Log.e(TAG, "Transfer Failed");

                    if (_callback != null) {
                        JSONObject data2 = new JSONObject();
                        data2.put("code", "PRINT_ON_FINISHED_FAILED");

                        if (gallanorError != null) {
                            data2.put("error_msg", gallanorError.getMessage());
                        }

                        _callback.invokeAndKeepAlive(data2);
                    }
                }
            }
        });


        if (callback != null) {
            JSONObject data2 = new JSONObject();
            data2.put("code", "INVOKE_PRINT");
            data2.put("msg", "invoke print()");
            callback.invoke(data2);
        }

    }

    @UniJSMethod(uiThread = false)
    public void cancelPrint(JSONObject data, UniJSCallback callback) {
        Log.e(TAG, "-- cancelPrint() --");

        // Cancels the job whose id print() recorded, using the value of jobid when this runs.
        // Nothing here waits for onCreated, so an early call passes -1.
        JprtManage.getInstance().cancelPrint(jobid, new RequestListener() {
            @Override
            public void onResponse(boolean b, org.json.JSONObject jsonObject, GallanorError gallanorError) {

                Log.e(TAG, "-- cancelPrint().onResponse() --");
                // Success logs the response body when there is one; failure only logs.
                if (b) {
                    if (jsonObject != null) {
                        Log.e(TAG, jsonObject.toString());
                    }
                } else {
                    Log.e(TAG, "Failed to cancel task");
                }

                // JS gets the success or failure code, with the response as a string when present,
                // plus the error object.
                if (_callback != null) {
                    JSONObject data2 = new JSONObject();
                    if (b) {
                        data2.put("code", "CANCEL_PRINT_ON_RESPONSE_SUCCESS");

                        if (jsonObject != null) {
                            data2.put("json_object", jsonObject.toString());
                        }

                        // The GallanorError object is put as-is and may be null. The other handlers
                        // send getMessage() instead.
                        data2.put("gallanor_error", gallanorError);
                    } else {
                        data2.put("code", "CANCEL_PRINT_ON_RESPONSE_FAILED");

                        if (jsonObject != null) {
                            data2.put("json_object", jsonObject.toString());
                        }

                        data2.put("gallanor_error", gallanorError);
                    }

                    _callback.invokeAndKeepAlive(data2);
                }
            }
        });

        if (callback != null) {
            JSONObject data2 = new JSONObject();
            data2.put("code", "INVOKE_CANCEL_PRINT");
            data2.put("msg", "invoke cancelPrint()");
            callback.invoke(data2);
        }
    }

    @UniJSMethod(uiThread = false)
    public void getDeviceStatus(UniJSCallback callback) {
        Log.e(TAG, "-- getDeviceStatus() --");

        // Asks the SDK for the printer's status. The listener event carries the success flag b, so
        // JS gets the same code on success and failure and must check b.
        JprtManage.getInstance().getStatus(new RequestListener() {

            @Override
            public void onResponse(boolean b, org.json.JSONObject jsonObject, GallanorError gallanorError) {
                Log.e(TAG, "-- getDeviceStatus().onResponse() --");

                if (jsonObject != null) {
                    Log.e(TAG, jsonObject.toString());
                }

                if (_callback != null) {
                    JSONObject data2 = new JSONObject();
                    data2.put("code", "GET_DEVICE_STATUS_ON_RESPONSE");
                    data2.put("b", b);

                    if (jsonObject != null) {
                        data2.put("json_object", jsonObject.toString());
                    }

                    if (gallanorError != null) {
                        data2.put("error_msg", gallanorError.getMessage());
                    }

                    _callback.invokeAndKeepAlive(data2);
                }
            }
        });

        if (callback != null) {
            JSONObject data2 = new JSONObject();
            data2.put("code", "INVOKE_GET_DEVICE_STATUS");
            data2.put("msg", "invoke getDevStatus()");
            callback.invoke(data2);
        }
    }

    @UniJSMethod(uiThread = false)
    public void getJobStatus(JSONObject data, UniJSCallback callback) {
        Log.e(TAG, "-- getJobStatus() --");

        // jobId must arrive as an Integer, because the cast fails for any other value type. This
        // local jobid hides the field, so the field used by cancelPrint is not changed here.
        int jobid = (Integer) data.get("jobId");
        // The outcome reaches JS only through the listener with GET_JOB_STATUS_ON_RESPONSE; this
        // call's callback gets no INVOKE_* reply.
        JprtManage.getInstance().getJobStatus(jobid, new RequestListener() {
            @Override
            public void onResponse(boolean b, org.json.JSONObject jsonObject, GallanorError gallanorError) {
                Log.e(TAG, "-- getJobStatus().onResponse() --");

                if (jsonObject != null) {
                    Log.e(TAG, jsonObject.toString());
                }

                if (_callback != null) {
                    JSONObject data2 = new JSONObject();
                    data2.put("code", "GET_JOB_STATUS_ON_RESPONSE");
                    // As in getDeviceStatus, b is forwarded rather than switching codes, so JS
                    // must test it before trusting json_object.
                    data2.put("b", b);

                    if (jsonObject != null) {
                        data2.put("json_object", jsonObject.toString());
                    }

                    if (gallanorError != null) {
                        data2.put("error_msg", gallanorError.getMessage());
                    }

                    _callback.invokeAndKeepAlive(data2);
                }
            }
        });
    }
}
