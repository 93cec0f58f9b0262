/*
 * Lays out and reads the 24-byte big-endian header plus payload. The constructor can check that
 * the array holds the payload its header announces and that byte 0 matches
 * FrameConfig.PROTOCOL_VERSION, then it keeps the array, and the getters decode fields from it on
 * each call. Builder collects field values, taking the version, encryption and ids from
 * FrameConfig by default, and build() writes them into a new array. readShort and writeShort are
 * the two-byte helpers that both sides share.
 */
package com.gallanor.laser.protocol;

import com.gallanor.laser.config.FrameConfig;

import java.util.Arrays;

/**
 * The one wire layout of a frame, over TCP and over BLE alike (big-endian):
 * <pre>
 * [0] protocol version  [1] packet type  [2] encrypt type  [3] data format  [4] parse type
 * [5-6] payload length  [7] flags (0x01 file transfer, 0x02 ack, 0x04 split)  [8] status
 * [9-10] sequence  [11] checksum  [12-17] id: product id, vendor id, session id
 * [18-19] index  [20-21] total count  [22-23] data length  [24-] payload
 * </pre>
 */
public class Frame {
    /**
     * The payload starts at this offset, and every frame is at least this long.
     */
    public static final int HEADER_LENGTH = 24;
    /**
     * The three flag values are separate bits in byte 7, so any mix of them can be set at once.
     */
    public static final int FLAG_FILE_TRANSFER = 0x01;
    public static final int FLAG_ACK = 0x02;
    public static final int FLAG_SPLIT = 0x04;

    /**
     * The array is kept as passed, not copied, so later changes to it show up in every getter.
     */
    public final byte[] data;

    /**
     * @param verifyLength  refuse bytes shorter than the header and the payload it announces
     * @param verifyVersion refuse another protocol version than this phone's
     */
    public Frame(byte[] data, boolean verifyLength, boolean verifyVersion) {
        // The first test short-circuits, so readShort never runs on arrays shorter than the
        // header. For example, an announced payload length of 10 needs at least 34 bytes, and
        // trailing bytes beyond that are accepted.
        if (verifyLength && (data.length < HEADER_LENGTH || data.length < HEADER_LENGTH + readShort(data, 5))) {
            throw new IllegalArgumentException("frame shorter than its header says");
        }
        // With verifyLength off, an empty array reaches data[0] and throws
        // ArrayIndexOutOfBoundsException instead.
        if (verifyVersion && data[0] != FrameConfig.PROTOCOL_VERSION) {
            throw new IllegalArgumentException("protocol version " + data[0]);
        }
        this.data = data;
    }

    public int getPacketType() {
        // Returns the signed byte, so a type of 0x90 comes back as -112.
        return data[1];
    }

    public int getLength() {
        // Reads the payload length at [5-6], not the data length at [22-23], which the builder can
        // set to something else.
        return readShort(data, 5);
    }

    public int getIndex() {
        return readShort(data, 18);
    }

    public int getTotalCount() {
        return readShort(data, 20);
    }

    public byte[] getPayload() {
        // If the frame was not length-checked and is shorter than announced, copyOfRange pads the
        // copy with zeros up to the announced length.
        return Arrays.copyOfRange(data, HEADER_LENGTH, HEADER_LENGTH + getLength());
    }

