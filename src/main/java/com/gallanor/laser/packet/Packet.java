/*
 * Packet reads a received frame through Frame's checks and hands out its payload as the body, and
 * Packet.Builder builds one by passing each setter on to a wrapped Frame.Builder. Every Builder
 * method returns the builder so calls can be chained, and build() hands back whatever the wrapped
 * frame builder serializes from the values set so far.
 */
package com.gallanor.laser.packet;

import com.gallanor.laser.protocol.Frame;

/**
 * A message seen by its type and body; it is laid out as a {@link Frame}.
 */
public class Packet extends Frame {

    /**
     * Both flags go straight to Frame, so a frame that is too short or has a foreign version
     * throws IllegalArgumentException here.
     */
    public Packet(byte[] data, boolean verifyLength, boolean verifyVersion) {
        super(data, verifyLength, verifyVersion);
    }

    /**
     * The body is a new array copied from the payload region, so changing it leaves the frame's
     * bytes as they were.
     */
    public byte[] getBody() {
        return getPayload();
    }

    public static class Builder {
        /**
         * The wrapped builder is public, so callers can also set fields this class has no method
         * for, such as data format or checksum.
         */
        public final Frame.Builder frame = new Frame.Builder();

        public Builder protocolVersion(byte protocolVersion) {
            frame.setProtocolVersion(protocolVersion);
            return this;
        }

        public Builder encryption(int encryption) {
            // Only the low 8 bits survive the cast, so 0x101 is stored as 1.
            frame.setEncryptType((byte) encryption);
            return this;
        }

        public Builder productId(int productId) {
            frame.setProductId(productId);
            return this;
        }

        public Builder messageType(byte messageType) {
            frame.setPacketType(messageType);
            return this;
        }

        public Builder vendorId(int vendorId) {
            frame.setVendorId(vendorId);
            return this;
        }

        public Builder status(int status) {
            // Frame writes status as the single byte at offset 8, so values above 255 lose their
            // high bits.
            frame.setStatus(status);
            return this;
        }

        public Builder sequence(int sequence) {
            frame.setSequence(sequence);
            return this;
        }

        public Builder packetIndex(int packetIndex) {
            frame.setIndex(packetIndex);
            return this;
        }

        public Builder packetCount(int packetCount) {
            frame.setTotalCount(packetCount);
            return this;
        }

        public Builder needAck(boolean needAck) {
            frame.setNeedAck(needAck);
            return this;
        }

        public Builder sessionId(int sessionId) {
            frame.setSessionId(sessionId);
            return this;
        }

        public Builder body(byte[] body) {
            // Sets both the payload and the data-length field at [22-23] to body.length, so the
            // two lengths in the header agree; a null body throws NullPointerException here.
            frame.setPayload(body).setDataLength(body.length);
            return this;
        }

        /**
         * Each call builds a new array from the current values, so one builder can produce several
         * frames.
         */
        public byte[] build() {
            return frame.build();
        }
    }
}
