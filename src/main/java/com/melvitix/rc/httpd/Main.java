package com.melvitix.rc.httpd;

import com.melvitix.rc.httpd.trace.TraceFilter;

import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.SessionManager;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.FilterMapping;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;
import org.eclipse.jetty.servlets.MultiPartFilter;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.thread.ExecutorThreadPool;

/**
 * <p>
 * StartUp of the Http Emulator jetty
 * </p>
 */
public class Main {
    private static Logger log = Log.getLogger(Main.class);

    /**
     * Fixed at false, so the post-start dump of the server tree is switched off.
     */
    private static boolean TRACE = false;

    public static void main(String[] args) throws Exception {
        System.out.println("************************ Http Emulator ***********************");
        System.out.println("* java -jar httpd.jar                                        *");
        System.out.println("*   -port port (80)                                        *");
        System.out.println("*   -root root (\".\")                                         *");
        System.out.println("*   -json_root (\"\")                                          *");
        System.out.println("*   -trace (3) 0-3                                           *");
        System.out.println("*   -no_cache (true)                                         *");
        System.out.println("************************ Http Emulator ***********************");
        // Defaults. Socket linger, thread count and queue length have no flag and can only change
        // here.
        int port = 80;
        int soLingerTime = 10000;
        int threads = 10;
        int threadQueues = 100;
        int traceLevel = TraceFilter.TRACE_CONTENT;
        PrintStream out = System.out;
        String documentRoot = ".";
        String contextPath = "/";
        String jsonPath = "";
        boolean noCache = true;

        // Each flag consumes the following argument through `++i`. A flag given last with no value
        // throws ArrayIndexOutOfBoundsException, and any unknown token stops start-up. For example
        // `-port 8080 -trace 1` gives port 8080 and trace level 1.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if ("-port".equals(arg))
                port = Integer.parseInt(args[++i]);
            else if ("-root".equals(arg))
                documentRoot = args[++i];
            else if ("-json_root".equals(arg))
                jsonPath = args[++i];
            else if ("-trace".equals(arg)) {
                // The value is not range-checked. Zero or below leaves TraceFilter out, and
                // because TraceFilter compares levels with `>`, anything above 3 behaves like 3.
                traceLevel = Integer.parseInt(args[++i]);
            } else if ("-no_cache".equals(arg)) {
                // `Boolean.parseBoolean` yields true only for "true" in any letter case, so any
                // other value turns the flag off.
                noCache = Boolean.parseBoolean(args[++i]);
            } else {
                throw new IllegalArgumentException("unknown arg: " + arg);
            }

        }

        Resource root = Resource.newResource(documentRoot, true);
        log.info("root is:", root);

        Server server = new Server();
        if (TRACE) {
            server.setDumpAfterStart(true);
        }
        server.setSendDateHeader(true);
        // Requests run on a fixed pool of `threads` workers with at most `threadQueues` waiting
        // tasks. With ThreadPoolExecutor's default policy, tasks beyond that are rejected.
        server.setThreadPool(new ExecutorThreadPool(newThreadPool(threads, threadQueues)));

        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setPort(port);
        connector.setSoLingerTime(soLingerTime);
        connector.setStatsOn(true);
        server.addConnector(connector);

        // The SESSIONS option creates the session handler that `getSessionHandler()` relies on
        // below.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(contextPath);
        context.setBaseResource(root);
        context.setWelcomeFiles(new String[] {"index.html", "index.htm"});

        SessionManager sm = context.getSessionHandler().getSessionManager();
        // Session cookies live 86400 seconds (one day), and sessions expire after 1800 idle
        // seconds.
        sm.setMaxCookieAge(3600 * 24);
        sm.setMaxInactiveInterval(1800);

        // Filters mapped to the same request run in the order added. EncodingFilter is mapped for
        // all dispatch types, so it also sees ProcessServlet's forward. The REQUEST-only mappings
        // keep MultiPartFilter and TraceFilter from running again on that forward.
        context.addFilter(new FilterHolder(new EncodingFilter(noCache)), "/*", FilterMapping.ALL);
        context.addFilter(new FilterHolder(new MultiPartFilter()), "*.do",
                FilterMapping.REQUEST);
        if (traceLevel > TraceFilter.TRACE_NONE)
            context.addFilter(new FilterHolder(new TraceFilter(traceLevel, out)), "*.do",
                    FilterMapping.REQUEST);

        // All `*.do` URLs go to ProcessServlet, which forwards them under the `-json_root` prefix.
        context.addServlet(new ServletHolder("process", new ProcessServlet(jsonPath)),
                "*.do");
        // Handles `/admin/stat` and `/admin/stop`.
        context.addServlet(new ServletHolder("management", new ManageServlet(server)),
                "/admin/*");
        // Catch-all mapping that serves files from the base resource and applies the welcome
        // files.
        context.addServlet(new ServletHolder("default", new DefaultServlet()), "/");

        HandlerList handlers = new HandlerList();
        // HandlerList passes a request to each handler in order until one marks it handled.
        handlers.setHandlers(new Handler[] {new StatisticsHandler(), context});
        server.setHandler(handlers);
        // Set before `start()`, because filters such as MultiPartFilter read
        // `javax.servlet.context.tempdir` when they are initialized at start.
        File tmp = makeTempDir(port);
        context.getServletContext().setAttribute("javax.servlet.context.tempdir", tmp);

        server.start();

        // Runs after `start()` so the holders are initialized, and logs which servlet and filter
        // classes are bound to each mapping.
        for (ServletMapping servlet : context.getServletHandler().getServletMappings()) {
            String name = servlet.getServletName();
            ServletHolder holder = context.getServletHandler().getServlet(name);
            log.info("load servlet", servlet, holder.getClassName());
        }

        for (FilterMapping filter : context.getServletHandler().getFilterMappings()) {
            String name = filter.getFilterName();
            FilterHolder holder = context.getServletHandler().getFilter(name);
            log.info("load filter", filter, holder.getClassName());
        }

        log.info("tempDir:", tmp);
    }

    /**
     * `createTempFile` is only used to reserve a unique name starting with the port, for example
     * `8080$csii-httpd$...`. The empty file is then deleted and a directory is made under the same
     * name. `deleteOnExit` removes the directory only if it is empty when the JVM exits.
     */
    private static File makeTempDir(int port) throws Exception {
        File tmpDir = File.createTempFile(port + "$csii-httpd$", "");
        // delete file
        if (tmpDir.exists()) {
            IO.delete(tmpDir);
        }
        tmpDir.mkdir();
        tmpDir.deleteOnExit();
        return tmpDir;
    }

    /**
     * Shared across pool threads so that each new thread gets the next number: csii-httpd-1,
     * csii-httpd-2 and so on.
     */
    final static AtomicInteger count = new AtomicInteger();

    /**
     * Core and maximum size are both `threads`, so the pool never grows past that count, and extra
     * work waits in a bounded queue of `queues` slots.
     */
    private static ExecutorService newThreadPool(int threads, int queues) {
        return new ThreadPoolExecutor(threads, threads, 300, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(queues), new ThreadFactory() {

                    public Thread newThread(Runnable r) {
                        return new Thread(new ThreadGroup("csii-httpd"), r, "csii-httpd-"
                                + count.incrementAndGet());
                    }

                });
    }
}
