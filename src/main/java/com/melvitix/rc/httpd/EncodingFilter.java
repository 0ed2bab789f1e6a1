/*
 * Servlet filter that, before passing each request down the chain, sets UTF-8 as the request
 * charset when the client declared none and always as the response charset, and, when built with
 * noCache true, adds headers that tell HTTP clients not to cache the response.
 */
package com.melvitix.rc.httpd;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * EncodingFilter sets UTF-8 on request and response, and keeps browsers from caching
 */
public class EncodingFilter implements Filter {
    private boolean noCache;

    public EncodingFilter(boolean noCache) {
        this.noCache = noCache;
    }

    /**
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
     *      javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        // Only a missing charset is filled in, so a client's declared encoding wins; this has
        // effect only before parameters or the body are read.
        if (request.getCharacterEncoding() == null)
            request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
        if (this.noCache && response instanceof HttpServletResponse) {
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            httpResponse.setHeader("Cache-Control", "no-cache");
            httpResponse.setHeader("Pragma", "no-cache");
            // Date 0 is the epoch, so the response is already expired when it arrives.
            httpResponse.setDateHeader("Expires", 0);
        }
        chain.doFilter(request, response);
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
}
