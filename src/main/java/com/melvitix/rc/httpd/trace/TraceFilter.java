/*
 * Logs each request it sees under a running sequence number. Level 1 prints a one-line summary of
 * the request and of the response with elapsed milliseconds, level 2 adds headers, attributes and
 * form parameters, and level 3 also wraps the request and response so their bodies are captured
 * and printed after the chain finishes. The response summary and bodies are printed in a `finally`
 * block, so they appear even when the servlet throws. All output goes to the given PrintStream,
 * and nothing is printed when it is null.
 */
package com.melvitix.rc.httpd.trace;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * TraceFilter trace cycle of request
 */
public class TraceFilter implements Filter {
    /**
     * Levels are compared with `>`, so each level includes everything the lower levels print.
     */
    public static final int TRACE_NONE = 0;
    public static final int TRACE_SIMPLE = 1;
    public static final int TRACE_REQUEST = 2;
    public static final int TRACE_CONTENT = 3;

    /**
     * Static, so numbers are unique across all instances and let request and response lines of
     * concurrent requests be matched up.
     */
    private static AtomicInteger count = new AtomicInteger();

    private int traceLevel = TRACE_NONE;

    private PrintStream out;

    public TraceFilter(int level, PrintStream out) {
        this.traceLevel = level;
        this.out = out;
    }

