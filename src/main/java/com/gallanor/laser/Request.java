package com.gallanor.laser;

/**
 * One request to the device: its body goes out through the queue's network, the bytes that come
 * back are parsed by the subclass, and the result or the error is delivered on the main thread.
 */
public abstract class Request<T> {
    public static final int DEFAULT_TIMEOUT_MS = 5000;
    public static final int DEFAULT_MAX_RETRIES = 1;

    public final int id;
    public final byte[] body;
    public final Response.ErrorListener errorListener;
    public final RetryPolicy retryPolicy = new RetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES);

    public Request(int id, byte[] body, Response.ErrorListener errorListener) {
        this.id = id;
        this.body = body;
        this.errorListener = errorListener;
    }

    public Request(Response.ErrorListener errorListener) {
        this(0, null, errorListener);
    }

    public byte[] getBody() {
        return body;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public int getTimeoutMs() {
        return retryPolicy.getTimeoutMs();
    }

    public abstract Response<T> parseResponse(NetworkResult response);

    public abstract void deliverResponse(T response);

    public void deliverError(GallanorError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }
}
