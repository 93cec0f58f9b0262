/*
 * Turns Bluetooth system broadcasts into JSON messages (a "msg" text and a numeric "code") for a
 * BTListener. Discovery events collect found devices in a map keyed by address. They report under
 * the tag "listBT", with code 0 at start, 2 for each device found and 1 when finished. Finishing
 * also asks each found device for its service UUIDs over SDP. Bond-state and ACL
 * connect/disconnect events report with a null tag, and UUID results are only logged. The device
 * map and list belong to this instance and grow across discoveries.
 */
package com.dalsara;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class BTReceiver extends BroadcastReceiver {

    /**
     * Keyed by MAC address, so a device found twice keeps one entry holding its latest name and
     * status; the values are what the "list" JSON serialises.
     */
    private final Map<String, BlueDevice> deviceMap = new HashMap<>();
    /**
     * Each ACTION_FOUND device is appended, duplicates included, so a device seen twice gets two
     * SDP fetches when discovery finishes.
     */
    private final List<BluetoothDevice> bluetoothDevices = new ArrayList<>();
    private BTListener listener;

    public void setListener(BTListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Falls back to a new BTWXModule when no listener was set, so the calls below never see
        // null; that instance is kept for later broadcasts.
        if (listener == null) {
            listener = new BTWXModule();
        }
        String action = intent.getAction();
        Log.e(this.getClass().getSimpleName(), "BTReceiver Action:" + action);
        if (!TextUtils.isEmpty(action)) {

            // requireNonNull only satisfies the String switch, since the isEmpty check already
            // rules out null; actions with no case here do nothing.
            switch (Objects.requireNonNull(action)) {
                // 发现周边蓝牙设备
                case BluetoothDevice.ACTION_FOUND:
                    // 获取设备
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    bluetoothDevices.add(device);
                    BlueDevice blueInfo = new BlueDevice();
                    blueInfo.setName(device.getName());
                    blueInfo.setAddress(device.getAddress());
                    // Only BOND_BONDED counts as paired ("已配对"); BOND_NONE and BOND_BONDING both
                    // report as unpaired ("未配对").
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        blueInfo.setStatus("未配对");
                    } else {
                        blueInfo.setStatus("已配对");
                    }
                    blueInfo.setType(device.getType());
                    deviceMap.put(device.getAddress(), blueInfo);
                    JSONObject dataInfo = new JSONObject();
                    dataInfo.put("msg", "搜索中...");
                    dataInfo.put("code", 2);
                    // "list" is a JSON string inside the object, not a nested array, and it holds
                    // every device found so far, so each callback resends the full list.
                    dataInfo.put("list", JSON.toJSONString(deviceMap.values()));
                    listener.receiverListener(dataInfo, "listBT");
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    JSONObject finishedInfo = new JSONObject();
                    finishedInfo.put("msg", "搜索完成");
                    // An empty map is sent as the literal string "[]", keeping "list" a string
                    // just as in the found case.
                    if (deviceMap.size() == 0) {
                        finishedInfo.put("list", "[]");
                    } else {
                        finishedInfo.put("list", JSON.toJSONString(deviceMap.values()));
                    }
                    finishedInfo.put("code", 1);
                    // These SDP queries start only after discovery ends; their results arrive
                    // later as the ACTION_UUID broadcasts handled below.
                    for (BluetoothDevice bluetoothDevice : bluetoothDevices) {
                        bluetoothDevice.fetchUuidsWithSdp();
                    }
                    listener.receiverListener(finishedInfo, "listBT");

                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    JSONObject startInfo = new JSONObject();
                    startInfo.put("msg", "开始搜索");
                    startInfo.put("code", 0);
                    listener.receiverListener(startInfo, "listBT");
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    JSONObject jsonObject = new JSONObject();
                    Log.e(this.getClass().getSimpleName(), "配对状态：" + bluetoothDevice.getBondState());
                    // Bonding reuses code 2, the same code as the discovery "searching" message,
                    // and differs from it only by its null tag. Any other bond state leaves
                    // jsonObject empty, but it is still sent.
                    switch (bluetoothDevice.getBondState()) {
                        case BluetoothDevice.BOND_NONE:
                            // 配对未完成
                            jsonObject.put("msg", "配对未完成");
                            jsonObject.put("code", -200);
                            break;
                        case BluetoothDevice.BOND_BONDING:
                            // 配对中...
                            jsonObject.put("msg", "配对中...");
                            jsonObject.put("code", 2);
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            // 配对成功
                            jsonObject.put("msg", "配对成功");
                            jsonObject.put("code", 200);
                            break;
                    }
                    listener.receiverListener(jsonObject, null);
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    JSONObject connected = new JSONObject();
                    connected.put("msg", "与设备已连接");
                    connected.put("code", 200);
                    // Connect and disconnect are reported the same way for any device, with no
                    // address in the message.
                    listener.receiverListener(connected, null);
                    Log.e(this.getClass().getSimpleName(), "BTReceiver Action:" + action + " - 与设备关联完成");
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    JSONObject disconnected = new JSONObject();
                    disconnected.put("msg", "与设备连接断开");
                    disconnected.put("code", -300);
                    listener.receiverListener(disconnected, null);
                    Log.e(this.getClass().getSimpleName(), "BTReceiver Action:" + action + " - 与设备关联已断开");
                    break;
                case BluetoothDevice.ACTION_UUID:
                    BluetoothDevice uuidDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.e(this.getClass().getSimpleName(), uuidDevice.getAddress());
                    // 返回服务UUID数组
                    ParcelUuid[] parcelUuids = uuidDevice.getUuids();
                    // getUuids can return null or an empty array; only the first UUID is logged,
                    // and the listener is not called for this action.
                    if (parcelUuids != null && parcelUuids.length > 0) {
                        UUID uuid = parcelUuids[0].getUuid();
                        if (uuid != null) {
                            Log.e(this.getClass().getSimpleName(), uuidDevice.getAddress() + "|" + uuid);
                        }
                    }
                    break;
            }

        }
    }
}
