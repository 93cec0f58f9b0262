/*
 * A checked base error: ParseError and TimeoutError extend it, and RequestQueue wraps runtime
 * exceptions in it.
 */
package com.gallanor.laser;

/**
 * 请求失败的原因
 */
public class GallanorError extends Exception {

    public GallanorError() {
    }

    public GallanorError(String message) {
        super(message);
    }

    public GallanorError(Throwable cause) {
        super(cause);
    }
}
