/*
 * Integration tests that lay out a small site in a temporary folder, launch the emulator
 * in-process through Main.main on an unused port and check its answers over HTTP: static pages and
 * welcome files, UTF-8 and cache headers, .do calls answered from JSON files chosen by the Referer
 * and $Referer headers, multipart uploads, trace levels and the admin pages. Each start records
 * its port so the after-test hook can stop every server through /admin/stop. System.out is
 * redirected into the trace buffer while Main.main runs, and tests read banner and trace lines
 * from that buffer.
 */
package com.melvitix.rc.httpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.util.IO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the Http Emulator through Main.main on a free port and calls it over HTTP
 */
public class MainTest {
    /**
     * Holds a non-ASCII character, so comparing response bodies to it checks that the file is read
     * and sent as UTF-8 end to end.
     */
    private static final String JSON = "{\"query\":\"\u4e2d\"}";

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards; it serves as the site
     * root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File root;
    private int port;
    /**
     * Ports of every server started in the current test, each stopped in stopAll.
     */
    private List<Integer> started = new ArrayList<Integer>();
    /**
     * Shared across starts within a test, so a test that needs the output of one run alone resets
     * it first.
     */
    private ByteArrayOutputStream trace = new ByteArrayOutputStream();

    /**
     * Runs before each test: / and /sub/ depend on the welcome files index.html and index.htm, and
     * data/account/query.json answers the account/query .do calls.
     */
    @Before
    public void makeSite() throws IOException {
        root = folder.getRoot();
        write("index.html", "<h1>home</h1>");
        write("sub/index.htm", "sub");
        write("htmls/page.html", "page");
        write("data/account/query.json", JSON);
    }

    /**
     * The port field is reassigned because get builds its URL from it; the assert also fails the
     * test if a server does not answer the stop.
     */
    @After
    public void stopAll() throws IOException {
        for (int p : started) {
            port = p;
            assertEquals("stopping Server", body(get("/admin/stop")));
        }
    }

    private void write(String name, String text) throws IOException {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Port 0 lets the OS pick an unused port; the socket is closed before returning, so another
     * process could still take the port before the server binds it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * -port and -root come first so a test can append options; System.out is restored even when
     * main throws, and the port is recorded only when main returns normally.
     */
    private void start(String... args) throws Exception {
        port = freePort();
        List<String> all = new ArrayList<String>(Arrays.asList("-port", "" + port, "-root",
                root.getPath()));
        all.addAll(Arrays.asList(args));
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(trace, true, "UTF-8"));
        try {
            Main.main(all.toArray(new String[0]));
        } finally {
            System.setOut(stdout);
        }
        started.add(port);
    }