    /**
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
     *      javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        ServletRequest resultingRequest = request;
        ServletResponse resultingResponse = response;
        int c = count.incrementAndGet();
        long start = System.currentTimeMillis();

        ByteBuffer inBuffer = null;
        ByteBuffer buffer = null;
        // The summary is logged before the chain runs, so it shows the request as it arrives,
        // after any earlier filters such as MultiPartFilter.
        if (this.traceLevel > TRACE_NONE && request instanceof HttpServletRequest) {
            HttpServletRequest httpRequest = (HttpServletRequest) request;

            this.requestInfo(httpRequest, c);

            // An incoming RequestWrapper is not wrapped again, so no body is captured twice. In
            // that case `inBuffer` stays null and this pass prints no request content.
            if (this.traceLevel > TRACE_REQUEST && !(httpRequest instanceof RequestWrapper)) {
                inBuffer = new ByteBuffer();
                resultingRequest = new RequestWrapper(httpRequest, inBuffer);
            }
        }

        // Response wrapping does not depend on the request being an HTTP request, unlike request
        // wrapping above.
        if (this.traceLevel > TRACE_REQUEST && (response instanceof HttpServletResponse)
                && !(response instanceof ResponseWrapper)) {
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            buffer = new ByteBuffer();
            resultingResponse = new ResponseWrapper(httpResponse, buffer);
        }

        try {
            chain.doFilter(resultingRequest, resultingResponse);
        } finally {
            if (buffer != null) {
                // Goes through the wrapper's `getOutputStream`, which creates the capturing stream
                // on demand, then flushes the real stream before the logs are written.
                resultingResponse.getOutputStream().flush();
            }
            if ((inBuffer != null) && (this.traceLevel > TRACE_REQUEST)
                    && (request instanceof HttpServletRequest)) {
                // Only bytes the servlet actually read are shown, decoded as UTF-8 whatever the
                // request declared.
                if (inBuffer.size() > 0)
                    this.log("Request(" + c + ") content: " + "\n"
                            + new String(inBuffer.getBytes(), "UTF-8"));
            }

            if (this.traceLevel > TRACE_NONE && response instanceof HttpServletResponse) {
                HttpServletResponse httpResponse = (HttpServletResponse) response;

                // Elapsed time covers the whole chain, from `start` to this call.
                this.responseInfo(httpResponse, c, start);

                if (buffer != null) {
                    if (this.traceLevel > TRACE_REQUEST && (buffer.size() > 0)) {
                        this.log("Response(" + c + ") content: " + "\n"
                                + new String(buffer.getBytes(), "UTF-8"));
                    }
                }
            }
        }
    }

    /**
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy() {
    }

    /**
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(FilterConfig config) throws ServletException {
    }

    /**
     * Builds one multi-line log entry. Each optional segment opens with `' with ... '` to close
     * the previous quote, and the trailing `' at` closes the last one. Form parameters are listed
     * only for an exact `application/x-www-form-urlencoded` type or a type starting with
     * `multipart/form-data`, so a urlencoded type with a `; charset` suffix is skipped. Parameters
     * are read on the unwrapped request before any RequestWrapper exists, so a form body parsed
     * here does not pass through the body capture.
     */
    private void requestInfo(HttpServletRequest httpRequest, int c) {
        String type = httpRequest.getContentType();
        String method = httpRequest.getMethod();
        StringBuffer result = new StringBuffer();
        result.append("Request(" + c + ") ");
        result.append(method);
        result.append(" of type '");
        result.append(type);
        result.append("' with encoding '");
        result.append(httpRequest.getCharacterEncoding());
        result.append("' in locale ");
        result.append(httpRequest.getLocale());
        result.append(" to '");
        result.append(httpRequest.getRequestURI());
        if (httpRequest.getPathInfo() != null) {
            result.append("' with path-info '");
            result.append(httpRequest.getPathInfo());
        }
        if (httpRequest.getQueryString() != null) {
            result.append("' with query '");
            result.append(httpRequest.getQueryString());
        }
        result.append("' at " + new Timestamp(System.currentTimeMillis()));
        result.append("\n");

        if (this.traceLevel > TRACE_SIMPLE) {
            Enumeration<String> _headers = httpRequest.getHeaderNames();
            if (_headers.hasMoreElements()) {
                result.append("  headers:\n");
                while (_headers.hasMoreElements()) {
                    String name = _headers.nextElement();
                    result.append("    ");
                    result.append(name);
                    result.append("=");
                    result.append(httpRequest.getHeader(name));
                    result.append("\n");
                }
            }

            Enumeration<String> _attributes = httpRequest.getAttributeNames();
            if (_attributes.hasMoreElements()) {
                result.append("  attributes:\n");
                while (_attributes.hasMoreElements()) {
                    String name = _attributes.nextElement();
                    result.append("    ");
                    result.append(name);
                    result.append("=");
                    result.append(httpRequest.getAttribute(name));
                    result.append("\n");
                }
            }
            if (type != null
                    && (type.equals("application/x-www-form-urlencoded") || type
                            .startsWith("multipart/form-data"))) {
                Enumeration<String> _parameters = httpRequest.getParameterNames();
                if (_parameters.hasMoreElements()) {
                    result.append("  parameters:\n");
                    while (_parameters.hasMoreElements()) {
                        String name = _parameters.nextElement();
                        result.append("    ");
                        result.append(name);
                        result.append("=");
                        result.append(getParameter(httpRequest, name));
                        result.append("\n");
                    }
                }
            }
        }
        this.log(result.toString());
    }

    /**
     * A single value prints bare; several print as `[a, b]`.
     */
    private Object getParameter(HttpServletRequest httpRequest, String name) {
        String[] val = httpRequest.getParameterValues(name);
        if (val.length == 1)
            return val[0];
        return Arrays.toString(val);
    }

    private void responseInfo(HttpServletResponse httpResponse, int c, long start) {
        StringBuffer result = new StringBuffer();
        result.append("Response(" + c + ") of type '");
        result.append(httpResponse.getContentType());
        result.append("' with encoding '");
        result.append(httpResponse.getCharacterEncoding());
        result.append("' in locale ");
        result.append(httpResponse.getLocale());
        result.append(" elapse: " + (System.currentTimeMillis() - start) + "ms");
        result.append("\n");
        this.log(result.toString());
    }

    /**
     * A null stream silently drops every message.
     */
    private void log(String string) {
        if (out != null) {
            out.println(string);
        }
    }
}
