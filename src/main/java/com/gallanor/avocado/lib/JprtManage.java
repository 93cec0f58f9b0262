/*
 * A lazily created single facade that forwards printer work to the DeviceSetupManager singleton:
 * SDK activation, BLE scanning and Wi-Fi provisioning, WLAN discovery and connection, device and
 * job queries, and job cancelling. print is the one public call with logic of its own. It builds a
 * page image from the given file on an IO thread with RxJava, then hands the composed path to the
 * manager on the main thread, keeping the pending composition in the disposable field. A private
 * method posts a license check to a server and, when the reply's code matches, stores flags in the
 * "jprt" preferences.
 */
package com.gallanor.avocado.lib;

import app.wlan.setup.DeviceSetupManager;
import app.wlan.setup.ImageComposer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.nsd.NsdServiceInfo;
import android.text.TextUtils;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.SPUtils;
import com.clj.fastble.data.BleDevice;
import com.gallanor.laser.GallanorError;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public class JprtManage {
    /**
     * Shared instance; stays null until the first getInstance call creates it.
     */
    public static JprtManage jprtManage = null;

    /**
     * Subscription of the latest page composition started by print, so the next print can cancel
     * it before starting its own.
     */
    public Disposable disposable;

    public static final String JPRINT_LICENSE = "YOUR_JPRINT_LICENSE";
    public final String license = "YOUR_SDK_AUTH_LICENSE";
    /**
     * Preferences file named "jprt"; the license check writes key "a" (granted flag) and key "t"
     * (server time) into it.
     */
    public SPUtils prefs;

    public JprtManage() {
        prefs = SPUtils.getInstance("jprt");
    }

    /**
     * Cancels a composition that is still running and clears the field; a subscription that has
     * already finished keeps its reference until the next assignment overwrites it.
     */
    private void dispose() {
        if (disposable != null) {
            if (!disposable.isDisposed()) {
                disposable.dispose();
                disposable = null;
            }
        }
    }

    public static JprtManage getInstance() {
        if (jprtManage == null) {
            jprtManage = new JprtManage();
        }
        return jprtManage;
    }

    /**
     * 取消打印
     *
     * @param jobId    需要取消的打印任务
     * @param listener 任务打印状态
     */
    public void cancelPrint(int jobId, RequestListener listener) {
        DeviceSetupManager.getInstance().cancelJob(jobId, listener);
    }

    /**
     * 连接打印
     *
     * @param serviceInfo 设备信息
     * @param callback    连接回调
     */
    public void connectPrinter(NsdServiceInfo serviceInfo, ConnectWlanDeviceCallback callback) {
        DeviceSetupManager.getInstance().connectDevice(serviceInfo, callback);
    }

    /**
     * 断开打印机连接
     */
    public void disConnectPrinter() {
        DeviceSetupManager.getInstance().disconnectWlan();
    }

    /**
     * 获取设备信息:
     *
     * @param listener 返回信息
     */
    public void getDevInfo(RequestListener listener) {
        DeviceSetupManager.getInstance().queryDeviceInfo(listener);
    }

    /**
     * 初始化SDK
     */
    public void init(Context context) {
        // Activation with the license constant comes first, then BLE setup; the application
        // context is cast to Application because initBle takes that type.
        DeviceSetupManager.getInstance().activate(context, JPRINT_LICENSE);
        DeviceSetupManager.getInstance().initBle((Application) context.getApplicationContext());
    }

    /**
     * 设置关联Activity
     */
    public void initWlanDiscover(Activity activity) {
        DeviceSetupManager.getInstance().attachActivity(activity);
    }

    /**
     * 获取打印任务状态
     *
     * @param jobId    任务id
     * @param listener 结果监听
     */
    public void getJobStatus(int jobId, RequestListener listener) {
        DeviceSetupManager.getInstance().queryJobResult(jobId, listener);
    }

    /**
     * 获取打印机状态
     */
    public void getStatus(RequestListener listener) {
        DeviceSetupManager.getInstance().queryDeviceStatus(listener);
    }

    /**
     * 合成打印页面后发送给打印机
     */
    public void print(Context context, int copies, String file, SendFileListener listener) {
        // An empty path or a missing file returns without calling the listener at all, so callers
        // get no failure callback in that case.
        if (TextUtils.isEmpty(file) || !FileUtils.isFileExists(file)) return;
        // Cancels any earlier composition still in flight, so only the newest print call's page
        // reaches the printer.
        dispose();
        disposable = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                // Runs on an IO thread because of subscribeOn; a null result is treated as a
                // failed composition.
                String mergePage = ImageComposer.getInstance().buildPageImage(context, file);
                if (mergePage == null) {
                    // tryOnError does not raise an error if the subscription was already disposed,
                    // which happens when a newer print call cancelled this one.
                    emitter.tryOnError(new GallanorError("打印页面合成失败"));
                    return;
                }
                // A single value is emitted and onComplete is never called; the consumer only
                // needs the one path.
                emitter.onNext(mergePage);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String path) throws Exception {
                // Runs on the main thread because of observeOn; the manager receives the composed
                // image path, not the original file.
                DeviceSetupManager.getInstance().sendFileDefault(path, copies, listener);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // Failures reach the caller as onCreated(false, null, error), and any throwable
                // other than GallanorError is wrapped into one.
                listener.onCreated(false, null, throwable instanceof GallanorError ? (GallanorError) throwable : new GallanorError(throwable));
            }
        });
    }

    /**
     * 发现可用设备
     */
    public void searchPrints(WlanDiscoverCallback callback) {
        DeviceSetupManager.getInstance().startDiscovery(callback);
    }

    /**
     * 设备配网
     *
     * @param device   设备信息
     * @param wifi     wifi名称
     * @param psw      wifi密码
     * @param callback 回调
     */
    public void setWifiConfig(BleDevice device, String wifi, String psw, AvocadoConfigureCallback callback) {
        DeviceSetupManager.getInstance().configureDevice(device, wifi, psw, callback);
    }

    /**
     * 开启蓝牙扫描
     */
    public void startScanBluetooth(AvocadoBluetoothScanCallback callback) {
        DeviceSetupManager.getInstance().startBleScan(callback);
    }

    /**
     * 停止查询设备
     */
    public void stopDiscovery() {
        DeviceSetupManager.getInstance().stopDiscovery();
    }

    /**
     * 取消蓝牙扫描
     */
    public void stopScanBluetooth() {
        DeviceSetupManager.getInstance().cancelBleScan();
    }

    /**
     * 取消设备配网
     */
    public void stopWifiConfig() {
        DeviceSetupManager.getInstance().disconnectAllBle();
    }

    /**
     * Sends a form-encoded POST (5 s connect timeout) with the license, the package name and the
     * first app signature's MD5, then reads the JSON reply. It returns true only on HTTP 200 when
     * "code" equals the lowercase hex MD5 of "200" followed by "sysDt"; for example, sysDt 1000
     * means the code must be the MD5 of "2001000". Any exception, including a missing JSON field,
     * leaves the result false.
     */
    private boolean print() {
        // 向服务器校验 license
        URL url = null;
        HttpURLConnection conn = null;
        boolean result = false;
        try {
            url = new URL("http://sdk-auth.example/agentAuth/api/app/sdk/auth/sdkAuth");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5 * 1000);
            // Each value is URL-encoded so that characters such as & or = in the license or
            // package name cannot break the form fields.
            final String body = "license=" + URLEncoder.encode(license) + "&type=" + "JPrint" + "&channel="
                    + URLEncoder.encode(AppUtils.getAppPackageName()) + "&sign=" + URLEncoder.encode(AppUtils.getAppSignaturesMD5().get(0));
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", body.length() + "");
            conn.setDoOutput(true);
            conn.connect();
            // The body is written after connect, and getResponseCode then waits for the server's
            // reply.
            conn.getOutputStream().write(body.getBytes());
            final int responseCode = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == responseCode) {
                final StringBuffer result_ = new StringBuffer();
                byte[] readMsg = new byte[2048];
                InputStream inStrm = conn.getInputStream();
                int byteReaded = -1;
                // Reads in 2048-byte chunks and decodes each chunk with the platform default
                // charset before appending it.
                while ((byteReaded = inStrm.read(readMsg)) != -1) {
                    result_.append(new String(readMsg, 0, byteReaded));
                }
                final JSONObject jsonObject = new JSONObject(result_.toString());
                final long sysDat = jsonObject.getLong("sysDt");
                final String code = jsonObject.getString("code");
                // The server time is folded into the expected hash, so a reply's code is only
                // valid together with its own sysDt.
                result = code.equals(EncryptUtils.encryptMD5ToString("200" + sysDat).toLowerCase(Locale.ROOT));
                if (result) {
                    // 校验通过, 保存当前已有权限
                    prefs.put("a", 1);
                    // 当前服务器时间
                    prefs.put("t", sysDat);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != conn) {
                // Runs on success and on failure alike, releasing the connection.
                conn.disconnect();
            }
        }
        return result;
    }
}
