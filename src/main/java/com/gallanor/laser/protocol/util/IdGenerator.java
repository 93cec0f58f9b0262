/*
 * Hands out ids from one shared atomic counter; the first call returns 1.
 */
package com.gallanor.laser.protocol.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 请求id，回复以同一个id找到它的请求
 */
public class IdGenerator {
    public static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
