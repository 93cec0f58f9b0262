// Stand-in for the BLE side of the printer (a device, not rebuilt), through Robolectric's BLE
// shadows: it advertises a scan record, and answers the Wi-Fi set-up protocol that WlanConnector
// speaks on its GATT service. Robolectric links no GATT server to its client, so on each new
// connection it puts a small link around the client's callback that carries writes to this device
// and posts its notifications back on the main looper. It joins "Wi-Fi" only when the SSID and
// password match the network it was given, and then reports the printer's address.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.clj.fastble.BleManager;
import com.gallanor.avocado.lib.cipher.Rc4Cipher;
import com.gallanor.avocado.lib.wlan.WlanConnector;
import com.gallanor.laser.packet.Packet;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class BlePrinterStandIn {
    public final String mac;
    public final String name;
    public final byte[] record;
    public final byte[] deviceId;
    public final byte[] sequence;
    public final String networkSsid;
    public final String networkPassword;
    public final byte[] address;
    /** The id its keys come from; one that differs from the advertised id refuses authentication. */
    public byte[] keyId;
    public final BluetoothDevice device;
    public boolean authenticated;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * @param company bytes [5-6] of the record, @param product bytes [9-10], @param configured the ack flag
     */
    public BlePrinterStandIn(String mac, String name, byte[] company, byte[] product, boolean configured,
                             String networkSsid, String networkPassword, byte[] address) {
        this.mac = mac;
        this.name = name;
        this.deviceId = Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 6);
        this.keyId = deviceId;
        this.sequence = product;
        this.networkSsid = networkSsid;
        this.networkPassword = networkPassword;
        this.address = address;
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        record = new byte[18 + 2 + nameBytes.length];
        record[0] = 0x02; // flags
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 0x0E; // manufacturer data, bytes 4-17
        record[4] = (byte) 0xFF;
        System.arraycopy(company, 0, record, 5, 2);
        record[7] = (byte) (configured ? 0x02 : 0x00);
        record[8] = 0x01;
        System.arraycopy(product, 0, record, 9, 2);
        System.arraycopy(deviceId, 0, record, 12, 6);
        record[18] = (byte) (1 + nameBytes.length); // complete local name
        record[19] = 0x09;
        System.arraycopy(nameBytes, 0, record, 20, nameBytes.length);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    /** One advertisement, delivered to each running LE scan. */
    public void advertise() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(WlanConnector.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(WlanConnector.WRITE_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(WlanConnector.NOTIFY_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(BleManager.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Link(shadow.getGattCallback(), gatt, write, notify));
        authenticated = false;
        main.post(() -> shadow.notifyConnection(mac));
    }

    private Rc4Cipher mixedCipher() {
        Rc4Cipher cipher = new Rc4Cipher();
        cipher.setKeyMixed(keyId, sequence);
        return cipher;
    }

    /** The client's callback, with writes to the set-up characteristic carried to this device. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCallback client;
        final BluetoothGatt gatt;
        final BluetoothGattCharacteristic write;
        final BluetoothGattCharacteristic notify;
        int seq;

        Link(BluetoothGattCallback client, BluetoothGatt gatt, BluetoothGattCharacteristic write, BluetoothGattCharacteristic notify) {
            this.client = client;
            this.gatt = gatt;
            this.write = write;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            client.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            client.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            client.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            client.onCharacteristicWrite(gatt, characteristic, status);
            if (characteristic.getUuid().equals(write.getUuid())) {
                byte[] written = characteristic.getValue();
                main.post(() -> receive(new Packet(written, true, true)));
            }
        }

        void receive(Packet packet) {
            switch (packet.getPacketType()) {
                case WlanConnector.TYPE_AUTH:
                    Rc4Cipher seeds = new Rc4Cipher();
                    seeds.setKeyFromSeeds(keyId, sequence);
                    authenticated = Arrays.equals(seeds.transform(packet.getBody()), keyId);
                    send(WlanConnector.TYPE_AUTH, authenticated ? keyId : new byte[]{0});
                    break;
                case WlanConnector.TYPE_WIFI_INFO:
                    if (!authenticated) {
                        return;
                    }
                    byte[] info = mixedCipher().transform(packet.getBody());
                    int nameLength = info[0] & 0xFF;
                    String ssid = new String(info, 1, nameLength, StandardCharsets.UTF_8);
                    String password = new String(info, 2 + nameLength, info[1 + nameLength] & 0xFF, StandardCharsets.UTF_8);
                    send(WlanConnector.TYPE_WIFI_STATE, new byte[]{0x01});
                    if (ssid.equals(networkSsid) && password.equals(networkPassword)) {
                        send(WlanConnector.TYPE_WIFI_STATE, new byte[]{0x02, address[0], address[1], address[2], address[3]});
                    } else {
                        send(WlanConnector.TYPE_WIFI_STATE, new byte[]{0x04});
                    }
                    break;
            }
        }

        void send(byte type, byte[] body) {
            byte[] packet = new Packet.Builder().messageType(type).sequence(seq++).body(mixedCipher().transform(body)).build();
            main.post(() -> {
                notify.setValue(packet);
                client.onCharacteristicChanged(gatt, notify);
            });
        }
    }
}
