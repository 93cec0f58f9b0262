package com.gallanor.laser;

/**
 * The bytes a request got back, and how long the network took for them.
 */
public class NetworkResult {
    public final byte[] data;
    public final long networkTimeMs;

    public NetworkResult(byte[] data, long networkTimeMs) {
        this.data = data;
        this.networkTimeMs = networkTimeMs;
    }
}
