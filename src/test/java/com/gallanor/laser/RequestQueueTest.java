/*
 * Tests RequestQueue against a network lambda that echoes the request body. The test request turns
 * empty data into an error and records the delivering thread for both results and errors, so the
 * asserts can check the listeners ran on the main looper's thread and in the order the requests
 * were added. runUntil keeps calling Host.pump until enough deliveries arrive or 5 seconds pass.
 */
package com.gallanor.laser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.gallanor.laser.network.BasicNetwork;
import com.gallanor.laser.network.NetworkResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import example.Host;

@RunWith(RobolectricTestRunner.class)
public class RequestQueueTest {
    final List<Object> delivered = new ArrayList<>();
    final List<Thread> threads = new ArrayList<>();

    Request<String> request(byte[] body) {
        // The error listener and deliverResponse both append to the same list, so results and
        // errors share one ordering.
        return new Request<String>(1, body, error -> {
            threads.add(Thread.currentThread());
            delivered.add(error);
        }) {
            @Override
            public Response<String> parseResponse(NetworkResult response) {
                // An empty reply becomes an error named "empty"; any other reply is decoded as
                // text.
                return response.data.length == 0 ? Response.error(new GallanorError("empty")) : Response.success(new String(response.data));
            }

            @Override
            public void deliverResponse(String response) {
                threads.add(Thread.currentThread());
                delivered.add(response);
            }
        };
    }

    void runUntil(int count) {
        // The deadline makes a stuck queue fail the asserts instead of looping forever.
        long late = System.currentTimeMillis() + 5000;
        while (delivered.size() < count && System.currentTimeMillis() < late) {
            Host.pump();
        }
    }

    @Test
    public void resultsAndErrorsReachTheirListenersOnTheMainThreadInOrder() {
        GallanorError refused = new GallanorError("refused");
        // A GallanorError thrown by the network must reach the error listener as the very same
        // instance, which assertSame checks.
        RequestQueue queue = new RequestQueue(request -> {
            if (new String(request.getBody()).equals("refuse")) {
                throw refused;
            }
            return new NetworkResult(request.getBody(), 0);
        });
        queue.start();
        queue.add(request("hello".getBytes()));
        queue.add(request("refuse".getBytes()));
        queue.add(request(new byte[0]));
        runUntil(3);
        assertEquals("hello", delivered.get(0));
        assertSame(refused, delivered.get(1));
        assertEquals("empty", ((GallanorError) delivered.get(2)).getMessage());
        assertTrue(threads.stream().allMatch(thread -> thread == Looper.getMainLooper().getThread()));
    }

    @Test
    public void theRetryPolicyGivesUpAndTheTimeoutIsDelivered() {
        AtomicInteger tries = new AtomicInteger();
        // BasicNetwork wraps a call that always times out, so every try fails and tries counts the
        // attempts.
        RequestQueue queue = new RequestQueue(new BasicNetwork(request -> {
            tries.incrementAndGet();
            // The type argument makes the compiler treat the checked SocketTimeoutException as
            // unchecked, so the lambda can throw it.
            return RequestQueueTest.<RuntimeException>sneaky(new SocketTimeoutException());
        }));
        queue.start();
        queue.add(request("late".getBytes()));
        runUntil(1);
        // One first attempt plus each retry the default policy allows.
        assertEquals(1 + Request.DEFAULT_MAX_RETRIES, tries.get());
        assertTrue(delivered.get(0) instanceof TimeoutError);
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> NetworkResponse sneaky(Throwable throwable) throws T {
        // The unchecked cast is erased at run time, so the original exception is thrown unchanged.
        throw (T) throwable;
    }
}
