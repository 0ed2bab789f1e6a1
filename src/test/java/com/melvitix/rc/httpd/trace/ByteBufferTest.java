/*
 * Checks that ByteBuffer grows past the size of 2 given to its constructor, appends only the
 * requested slice, adds nothing for a negative length, and that resetTo shrinks the size but never
 * enlarges it.
 */
package com.melvitix.rc.httpd.trace;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteBufferTest {
    @Test
    public void growsPastItsSizeAndResetsTo() {
        ByteBuffer buffer = new ByteBuffer(2);
        buffer.addByte((byte) 'a');
        buffer.addBytes("bcdef".getBytes());
        buffer.addBytes("xgx".getBytes(), 1, 1);
        buffer.addBytes("x".getBytes(), 0, -1);
        assertEquals("abcdefg", new String(buffer.getBytes()));
        buffer.resetTo(3);
        assertEquals("abc", new String(buffer.getBytes()));
        buffer.resetTo(10);
        assertEquals(3, buffer.size());
    }
}
