package com.gallanor.laser;

/**
 * How often a failed request is sent again: retry() returns while tries are left and rethrows the
 * error once none is.
 */
public class RetryPolicy {
    public final int timeoutMs;
    public final int maxRetries;
    public int retries;

    public RetryPolicy(int timeoutMs, int maxRetries) {
        this.timeoutMs = timeoutMs;
        this.maxRetries = maxRetries;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public void retry(GallanorError error) throws GallanorError {
        if (retries >= maxRetries) {
            throw error;
        }
        retries++;
    }
}
