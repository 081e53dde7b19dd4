/*
 * Checks that MapApplicationParameter reads tag-length-value bytes: multi-byte numbers big-endian,
 * string tags as text, and a tag that is missing, or whose declared length runs past the data,
 * gives the caller's default.
 */
package com.samsung.map;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapApplicationParameterTest {
    /**
     * Takes ints so test values such as 0x80 need no byte cast.
     */
    private static MapApplicationParameter of(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (byte) bytes[i];
        return new MapApplicationParameter(data);
    }

    @Test
    public void wordByteFourByteAndStringTags() {
        MapApplicationParameter ap = of(0x01, 2, 0x01, 0x02, 0x06, 1, 0x02, 0x10, 4, 0x80, 0, 0, 0x21,
                0x08, 3, 'B', 'o', 'b', 0x30, 1, 9);
        // Tag 1 holds 0x01 0x02, read big-endian as 1 * 256 + 2 = 258.
        assertEquals(258, ap.getInt(1, -1));
        assertEquals(2, ap.getInt(6, -1));
        assertEquals(0x80000021, ap.getInt(16, -1));
        assertEquals("Bob", ap.getString(8, ""));
        assertEquals(-1, ap.getInt(0x30, -1));
        assertEquals(1024, ap.getInt(2, 1024));
    }

    @Test
    public void declaredLengthPastTheEndStopsParsing() {
        MapApplicationParameter ap = of(0x03, 1, 0x04, 0x07, 9, 'a', 'b');
        assertEquals(4, ap.getInt(3, -1));
        assertEquals("none", ap.getString(7, "none"));
        assertEquals(5, of(0x01, 1).getInt(1, 5));
    }
}
