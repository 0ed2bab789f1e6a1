/*
 * Lets a servlet read the request body as usual while every byte it reads is also appended to a
 * ByteBuffer shared with TraceFilter, which prints that buffer after the chain returns. The stream
 * and the reader are each created once and reused. The reader is layered on the same wrapped
 * stream, so bytes read through either path are captured exactly once. Bytes that are skipped or
 * never read by the servlet do not reach the buffer.
 */
package com.melvitix.rc.httpd.trace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps a request so that we can get at content that is read by Servlets / JSPs
 */
public class RequestWrapper extends HttpServletRequestWrapper {
    private ByteBuffer _buffer;
    private ServletInputStream in;
    private BufferedReader reader;

    public RequestWrapper(HttpServletRequest wrappedRequest, ByteBuffer buffer) {
        super(wrappedRequest);
        _buffer = buffer;
    }

    public synchronized ServletInputStream getInputStream() throws IOException {
        if (in == null)
            in = new WrappedServletInputStream();
        return in;
    }

    public synchronized BufferedReader getReader() throws IOException {
        if (reader == null)
            reader = new BufferedReader(new InputStreamReader(getInputStream()));
        return reader;
    }

    private class WrappedServletInputStream extends ServletInputStream {
        private ServletInputStream _wrapped;
        /**
         * Buffer size recorded by the last `mark`; -1 means no mark has been set.
         */
        private int _lastMarked = -1;

        public WrappedServletInputStream() throws IOException {
            // Reads from the wrapped request's real stream; the wrapper only copies what passes
            // through.
            _wrapped = RequestWrapper.this.getRequest().getInputStream();
        }

        public int read() throws IOException {
            int result = _wrapped.read();
            // The end-of-stream value -1 is not recorded.
            if (result >= 0)
                _buffer.addByte((byte) result);
            return result;
        }

        public int read(byte[] b) throws IOException {
            int result = _wrapped.read(b);
            // A -1 result at end of stream is passed on, and `addBytes` ignores it because of its
            // positive-length check.
            _buffer.addBytes(b, 0, result);
            return result;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            int result = _wrapped.read(b, off, len);
            _buffer.addBytes(b, off, result);
            return result;
        }

        /**
         * Skipped bytes bypass the capture buffer.
         */
        public long skip(long len) throws IOException {
            return _wrapped.skip(len);
        }

        public int available() throws IOException {
            return _wrapped.available();
        }

        public void close() throws IOException {
            _wrapped.close();
        }

        public boolean markSupported() {
            return _wrapped.markSupported();
        }

        public void reset() throws IOException {
            // Rewinds the capture to its size at the last mark so bytes read again after the reset
            // are not stored twice. Example: mark at size 10, read 5 bytes (size 15), reset back
            // to 10.
            if (_wrapped.markSupported() && _lastMarked >= 0) {
                _buffer.resetTo(_lastMarked);
            }
            _wrapped.reset();
        }

        public void mark(int readlimit) {
            // remember how much was captured so a reset can drop re-read bytes
            _lastMarked = _buffer.size();
            _wrapped.mark(readlimit);
        }
    }
}