    public static int readShort(byte[] bytes, int offset) {
        // The masks stop sign extension, so bytes 0xFF, 0xFE give 65534 and never a negative
        // number.
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    public static void writeShort(byte[] bytes, int offset, int value) {
        // Keeps only the low 16 bits: 0x12345 is written as 0x23, 0x45.
        bytes[offset] = (byte) (value >> 8);
        bytes[offset + 1] = (byte) value;
    }

    public static class Builder {
        public byte protocolVersion = (byte) FrameConfig.PROTOCOL_VERSION;
        public byte packetType;
        public byte encryptType = (byte) FrameConfig.ENCRYPTION_RC4;
        public byte dataFormat;
        public byte parseType;
        /**
         * Held as an int, but build writes only its low byte.
         */
        public int flags;
        public int status;
        public int sequence;
        public byte checksum;
        public int productId = FrameConfig.PRODUCT_ID;
        public int vendorId = FrameConfig.VENDOR_ID;
        public int sessionId = FrameConfig.SESSION_ID;
        public int index;
        public int totalCount;
        /**
         * Nothing derives this from the payload; build writes whatever was set, and it is 0 if
         * never set.
         */
        public int dataLength;
        /**
         * The empty default lets build run without a payload and produce a bare 24-byte header.
         */
        public byte[] payload = new byte[0];

        public Builder setProtocolVersion(byte protocolVersion) {
            this.protocolVersion = protocolVersion;
            return this;
        }

        public Builder setPacketType(byte packetType) {
            this.packetType = packetType;
            return this;
        }

        public Builder setEncryptType(byte encryptType) {
            this.encryptType = encryptType;
            return this;
        }

        public Builder setDataFormat(byte dataFormat) {
            this.dataFormat = dataFormat;
            return this;
        }

        public Builder setParseType(byte parseType) {
            this.parseType = parseType;
            return this;
        }

        public Builder setFileTransfer(boolean fileTransfer) {
            return setFlag(FLAG_FILE_TRANSFER, fileTransfer);
        }

        public Builder setNeedAck(boolean needAck) {
            return setFlag(FLAG_ACK, needAck);
        }

        /**
         * Any nonzero value sets the split bit, and only 0 clears it.
         */
        public Builder setSplitFlag(int splitFlag) {
            return setFlag(FLAG_SPLIT, splitFlag != 0);
        }

        public Builder setFlag(int flag, boolean on) {
            // Example: with flags at 0x03, setFlag(FLAG_ACK, false) leaves 0x01, and
            // setFlag(FLAG_SPLIT, true) then gives 0x05.
            flags = on ? flags | flag : flags & ~flag;
            return this;
        }

        public Builder setStatus(int status) {
            this.status = status;
            return this;
        }

        public Builder setSequence(int sequence) {
            this.sequence = sequence;
            return this;
        }

        public Builder setChecksum(byte checksum) {
            this.checksum = checksum;
            return this;
        }

        public Builder setProductId(int productId) {
            this.productId = productId;
            return this;
        }

        public Builder setVendorId(int vendorId) {
            this.vendorId = vendorId;
            return this;
        }

        public Builder setSessionId(int sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        public Builder setTotalCount(int totalCount) {
            this.totalCount = totalCount;
            return this;
        }

        public Builder setDataLength(int dataLength) {
            this.dataLength = dataLength;
            return this;
        }

        public Builder setPayload(byte[] payload) {
            this.payload = payload;
            return this;
        }

        public byte[] build() {
            // The array size comes from the payload, so a payload of n bytes gives a 24 + n byte
            // frame.
            byte[] frame = new byte[HEADER_LENGTH + payload.length];
            frame[0] = protocolVersion;
            frame[1] = packetType;
            frame[2] = encryptType;
            frame[3] = dataFormat;
            frame[4] = parseType;
            // The payload length is always taken from the payload itself, so it matches what
            // getLength and getPayload read back.
            writeShort(frame, 5, payload.length);
            frame[7] = (byte) flags;
            frame[8] = (byte) status;
            writeShort(frame, 9, sequence);
            // The checksum is written exactly as set and is not computed from the payload here.
            frame[11] = checksum;
            writeShort(frame, 12, productId);
            writeShort(frame, 14, vendorId);
            writeShort(frame, 16, sessionId);
            writeShort(frame, 18, index);
            writeShort(frame, 20, totalCount);
            writeShort(frame, 22, dataLength);
            System.arraycopy(payload, 0, frame, HEADER_LENGTH, payload.length);
            return frame;
        }
    }
}
