package com.gallanor.laser;

/**
 * Carries one request to the device and returns what came back.
 */
public interface Network {
    NetworkResult performRequest(Request<?> request) throws GallanorError;
}
