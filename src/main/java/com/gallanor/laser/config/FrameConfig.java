package com.gallanor.laser.config;

/**
 * The values every frame of this phone carries in its header.
 */
public class FrameConfig {
    public static final int PROTOCOL_VERSION = 0x01;
    /** RC4, keyed by the printer's MAC */
    public static final int ENCRYPTION_RC4 = 6;
    public static final int PRODUCT_ID = 0xB003;
    public static final int VENDOR_ID = 0x0001;
    public static final int SESSION_ID = 0x0000;

    public int getProtocolVersion() {
        return PROTOCOL_VERSION;
    }

    public int getEncryption() {
        return ENCRYPTION_RC4;
    }

    public int getProductId() {
        return PRODUCT_ID;
    }

    public int getVendorId() {
        return VENDOR_ID;
    }

    public int getSessionId() {
        return SESSION_ID;
    }
}
