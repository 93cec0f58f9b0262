/*
 * Wraps the response body bytes that BasicNetwork reads through getData.
 */
package com.gallanor.laser.network;

public class NetworkResponse {
    public final byte[] data;

    public NetworkResponse(byte[] data) {
        this.data = data;
    }
    
    public byte[] getData() {
        return data;
    }

}
