/*
 * Tests a pooled HTTP client, JdkHttpClient, against local servers and checks the console output
 * of HttpTest.main. A shared JDK HttpServer, started once for the class, records each request's
 * client port in a shared list and echoes the query. It copies the request's Connection header
 * back in X-Seen, answers 404 for /missing, and streams /chunked in two writes with no declared
 * length. probe and lastPort let tests see whether a key reused its socket through the recorded
 * ports. Other tests start their own small server or a silent socket to check that a closed idle
 * connection is replaced and that a failed exchange closes its socket.
 */
package com.garlavo.iptv.web.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.garlavo.iptv.web.util.open.JdkHttpClient;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpTestTest {

    /**
     * Bound to a port the system picks; url() reads that port back from the server address.
     */
    static HttpServer server;
    /** The client port of each request, so a reused connection shows as the same port. */
    static final List<Integer> ports = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 asks the system for any free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The handler runs on a server thread, so it locks the list just as lastPort does on
            // the test thread.
            synchronized (ports) {
                ports.add(ex.getRemoteAddress().getPort());
            }
            // getQuery() is null when the URI has no query, which is why the /chunked and /missing
            // probes expect "hello null".
            byte[] body = ("hello " + ex.getRequestURI().getQuery()).getBytes("UTF-8");
            boolean chunked = ex.getRequestURI().getPath().equals("/chunked");
            ex.getResponseHeaders().add("X-Seen", ex.getRequestHeaders().getFirst("Connection"));
            // A length of 0 makes HttpServer use chunked transfer encoding. Any other path sends
            // the exact byte count.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, chunked ? 0 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (chunked) {
                    // The first three bytes are flushed on their own so the body reaches the
                    // client as more than one chunk.
                    out.write(body, 0, 3);
                    out.flush();
                    out.write(body, 3, body.length - 3);
                } else {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void mainPrintsTheUrlWithAndWithoutItsQuery() throws Exception {
        // main's output is captured by swapping System.out, and the finally block restores it even
        // when main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            HttpTest.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // \R splits on any line break, so the check works with either platform separator; lines[0]
        // is not checked.
        String[] lines = buf.toString("UTF-8").split("\\R");
        assertEquals("http://172.16.0.131:8680/stitch-1.2/live/tv.m3u8?cpId=DEMO&ppid=PPID_PLACEHOLDER", lines[1]);
        assertEquals("http://172.16.0.131:8680/stitch-1.2/live/tv.m3u8", lines[2]);
        assertEquals("url done", lines[3]);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** One probe request as HttpTest.jdkclient makes it. */
    String probe(String key, boolean disconnect, String path) throws Exception {
        // Requests made with the same key may share a pooled connection, as
        // keepAliveReusesTheConnectionOfItsKeyOnly shows through the recorded ports.
        JdkHttpClient hc = JdkHttpClient.connect(new URL(url(path)), key, 30000, true);
        hc.setReadTimeout(8000);
        hc.setRequestProperty("Content-Type", "text/plain");
        hc.setRequestProperty("Connection", disconnect ? "close" : "Keep-Alive");
        int code = hc.getResponseCode();
        InputStream in = hc.getInputStream();
        // The status code is prefixed so callers can compare code and body as one string, for
        // example "404 hello null".
        String body = code + " " + IOUtils.toString(in, "UTF-8");
        in.close();
        // Only a close request is disconnected. A keep-alive request leaves its connection with
        // the key for the next probe.
        if (disconnect) hc.disconnect();
        return body;
    }

    int lastPort() {
        synchronized (ports) {
            // This throws if no request has been recorded yet, so callers only use it after a
            // probe.
            return ports.get(ports.size() - 1);
        }
    }

    @Test
    public void jdkclientSendsHeadersAndReadsTheAnswer() throws Exception {
        JdkHttpClient hc = JdkHttpClient.connect(new URL(url("/live/tv.m3u8?cpId=DEMO")), "h", 30000, true);
        hc.setReadTimeout(8000);
        hc.setRequestProperty("Content-Type", "text/plain");
        hc.setRequestProperty("Connection", "Keep-Alive");
        assertEquals(200, hc.getResponseCode());
        assertEquals("hello cpId=DEMO", IOUtils.toString(hc.getInputStream(), "UTF-8"));
        // The request headers reflect what the client actually sent, and Host includes the port.
        assertEquals("127.0.0.1:" + server.getAddress().getPort(), hc.getReqHeaderFields().get("Host").get(0));
        assertEquals("text/plain", hc.getReqHeaderFields().get("Content-Type").get(0));
        // The status line is stored under the null key of the response header map.
        assertEquals("HTTP/1.1 200 OK", hc.getHeaderFields().get(null).get(0));
        // The server sent "X-Seen", so this lookup shows that header names are matched regardless
        // of case.
        assertEquals("Keep-Alive", hc.getHeaderFields().get("X-seen").get(0));
        // A 404 still gives its body through getInputStream, and chunked bodies are read whole.
        assertEquals("200 hello null", probe("h", false, "/chunked"));
        assertEquals("404 hello null", probe("h", false, "/missing"));
    }

    @Test
    public void keepAliveReusesTheConnectionOfItsKeyOnly() throws Exception {
        // Trace: k1 opens port P, and the second k1 request again shows P. k2 gets a different
        // port Q, and k1 is still on P after that, so each key keeps its own socket.
        probe("k1", false, "/a");
        int first = lastPort();
        probe("k1", false, "/b");
        assertEquals(first, lastPort());
        probe("k2", false, "/c");
        int other = lastPort();
        assertNotEquals(first, other);
        probe("k1", false, "/d");
        assertEquals(first, lastPort());

        // "Connection: close" and disconnect end it, so the key opens a new one
        probe("k1", true, "/e");
        // The close request still travels on P. Only the request after it has to open a new socket
        // for k1, while k2 keeps Q.
        assertEquals(first, lastPort());
        probe("k1", false, "/f");
        assertNotEquals(first, lastPort());
        probe("k2", false, "/g");
        assertEquals(other, lastPort());
    }

    @Test
    public void anIdleConnectionTheServerClosedIsReplaced() throws Exception {
        List<Integer> seen = new ArrayList<>();
        // A separate server with its own port list keeps this test off the shared server and its
        // list.
        HttpServer one = small(0, seen);
        int port = one.getAddress().getPort();
        URL url = new URL("http://127.0.0.1:" + port + "/x");
        JdkHttpClient hc = JdkHttpClient.connect(url, "s", 30000, true);
        assertEquals("ok", IOUtils.toString(hc.getInputStream(), "UTF-8"));
        // Stopping the server drops the connection the client still holds idle for key "s". The
        // new server then rebinds the same port so the URL stays valid.
        one.stop(0);
        HttpServer two = small(port, seen);
        try {
            hc = JdkHttpClient.connect(url, "s", 30000, true);
            assertEquals(200, hc.getResponseCode());
            assertEquals("ok", IOUtils.toString(hc.getInputStream(), "UTF-8"));
            // Different client ports for the two requests show that a new socket replaced the dead
            // pooled one.
            assertNotEquals(seen.get(0), seen.get(1));
        } finally {
            two.stop(0);
        }
    }

    @Test
    public void aFailedExchangeClosesItsSocket() throws Exception {
        // This socket accepts the client but never answers, so the client's read must time out.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            JdkHttpClient hc = JdkHttpClient.connect(new URL("http://127.0.0.1:" + silent.getLocalPort() + "/"), "t", 30000, true);
            // A 200 ms read timeout makes getResponseCode fail quickly with
            // SocketTimeoutException.
            hc.setReadTimeout(200);
            try (Socket peer = silent.accept()) {
                assertThrows(SocketTimeoutException.class, hc::getResponseCode);
                // The drain reads the request and then waits for end of stream. If the client left
                // its socket open, the read times out after 2 s and the test errors.
                peer.setSoTimeout(2000);
                InputStream in = peer.getInputStream();
                while (in.read() != -1) {
                    // the request, then the end the client's close gives; an open socket times out here
                }
            }
        }
    }

    /**
     * Answers every request with "ok" and a fixed length of 2, and records each client port in the
     * caller's list.
     */
    static HttpServer small(int port, List<Integer> seen) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", ex -> {
            seen.add(ex.getRemoteAddress().getPort());
            ex.sendResponseHeaders(200, 2);
            try (OutputStream out = ex.getResponseBody()) {
                out.write("ok".getBytes());
            }
        });
        s.start();
        return s;
    }
}
