/*
 * Hashes a string's UTF-8 bytes to an int with MurmurHash2 and a fixed seed, so the same text
 * always gives the same value.
 */
package org.videolan.vlc.util;

import java.nio.charset.Charset;

/**
 * MurmurHash2, 32 bits.
 */
public class MurmurHash {
    private static final int SEED = 0x9747b28c;

    /**
     * Hash of the string's UTF-8 bytes; a null string hashes as an empty one.
     */
    public static int hash32(String text) {
        byte[] data = text == null ? new byte[0] : text.getBytes(Charset.forName("UTF-8"));
        return hash32(data, data.length, SEED);
    }

    private static int hash32(final byte[] data, int length, int seed) {
        final int m = 0x5bd1e995;
        final int r = 24;
        int h = seed ^ length;
        // Number of whole 4-byte blocks; for a 7-byte input that is 1 block, bytes 0 to 3.
        int length4 = length / 4;

        for (int i = 0; i < length4; i++) {
            final int i4 = i * 4;
            // Each block is read as a little-endian int, with & 0xff keeping negative bytes from
            // spreading their sign bits.
            int k = (data[i4] & 0xff) + ((data[i4 + 1] & 0xff) << 8)
                    + ((data[i4 + 2] & 0xff) << 16) + ((data[i4 + 3] & 0xff) << 24);
            k *= m;
            k ^= k >>> r;
            k *= m;
            h *= m;
            h ^= k;
        }

        // The cases fall through on purpose, so 3 leftover bytes mix in all three; with 7 bytes,
        // length & ~3 is 4 and bytes 4, 5 and 6 are used.
        switch (length % 4) {
            case 3:
                h ^= (data[(length & ~3) + 2] & 0xff) << 16;
            case 2:
                h ^= (data[(length & ~3) + 1] & 0xff) << 8;
            case 1:
                h ^= (data[length & ~3] & 0xff);
                h *= m;
        }

        // Final shifts and multiply spread every input bit across the result.
        h ^= h >>> 13;
        h *= m;
        h ^= h >>> 15;
        return h;
    }
}
