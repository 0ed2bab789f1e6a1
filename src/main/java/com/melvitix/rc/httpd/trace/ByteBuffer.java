/*
 * Growable byte array that TraceFilter's wrappers use to collect request and response bodies.
 * Appends enlarge the backing array in 1024-byte steps. `getBytes` returns a copy of only the used
 * part, and `resetTo` can shorten the used length but never extend it.
 */
package com.melvitix.rc.httpd.trace;

/**
 * Cheap, fast byte buffer that grows on demand
 */
public class ByteBuffer {
    private static final int SIZE_INCR = 1024;
    private byte[] _buf;
    private int _len;

    public ByteBuffer() {
        this(SIZE_INCR);
    }

    public ByteBuffer(int initialSize) {
        _buf = new byte[initialSize];
        _len = 0;
    }

    /**
     * Grows even when the new bytes would fit exactly. The new length rises in 1024 steps until it
     * covers `_len + numNewBytes`, and only the old content is copied. Example: capacity 1024,
     * `_len` 1000, 30 new bytes gives 1030 >= 1024, so capacity becomes 2048.
     */
    private void ensureBufFor(int numNewBytes) {
        if (_len + numNewBytes >= _buf.length) {
            int newLength = _buf.length;

            while (newLength < _len + numNewBytes) {
                newLength += SIZE_INCR;
            }

            byte[] newBuf = new byte[newLength];
            System.arraycopy(_buf, 0, newBuf, 0, _buf.length);
            _buf = newBuf;
        }
    }

    public void addByte(byte b) {
        ensureBufFor(1);
        _buf[_len++] = b;
    }

    /**
     * A null or empty array adds nothing.
     */
    public void addBytes(byte[] b) {
        if (b != null && b.length > 0) {
            ensureBufFor(b.length);
            System.arraycopy(b, 0, _buf, _len, b.length);
            _len += b.length;
        }
    }

    public void addBytes(byte[] b, int offset, int realLength) {
        // Counts of zero or below, such as the -1 a stream read returns at end of input, are
        // ignored, so callers can pass a read result straight in.
        if (b != null && (offset >= 0) && (realLength > 0)) {
            ensureBufFor(realLength);
            System.arraycopy(b, offset, _buf, _len, realLength);
            _len += realLength;
        }
    }

    public byte[] getBytes() {
        byte[] result = new byte[_len];
        System.arraycopy(_buf, 0, result, 0, _len);
        return result;
    }

    /**
     * Only shortens; a length at or above the current size leaves it unchanged. Bytes past the new
     * end are overwritten by later appends.
     */
    public void resetTo(int length) {
        if (length < _len) {
            _len = length;
        }
    }

    public int size() {
        return _len;
    }
}
