/*
 * Mutable settings for one frame: the data, the format, parse and encrypt bytes, the response flag
 * and the job id. setJobId is the only thing that switches the type to file data, and nothing
 * switches it back.
 */
package com.gallanor.laser.packet;

/**
 * What a frame carries and how: a command's JSON, or a piece of a file led by its 4-byte job id.
 */
public class PackageBuilder {
    public static final int TYPE_COMMAND = 0x01;
    public static final int TYPE_FILE_DATA = 0x02;
    public static final int TYPE_REPLY = 0x03;
    /**
     * getPacketType here never returns TYPE_REPLY or TYPE_HEARTBEAT.
     */
    public static final int TYPE_HEARTBEAT = 0x04;

    /**
     * Empty by default so that the checksum and the length start at 0; setBuff(null) makes both
     * throw NullPointerException.
     */
    public byte[] buff = new byte[0];
    public byte dataFormat = 0x01;
    public byte parseType = 0x01;
    /**
     * Equals FrameConfig.ENCRYPTION_RC4, which is 6.
     */
    public byte encryptType = 0x06;
    public boolean needResponse;
    public boolean fileData;
    public int jobId;

    public void setBuff(byte[] buff) {
        this.buff = buff;
    }

    public byte[] getBuff() {
        return buff;
    }

    public int getPacketType() {
        return fileData ? TYPE_FILE_DATA : TYPE_COMMAND;
    }

    public byte getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(byte dataFormat) {
        this.dataFormat = dataFormat;
    }

    public byte getParseType() {
        return parseType;
    }

    public void setParseType(byte parseType) {
        this.parseType = parseType;
    }

    public byte getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(byte encryptType) {
        this.encryptType = encryptType;
    }

    public void setNeedResponse(boolean needResponse) {
        this.needResponse = needResponse;
    }

    /**
     * The job id that leads each piece of a file.
     */
    public void setJobId(int jobId) {
        this.jobId = jobId;
        // Marks the frame as file data even for job id 0.
        this.fileData = true;
    }

    public int getJobId() {
        return jobId;
    }

    /**
     * 数据的校验和：各字节之和的低8位
     */
    public byte getChecksum() {
        int sum = 0;
        for (byte b : buff) {
            // The mask makes negative bytes count as 128 to 255. Bytes 0xFF and 0x02 sum to 257,
            // and the cast keeps the low 8 bits, giving 1.
            sum += b & 0xFF;
        }
        return (byte) sum;
    }

    public int getDataLength() {
        return buff.length;
    }
}
