/*
 * Transport that BasicNetwork calls once per attempt to send a Request.
 */
package com.gallanor.laser.network;

import com.gallanor.laser.Request;

public interface HttpStack {
    NetworkResponse performRequest(Request<?> request);
}
