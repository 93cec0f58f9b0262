package com.gallanor.laser.network;

import android.content.Context;

import com.gallanor.laser.Network;
import com.gallanor.laser.RequestQueue;

public class RequestQueueFactory {

    public static RequestQueue newRequestQueue(Context context, HttpStack stack){
        // A null stack falls back to DefaultHttpStack.
        if (stack == null) {
                stack = new DefaultHttpStack();
        }
        Network network = new BasicNetwork(stack);
        return newRequestQueue(context, network);
    }

    public static RequestQueue newRequestQueue(Context context, Network network) {
        // The queue is started before it is returned.
        RequestQueue queue = new RequestQueue(network);
        queue.start();
        return queue;
    }
}
