/*
 * Builds a started RequestQueue. The first overload wraps the HttpStack in a BasicNetwork with a
 * pool limit of 16, then delegates to the second, which creates the queue around that Network and
 * starts it before returning.
 */
package com.gallanor.laser.network;

import android.content.Context;

import com.gallanor.avocado.lib.wlan.WlanPacketHandler;
import com.gallanor.laser.Network;
import com.gallanor.laser.RequestQueue;

public class RequestQueueFactory {

    public static RequestQueue newRequestQueue(Context context, HttpStack stack){
        // A null stack falls back to the printer link, WlanPacketHandler.
        if (stack == null) {
                stack = new WlanPacketHandler();
        }
        Network network = new BasicNetwork(stack);
        return newRequestQueue(context, network);
    }

    public static RequestQueue newRequestQueue(Context context, Network network) {
        RequestQueue queue = new RequestQueue(network);
        queue.start();
        return queue;
    }
}