    private HttpURLConnection get(String path) throws IOException {
        return (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    }

    /**
     * The server uses the page named in Referer and the $Referer header to choose which JSON file
     * answers a .do call.
     */
    private HttpURLConnection call(String path, String page, String $Referer) throws IOException {
        HttpURLConnection connection = get(path);
        connection.setRequestProperty("Referer", "http://localhost:" + port + "/" + page);
        connection.setRequestProperty("$Referer", $Referer);
        return connection;
    }

    /**
     * Uses the same path and headers as the first call in answersDoCallsWithMappedJson; headers
     * must be set before getOutputStream, which opens the connection.
     */
    private HttpURLConnection post(String contentType, String content) throws IOException {
        HttpURLConnection connection = call("/any/query.do", "htmls/page.html",
                "account/query.html");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        connection.getOutputStream().write(content.getBytes("UTF-8"));
        return connection;
    }

    /**
     * A 4xx or 5xx status makes getInputStream throw, so tests that expect an error status read
     * getResponseCode instead.
     */
    private static String body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return IO.toString(in, "UTF-8");
        }
    }

    /** the trace is printed by the server's thread: wait until it holds the marker */
    private String traceUntil(String marker) throws Exception {
        // Polls at most 50 times, 100 ms apart (about 5 s), and returns the trace even when the
        // marker never appears, leaving the caller's assertions to fail.
        for (int i = 0; i < 50 && !trace.toString("UTF-8").contains(marker); i++)
            Thread.sleep(100);
        return trace.toString("UTF-8");
    }

    @Test
    public void startPrintsBannerAndRefusesUnknownArg() throws Exception {
        start();
        assertTrue(trace.toString("UTF-8").contains("*   -json_root (\"\")"));
        assertEquals(200, get("/").getResponseCode());
        // Main.main is called directly rather than through start, so no port is recorded for the
        // failing call.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> Main.main(new String[] {"-bogus"}));
        assertEquals("unknown arg: -bogus", e.getMessage());
    }

    @Test
    public void servesStaticPagesAndWelcomeFiles() throws Exception {
        start();
        assertEquals("<h1>home</h1>", body(get("/")));
        assertEquals("sub", body(get("/sub/")));
        assertEquals("page", body(get("/htmls/page.html")));
        assertEquals(404, get("/missing.html").getResponseCode());
    }

    @Test
    public void setsUtf8AndNoCacheHeadersUnlessNoCacheFalse() throws Exception {
        start();
        HttpURLConnection cached = get("/htmls/page.html");
        assertEquals("text/html;charset=UTF-8", cached.getContentType());
        assertEquals("no-cache", cached.getHeaderField("Cache-Control"));
        assertEquals("no-cache", cached.getHeaderField("Pragma"));
        // Expires set to date 0 goes out as a 1970 date.
        assertTrue(cached.getHeaderField("Expires").contains("1970"));
        // A second server on a new port, started with caching allowed: the charset is still UTF-8
        // but none of the three cache headers are sent.
        start("-no_cache", "false");
        HttpURLConnection plain = get("/htmls/page.html");
        assertEquals("text/html;charset=UTF-8", plain.getContentType());
        assertNull(plain.getHeaderField("Cache-Control"));
        assertNull(plain.getHeaderField("Pragma"));
        assertNull(plain.getHeaderField("Expires"));
    }

    /**
     * Worked example from the assertions: page htmls/shop/page.html, $Referer cart/list.html and
     * path /x/list.do are answered from data/shop/cart/list.json, while /any/none.do with the
     * first call's headers gets 404 because data/account/none.json is not written.
     */
    @Test
    public void answersDoCallsWithMappedJson() throws Exception {
        write("data/shop/cart/list.json", "[]");
        start();
        assertEquals(JSON, body(call("/any/query.do", "htmls/page.html", "account/query.html")));
        assertEquals(JSON, body(post("application/x-www-form-urlencoded", "a=1")));
        // the page's folder and every folder of $Referer are kept
        assertEquals("[]", body(call("/x/list.do", "htmls/shop/page.html", "cart/list.html")));
        assertEquals(404, call("/any/none.do", "htmls/page.html", "account/query.html")
                .getResponseCode());
    }

    @Test
    public void jsonRootIsPutInFrontOfTheDataPath() throws Exception {
        write("mock/data/account/query.json", "{\"mock\":1}");
        // With -json_root /mock the same call is answered from mock/data/account/query.json under
        // the root instead of data/account/query.json.
        start("-json_root", "/mock");
        assertEquals("{\"mock\":1}",
                body(call("/any/query.do", "htmls/page.html", "account/query.html")));
    }

    @Test
    public void multipartPostSavesFilesInTempDirAndIsAnswered() throws Exception {
        // Level 2 is used so that parameters, including the saved file's path, appear in the
        // trace.
        start("-trace", "2");
        String form = "--XX\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nval\r\n"
                + "--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nuploaded\r\n--XX--\r\n";
        assertEquals(JSON, body(post("multipart/form-data; boundary=XX", form)));
        String printed = trace.toString("UTF-8");
        assertTrue(printed.contains("    name=val\n"));
        // The trace prints an uploaded file as file= followed by a path containing $csii-httpd$;
        // the test reads that file back to compare its bytes.
        Matcher saved = Pattern.compile("file=(.*\\$csii-httpd\\$.*)").matcher(printed);
        assertTrue(saved.find());
        assertEquals("uploaded", new String(Files.readAllBytes(new File(saved.group(1).trim())
                .toPath()), "UTF-8"));
    }

    @Test
    public void eachTraceLevelPrintsMore() throws Exception {
        String[] printed = new String[4];
        // Each level starts its own server on a new port, and the trace is reset first so
        // printed[level] holds only that run's lines.
        for (int level = 0; level < 4; level++) {
            trace.reset();
            start("-trace", "" + level);
            assertEquals(JSON, body(post("application/x-www-form-urlencoded", "a=1")));
            // Level 0 prints no request lines, so there is nothing to wait for; level 3 waits for
            // the content block, levels 1 and 2 for the elapse time on the response line.
            printed[level] = level == 0 ? trace.toString("UTF-8")
                    : traceUntil(level == 3 ? "content:" : "elapse:");
        }
        // Levels add output step by step: 1 prints request and response lines with elapse, 2 adds
        // headers and parameters, and 3 adds the body content.
        assertFalse(printed[0].contains("Request("));
        assertTrue(printed[1].matches("(?s).*Request\\(\\d+\\) POST .* to '/any/query.do'.*"
                + "Response\\(\\d+\\) .* elapse: \\d+ms.*"));
        assertFalse(printed[1].contains("headers:"));
        assertTrue(printed[2].contains("    $Referer=account/query.html\n"));
        assertTrue(printed[2].contains("  parameters:\n    a=1\n"));
        assertFalse(printed[2].contains("content:"));
        assertTrue(printed[3].contains(") content: \n" + JSON));
    }

    @Test
    public void statAnswersHtmlOrXml() throws Exception {
        start();
        assertTrue(body(get("/admin/stat")).contains("<h1>Statistics:</h1>"));
        assertTrue(body(get("/admin/stat?xml=true")).contains("<statistics>"));
    }

    @Test
    public void stopAnswersAndEndsTheProcess() throws Exception {
        // Main runs in a separate JVM because a successful stop ends the process; this port is not
        // added to started, so stopAll leaves it alone.
        port = freePort();
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), Main.class.getName(), "-port",
                "" + port, "-root", root.getPath()).redirectErrorStream(true)
                .redirectOutput(folder.newFile("out.log")).start();
        // Polls up to 100 times, 100 ms apart, until the child accepts connections;
        // ConnectException means it is not listening yet.
        for (int i = 0; i < 100; i++) {
            try {
                get("/").getResponseCode();
                break;
            } catch (ConnectException notYet) {
                Thread.sleep(100);
            }
        }
        // a call that reaches this machine through a non-loopback address may not stop it
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress address : Collections.list(nic.getInetAddresses()))
                if (address instanceof Inet4Address && !address.isLoopbackAddress())
                    assertEquals(403, ((HttpURLConnection) new URL("http://"
                            + address.getHostAddress() + ":" + port + "/admin/stop")
                            .openConnection()).getResponseCode());
        // The stop over loopback is answered, and the child must exit within 10 seconds.
        assertEquals("stopping Server", body(get("/admin/stop")));
        assertTrue(process.waitFor(10, TimeUnit.SECONDS));
    }
}
