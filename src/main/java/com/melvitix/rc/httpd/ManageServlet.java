/*
 * Handles administrative GET requests. `/stat` is answered by Jetty's StatisticsServlet, and
 * `/stop` from a loopback client writes a short reply, then stops the whole server two seconds
 * later on a background timer. Any other path gets an empty response.
 */
package com.melvitix.rc.httpd;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.StatisticsServlet;

public class ManageServlet extends HttpServlet {

    ServletConfig config;

    final Server server;

    /**
     * The statistics servlet is not registered with the container itself; it is driven through
     * this servlet's init and request methods.
     */
    StatisticsServlet stat = new StatisticsServlet();

    ManageServlet(Server server) {
        this.server = server;
    }

    /**
     * Hands the container's config to the embedded StatisticsServlet so it initializes with this
     * servlet's context.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        stat.init(config);
    }

    @Override
    public void init() throws ServletException {
        stat.init();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String path = request.getPathInfo();
        // The writer is taken before branching, so `stat` writes into the same already-opened
        // response.
        PrintWriter writer = response.getWriter();
        if ("/stat".equals(path)) {
            // GET is served through StatisticsServlet's `doPost`, which produces the report.
            stat.doPost(request, response);
        } else if ("/stop".equals(path)) {
            if (!InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress()) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            try {
                writer.write("stopping Server");
                writer.flush();
                // The stop is delayed 2000 ms so the "stopping Server" reply can be flushed before
                // connectors close. The timer thread is a daemon, so it does not keep the JVM
                // alive by itself.
                new Timer("httpd-closing", true).schedule(new TimerTask() {

                    @Override
                    public void run() {
                        try {
                            server.stop();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }, 2000);
            } catch (Exception e) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        e.toString());
                throw new ServletException(e);
            }
        }

    }
}
