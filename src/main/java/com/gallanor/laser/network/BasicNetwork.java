/*
 * Sends a request through an HttpStack and wraps the returned bytes, with the elapsed
 * milliseconds, in a NetworkResult. Failures become error objects that are handed to the request's
 * RetryPolicy, and the loop keeps sending until an attempt succeeds or the policy throws.
 */
package com.gallanor.laser.network;

import android.os.SystemClock;

import com.gallanor.laser.GallanorError;
import com.gallanor.laser.Network;
import com.gallanor.laser.NetworkResult;
import com.gallanor.laser.Request;
import com.gallanor.laser.RetryPolicy;
import com.gallanor.laser.TimeoutError;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class BasicNetwork implements Network {
    public final HttpStack httpStack;
    public final ByteArrayPool byteArrayPool;

    public BasicNetwork(HttpStack httpStack) {
        // Uses a default buffer pool with a size limit of 16.
        this(httpStack, new ByteArrayPool(16));
    }

    public BasicNetwork(HttpStack httpStack, ByteArrayPool pool) {
        this.httpStack = httpStack;
        this.byteArrayPool = pool;
    }

    @Override
    public NetworkResult performRequest(Request<?> r) throws GallanorError {
        // Taken once before the loop, so the duration covers every attempt: a timeout at 2500 ms
        // followed by a success at 4000 ms reports 4000, not 1500.
        long requestStart = SystemClock.elapsedRealtime();
        // The only exits are the return below or a GallanorError thrown while retrying; otherwise
        // the request is sent again.
        while (true) {
            NetworkResponse httpResponse = null;
            byte[] responseContents = null;
            try {
                // HttpStack declares no checked exceptions; this lets the handlers below compile
                if (false) {
                    throw (SocketTimeoutException) null;
                }
                httpResponse = httpStack.performRequest(r);
                responseContents = httpResponse.getData();
                long requestDuration = SystemClock.elapsedRealtime() - requestStart;
                return new NetworkResult(responseContents, requestDuration);
            } catch (SocketTimeoutException e) {
                // Timeouts reach the retry policy as TimeoutError, other I/O failures as a plain
                // GallanorError.
                attemptRetryOnException("socket", r, new TimeoutError());
            } catch (IOException e) {
                if (responseContents != null) {
                    attemptRetryOnException("IOException", r, new GallanorError());
                } else {
                    attemptRetryOnException("IOException", r, new GallanorError());
                }
            }
        }
    }

    /**
     * The error goes to the request's own policy; if retry returns normally, performRequest loops
     * and sends again.
     */
    public static void attemptRetryOnException(String logPrefix, Request<?> request,
                                               GallanorError exception) throws GallanorError {
        RetryPolicy retryPolicy = request.getRetryPolicy();
        retryPolicy.retry(exception);
    }
}
