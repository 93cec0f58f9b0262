/*
 * Holds the state for a pool of byte buffers capped by sizeLimit, kept in two lists, one by last
 * use and one by size, plus a comparator that orders buffers by length.
 */
package com.gallanor.laser.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ByteArrayPool {
    public final List<byte[]> buffersByLastUse = new ArrayList<>();

    public final List<byte[]> buffersBySize = new ArrayList<>(64);

    public int currentSize = 0;

    public final int sizeLimit;

    /** 比较缓冲区的长度 */
    public static final Comparator<byte[]> sizeComparator = new Comparator<byte[]>() {
        @Override
        public int compare(byte[] lhs, byte[] rhs) {
            // Lengths are never negative, so this subtraction cannot overflow; a 4-byte array
            // sorts before a 16-byte one.
            return lhs.length - rhs.length;
        }
    };

    public ByteArrayPool(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }
}
