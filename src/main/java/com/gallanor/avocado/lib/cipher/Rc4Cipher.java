/*
 * An RC4-style stream cipher. Each key setter fills the 256-byte state with 0..255 and permutes it
 * under an 8-byte key: one derived from a string, one from two seed arrays in two different ways,
 * or one passed in directly. xorStream then produces one keystream byte per input byte and XORs
 * the two, so the same call encrypts and decrypts. index and secondIndex keep the generator's
 * position between calls, and the key setters do not reset them.
 */
package com.gallanor.avocado.lib.cipher;

public class Rc4Cipher {
    /**
     * Permutation of 0..255 stored as signed bytes, which is why every read is masked with 0xFF.
     */
    public final byte[] state = new byte[256];
    /**
     * Generator positions i and j; both start at 0 on a new instance.
     */
    public int index, secondIndex;

    /**
     * Delegates to xorStream; the returned value is always 0.
     */
    public int process(byte[] inb, int inOff, byte[] outb, int outOff, int len) {
        return xorStream(inb, inOff, outb, outOff, len);
    }


    /**
     * ByteUtils.toBytes(key) must give at least 6 bytes, since deriveKeyFromString reads indexes 0
     * to 5.
     */
    public void setKey(String key) {
        byte[] deriveKey = deriveKeyFromString(key);
        int keyIndex = 0, stateIndex = 0;
        int temp = 0;
        // Initialize the state array
        for (int i = 0; i < 256; i++) {
            state[i] = (byte) i;
        }

        // Permutation based on the key
        for (int i = 0; i < 256; i++) {
            temp = state[i];
            // Key schedule step j = (j + S[i] + K[i mod 8]) mod 256; with S[0]=0 and key[0]=0x10,
            // the first step gives j = 0x10.
            stateIndex = (stateIndex + (temp & 0xFF) + (deriveKey[keyIndex] & 0xFF)) & 0xFF;

            // Swap state[i] and state[stateIndex]
            state[i] = state[stateIndex];
            state[stateIndex] = (byte) temp;

            // The 8-byte key is cycled, so each key byte is used 32 times over the 256 steps.
            keyIndex = (keyIndex + 1) % deriveKey.length;
        }
    }

    /**
     * Same schedule as setKey, with the key taken from deriveKeyFromSeeds.
     */
    public void setKeyFromSeeds(byte[] dk1, byte[] dk2) {
        byte[] deriveKey = deriveKeyFromSeeds(dk1, dk2);
        int keyIndex = 0, stateIndex = 0;
        int temp = 0;

        // Initialize the state array
        for (int i = 0; i < 256; i++) {
            state[i] = (byte) i;
        }

        // Permutation based on the key
        for (int i = 0; i < 256; i++) {
            temp = state[i];
            stateIndex = (stateIndex + (temp & 0xFF) + (deriveKey[keyIndex] & 0xFF)) & 0xFF;

            // Swap state[i] and state[stateIndex]
            state[i] = state[stateIndex];
            state[stateIndex] = (byte) temp;

            keyIndex = (keyIndex + 1) % deriveKey.length;
        }
    }

    /**
     * Picks bytes at fixed positions, two of them masked: if b[0] is 0x5A, then key[3] is 0x0A and
     * key[5] is 0x5A, and key[4] keeps only the high nibble of b[3].
     */
    public byte[] deriveKeyFromString(String s) {
        byte[] b = ByteUtils.toBytes(s);
        byte[] key = new byte[8];
        key[0] = b[2];
        key[1] = b[5];
        key[2] = b[3];
        key[3] = (byte) (b[0] & 0xF);
        key[4] = (byte) (b[3] & 0xF0);
        key[5] = b[0];
        key[6] = b[1];
        key[7] = b[4];
        return key;
    }

    /**
     * k1 must hold at least 6 bytes and k2 at least 1; k2[0] fills two key slots.
     */
    public byte[] deriveKeyFromSeeds(byte[] k1, byte[] k2) {
        byte[] key = new byte[8];
        key[0] = k1[0];
        key[1] = k1[5];
        key[2] = k2[0];
        key[3] = k2[0];
        key[4] = k1[1];
        key[5] = k1[2];
        key[6] = k1[3];
        key[7] = k1[4];
        return key;
    }

    /**
     * Output has the input's length; calling this again on the same instance continues the
     * keystream rather than restarting it.
     */
    public byte[] transform(byte[] in) {
        byte[] output = new byte[in.length];
        process(in, 0, output, 0, in.length);
        return output;
    }

    /**
     * Same as transform, but calls xorStream directly instead of going through process.
     */
    public byte[] transformCopy(byte[] in) {
        byte[] out = new byte[in.length];
        xorStream(in, 0, out, 0, in.length);
        return out;
    }

    public int xorStream(byte[] in, int inOff, byte[] out, int outOff, int len) {
        int x = index, y = secondIndex;
        byte[] s = state;
        byte tmp;
        for (int i = 0; i < len; i++) {
            // Generator step: i advances by one and j adds S[i], then the two entries are swapped.
            x = (x + 1) & 0xFF;
            tmp = s[x];
            y = (y + (tmp & 0xFF)) & 0xFF;
            s[x] = s[y];
            s[y] = tmp;
            // The keystream byte is S[(S[i] + S[j]) mod 256], read after the swap; because of the
            // XOR, applying the same keystream twice restores the input.
            out[outOff + i] = (byte) (in[inOff + i] ^ s[((s[x] & 0xFF) + (tmp & 0xFF)) & 0xFF]);
        }
        // Saves the position so that the next call continues the same stream.
        index = x;
        secondIndex = y;
        return 0;
    }

    /**
     * Same schedule again, with the key from deriveKeyMixed.
     */
    public void setKeyMixed(byte[] dk1, byte[] dk2) {
        int i;
        byte[] key = deriveKeyMixed(dk1, dk2);
        int keyIndex = 0;
        int stateIndex = 0;
        // Initialize the state array
        for (i = 0; i < 256; i++) {
            state[i] = (byte) i;
        }
        // Permutation based on the key
        for (i = 0; i < 256; i++) {
            byte tmp = state[i];
            stateIndex = ((stateIndex + (tmp & 255)) + (key[keyIndex] & 255)) & 255;
            state[i] = state[stateIndex];
            state[stateIndex] = tmp;
            keyIndex = (keyIndex + 1) % key.length;
        }
    }

    /**
     * Uses k1[0..5] in a different order and k2[1] twice, so k2 needs at least 2 bytes.
     */
    public byte[] deriveKeyMixed(byte[] k1, byte[] k2) {
        byte[] key = new byte[8];
        key[0] = k1[4];
        key[1] = k1[3];
        key[2] = k1[2];
        key[3] = k1[1];
        key[4] = k2[1];
        key[5] = k2[1];
        key[6] = k1[5];
        key[7] = k1[0];
        return key;
    }

    /**
     * Uses the given key bytes directly and accepts any length of at least one byte; an empty key
     * throws when key[0] is read.
     */
    public void initState(byte[] key) {
        int j = 0, i = 0, keyIndex = 0;
        byte temp = 0;
        // Init state array
        for (i = 0; i < 256; i++) {
            state[i] = (byte) i;
        }
        // Init state
        for (i = 0; i < 256; i++) {
            temp = state[i];
            j = (j + (temp & 0xFF) + (key[keyIndex] & 0xFF)) & 0xFF;
            state[i] = state[j];
            state[j] = temp;
            keyIndex = (keyIndex + 1) % key.length;
        }
    }
}
