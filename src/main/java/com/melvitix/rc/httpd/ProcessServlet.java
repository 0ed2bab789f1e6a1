/*
 * Answers every `*.do` request, GET or POST alike, by forwarding it inside the same context to a
 * JSON file. The file's path is built from the page in the `Referer` header, a custom `$Referer`
 * header and the request's last path segment, prefixed with the configured JSON root. The
 * forwarded path is then served by whatever servlet matches it, normally the default file servlet.
 */
package com.melvitix.rc.httpd;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProcessServlet extends HttpServlet {
    String path = "";

    ProcessServlet(String p) {
        path = p;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // The prefix is prepended as a plain string, so with the default empty prefix the computed
        // path must already start with "/".
        request.getRequestDispatcher(path + getReqPath(request)).forward(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doGet(request, response);
    }

    private String getReqPath(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String root = request.getContextPath();
        String reqPath = uri.substring(root.length());
        String $Referer = request.getHeader("$Referer");
        String Referer = request.getHeader("Referer");
        String Host = request.getHeader("Host");
        String dataPath = Referer.substring(Referer.lastIndexOf(Host) + Host.length(),
                Referer.lastIndexOf("/"))
                + "/"
                + $Referer.substring(0, $Referer.lastIndexOf("/"));
        // `replace` rewrites every occurrence: each "htmls" in dataPath and each ".do" in the last
        // segment.
        reqPath = dataPath.replace("htmls", "data")
                + reqPath.substring(reqPath.lastIndexOf("/"), reqPath.length()).replace(
                        ".do", ".json");
        return reqPath;
    }

}
