/*
 * Reads fixed-offset fields out of a raw frame header: the device id at bytes 12-17, the sequence
 * at 9-10, the body length at 5-6 and the flags at byte 7. Each getter copies the bytes into a new
 * array, and data must hold at least 18 bytes for getDeviceId.
 */
package com.gallanor.avocado.lib.packet;

import com.gallanor.laser.protocol.Frame;

public class FrameHeader {
    public byte[] data;

    public FrameHeader(byte[] data) {
        this.data = data;
    }

    /**
     * 获取终端ID
     *
     * @return 终端ID
     */
    public byte[] getDeviceId() {
        return new byte[]{data[12], data[13], data[14], data[15], data[16], data[17]};
    }

    /**
     * 获取数据包序列号
     *
     * @return 数据包序列号
     */
    public byte[] getSequence() {
        return new byte[]{data[9], data[10]};
    }

    /**
     * 获取消息体长度
     *
     * @return 消息体长度
     */
    public byte[] getLength() {
        return new byte[]{data[5], data[6]};
    }

    /**
     * 判断ACK回复报文的标志
     *
     * @return true:需要ACK false:不需要ACK
     */
    public boolean isAckFlagSet() {
        // Only the bit or bits in Frame.FLAG_ACK are tested; the other flag bits in byte 7 are
        // ignored.
        return (data[7] & Frame.FLAG_ACK) != 0;
    }
}
