// Stand-in for FastBle (com.clj.fastble), which no registry here serves: written from this
// project's callers.
package com.clj.fastble.scan;

import android.os.ParcelUuid;

import com.clj.fastble.data.BleDevice;

import java.util.List;
import java.util.UUID;

/**
 * Which advertisements a scan reports, and how long it runs. A rule left null lets all through.
 */
public class BleScanRuleConfig {
    private UUID[] serviceUuids;
    private String[] deviceNames;
    private boolean fuzzy;
    private String deviceMac;
    private boolean autoConnect;
    private long scanTimeOut = 10000;

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    /**
     * Unlike FastBle, where the scanner does this matching and the rule config only holds values,
     * this stub filters here.
     */
    public boolean accepts(BleDevice device, List<ParcelUuid> advertisedUuids) {
        if (deviceMac != null && !deviceMac.equalsIgnoreCase(device.getMac())) {
            return false;
        }
        if (deviceNames != null && deviceNames.length > 0) {
            String name = device.getName();
            boolean named = false;
            for (String wanted : deviceNames) {
                named |= name != null && (fuzzy ? name.contains(wanted) : name.equals(wanted));
            }
            if (!named) {
                return false;
            }
        }
        if (serviceUuids != null && serviceUuids.length > 0) {
            for (UUID uuid : serviceUuids) {
                if (advertisedUuids == null || !advertisedUuids.contains(new ParcelUuid(uuid))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setServiceUuids(UUID[] uuids) {
            config.serviceUuids = uuids;
            return this;
        }

        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.fuzzy = fuzzy;
            config.deviceNames = names;
            return this;
        }

        public Builder setDeviceMac(String mac) {
            config.deviceMac = mac;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            config.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        /**
         * Hands back the builder's one instance, so later setter calls change a config already
         * built; FastBle's build() makes a fresh config.
         */
        public BleScanRuleConfig build() {
            return config;
        }
    }
}
