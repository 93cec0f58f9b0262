/*
 * add only enqueues; nothing runs until start() launches the daemon thread. That thread takes one
 * request at a time, runs the network and the parse on itself, and posts delivery to the main
 * looper. Calling start twice starts two threads draining the same queue, and then order between
 * requests is no longer kept.
 */
package com.gallanor.laser;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs each request through the network on one background thread, in the order they were added,
 * and delivers the parsed result or the error on the main thread.
 */
public class RequestQueue {
    public final Network network;
    public final BlockingQueue<Request<?>> requests = new LinkedBlockingQueue<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RequestQueue(Network network) {
        this.network = network;
    }

    public void start() {
        Thread dispatcher = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // take blocks until a request arrives, and an interrupt ends the thread.
                        process(requests.take());
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "laser-network");
        // As a daemon, the thread does not keep the JVM alive.
        dispatcher.setDaemon(true);
        dispatcher.start();
    }

    public <T> Request<T> add(Request<T> request) {
        requests.add(request);
        return request;
    }

    public <T> void process(final Request<T> request) {
        Response<T> parsed;
        try {
            parsed = request.parseResponse(network.performRequest(request));
        } catch (GallanorError e) {
            parsed = Response.error(e);
        } catch (RuntimeException e) {
            parsed = Response.error(new GallanorError(e));
        }
        final Response<T> response = parsed;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Success means only that error is null, so a null result still goes to
                // deliverResponse.
                if (response.isSuccess()) {
                    request.deliverResponse(response.result);
                } else {
                    request.deliverError(response.error);
                }
            }
        });
    }
}
