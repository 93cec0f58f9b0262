/*
 * The constructor reads the device id and sequence from the advertisement. start() then opens
 * notifications and, once they are on, sends the authentication packet. Every notified reply goes
 * through onReply. An accepted authentication triggers sendWifiInfo, and the printer's Wi-Fi state
 * is handed straight to the callback. All outgoing packets share packetSeq, and each failure to
 * open notifications or write surfaces through the callback instead of an exception. The two keys
 * are used differently: the seeds key covers only the first message the phone sends, and the mixed
 * key covers every reply and the Wi-Fi info.
 */
package com.gallanor.avocado.lib.wlan;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.gallanor.avocado.lib.cipher.Rc4Cipher;
import com.gallanor.avocado.lib.packet.FrameHeader;
import com.gallanor.laser.packet.Packet;
import com.orhanobut.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 蓝牙配网：把 Wi-Fi 名称和密码交给已连接的打印机。
 * <p>
 * The printer's advertisement (a {@link FrameHeader}) gives its 6-byte id and a 2-byte sequence.
 * Every message is a {@link Packet}: the phone writes it to the set-up service, the printer
 * notifies its answers.
 * <ol>
 * <li>Authentication: the phone sends the id under RC4 keyed from the seeds (id, sequence); the
 * printer answers with the id under the mixed key, or refuses with anything else.</li>
 * <li>Wi-Fi info: [ssid length][ssid][password length][password], UTF-8, under the mixed key.</li>
 * <li>Wi-Fi state, under the mixed key: 0x01 connecting, 0x02 connected and its 4 address bytes,
 * 0x04 failed.</li>
 * </ol>
 */
public class WlanConnector {
    public static final String SERVICE_UUID = "0000fc00-0000-1000-8000-00805f9b34fb";
    public static final String WRITE_UUID = "0000fc01-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY_UUID = "0000fc02-0000-1000-8000-00805f9b34fb";
    public static final byte TYPE_AUTH = 0x01;
    public static final byte TYPE_WIFI_INFO = 0x02;
    /**
     * Only TYPE_AUTH and TYPE_WIFI_STATE are handled in onReply; a reply typed TYPE_WIFI_INFO is
     * only logged.
     */
    public static final byte TYPE_WIFI_STATE = 0x03;

    public final BleDevice device;
    public final String ssid;
    public final String password;
    public final WlanCallback callback;
    public final byte[] deviceId;
    public final byte[] sequence;
    /**
     * Starts at 0 and is never reset, so the authentication packet goes out as 0 and the Wi-Fi
     * info as 1.
     */
    public int packetSeq;

    public WlanConnector(BleDevice device, String ssid, String password, WlanCallback callback) {
        this.device = device;
        this.ssid = ssid;
        this.password = password;
        this.callback = callback;
        // Parses the scan record once, so both deviceId and sequence are fixed for the connector's
        // life.
        FrameHeader header = new FrameHeader(device.getScanRecord());
        this.deviceId = header.getDeviceId();
        this.sequence = header.getSequence();
    }

    public void start() {
        BleManager.getInstance().notify(device, SERVICE_UUID, NOTIFY_UUID, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                Rc4Cipher cipher = new Rc4Cipher();
                cipher.setKeyFromSeeds(deviceId, sequence);
                send(TYPE_AUTH, cipher.transform(deviceId), new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Logger.d("认证信息已发送");
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        // A failed write means no reply will come, so it is reported as failed
                        // authentication.
                        callback.onAuthenticated(false);
                    }
                });
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                Logger.e("打开通知失败 " + exception);
                callback.onAuthenticated(false);
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                onReply(new Packet(data, true, false));
            }
        });
    }

    public void onReply(Packet packet) {
        // Every reply body, even one of an unknown type, is transformed by a newly keyed cipher
        // from mixedCipher, never by an instance reused across messages.
        byte[] body = mixedCipher().transform(packet.getBody());
        switch (packet.getPacketType()) {
            case TYPE_AUTH:
                // Accepted only when the decrypted body equals deviceId byte for byte. Any other
                // body, including an empty one, counts as a refusal.
                boolean authenticated = Arrays.equals(body, deviceId);
                callback.onAuthenticated(authenticated);
                if (authenticated) {
                    sendWifiInfo();
                }
                break;
            case TYPE_WIFI_STATE:
                // reqResult is true for any non-empty body, including a 0x04 failure state, so
                // callers must read info[0]. For example, body {0x04} gives reqResult true and
                // info[0] 4.
                callback.onDeviceConnectWlan(body.length > 0, body);
                break;
            default:
                Logger.w("未知的配网消息 " + packet.getPacketType());
        }
    }

    public void sendWifiInfo() {
        byte[] name = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] pass = password.getBytes(StandardCharsets.UTF_8);
        byte[] info = new byte[2 + name.length + pass.length];
        // Each length keeps only its low 8 bits. For ssid "Net" and password "ab" the buffer is 7
        // bytes: [3,'N','e','t',2,'a','b'].
        info[0] = (byte) name.length;
        System.arraycopy(name, 0, info, 1, name.length);
        info[1 + name.length] = (byte) pass.length;
        System.arraycopy(pass, 0, info, 2 + name.length, pass.length);
        send(TYPE_WIFI_INFO, mixedCipher().transform(info), new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                // true means only that the write went out; the printer's answer comes later as a
                // TYPE_WIFI_STATE reply.
                callback.onSendInfo(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                callback.onSendInfo(false);
            }
        });
    }

    public Rc4Cipher mixedCipher() {
        Rc4Cipher cipher = new Rc4Cipher();
        cipher.setKeyMixed(deviceId, sequence);
        return cipher;
    }

    public void send(byte type, byte[] body, BleWriteCallback writeCallback) {
        // The post-increment takes the current number and then advances it; the field is not
        // synchronized.
        byte[] packet = new Packet.Builder().messageType(type).sequence(packetSeq++).body(body).build();
        BleManager.getInstance().write(device, SERVICE_UUID, WRITE_UUID, packet, writeCallback);
    }
}
