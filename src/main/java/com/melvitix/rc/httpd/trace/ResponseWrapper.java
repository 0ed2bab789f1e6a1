/*
 * Passes everything a servlet writes to the real response while appending the same bytes to a
 * ByteBuffer that TraceFilter prints once the request completes. The output stream is created once
 * on first request. The writer is layered on that stream, so text written through it is captured
 * too, after encoding.
 */
package com.melvitix.rc.httpd.trace;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Wraps a response so that we can get at the content that a Servlet/JSP writes to the response
 */
public class ResponseWrapper extends HttpServletResponseWrapper {
    private ByteBuffer _buffer;
    private ServletOutputStream out;
    private PrintWriter writer;

    public ResponseWrapper(HttpServletResponse response, ByteBuffer buffer) {
        super(response);
        _buffer = buffer;
    }

    public synchronized ServletOutputStream getOutputStream() throws IOException {
        if (out == null)
            out = new WrappedServletOutputStream();
        return out;
    }

    public PrintWriter getWriter() throws IOException {
        if (writer == null)
            writer = new PrintWriter(new OutputStreamWriter(getOutputStream(),
                    getCharacterEncoding()));
        return writer;
    }

    private class WrappedServletOutputStream extends ServletOutputStream {
        private ServletOutputStream _wrapped;

        public WrappedServletOutputStream() throws IOException {
            _wrapped = ResponseWrapper.this.getResponse().getOutputStream();
        }

        /**
         * The real response is written first, so a write that throws leaves the capture unchanged.
         */
        public void write(byte[] b, int off, int len) throws IOException {
            _wrapped.write(b, off, len);
            _buffer.addBytes(b, off, len);
        }

        public void write(byte[] b) throws IOException {
            _wrapped.write(b);
            _buffer.addBytes(b);
        }

        public void write(int b) throws IOException {
            _wrapped.write(b);
            _buffer.addByte((byte) b);
        }

        /**
         * Closing and flushing affect only the real stream; the captured bytes stay in the buffer.
         */
        public void close() throws IOException {
            _wrapped.close();
        }

        public void flush() throws IOException {
            _wrapped.flush();
        }
    }
}
