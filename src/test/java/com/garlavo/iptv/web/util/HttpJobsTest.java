package com.garlavo.iptv.web.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garlavo.iptv.web.util.http.ConnectionException;
import com.garlavo.iptv.web.util.http.HttpClient4;
import com.garlavo.iptv.web.util.http.NotFoundException;
import com.garlavo.iptv.web.util.system.FileDeliver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HttpUtil, HttpClient4, FileDeliver and TransferUtil against a server in this JVM.
 */
public class HttpJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static Server server;
    static final byte[] DATA = new byte[300000];
    /** every request: "METHOD|Content-Type|X-Req|body" on /echo, "METHOD path range" on the file paths */
    static final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    static int flaky;

    @BeforeClass
    public static void start() throws Exception {
        new Random(7).nextBytes(DATA);
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                String path = req.getPathInfo();
                if (path.equals("/echo")) {
                    String query = req.getQueryString();
                    String body = req.getMethod() + "|" + req.getContentType() + "|" + req.getHeader("X-Req") + "|"
                            + IOUtils.toString(req.getInputStream(), "UTF-8");
                    seen.add(body);
                    resp.setHeader("X-Resp", "r1");
                    resp.setStatus(query != null && query.startsWith("code=") ? Integer.parseInt(query.substring(5)) : 200);
                    resp.getOutputStream().write(body.getBytes("UTF-8"));
                } else if (path.equals("/gzip")) {
                    resp.setHeader("Content-Encoding", "gzip");
                    try (GZIPOutputStream gz = new GZIPOutputStream(resp.getOutputStream())) {
                        gz.write("unzipped text".getBytes("UTF-8"));
                    }
                } else if (path.equals("/missing")) {
                    resp.sendError(404);
                } else {
                    serve(req, resp, path.equals("/ranged") || path.equals("/holed") || (path.equals("/flaky") && flaky++ > 0));
                }
            }
        }), "/*");
        server.setHandler(context);
        server.start();
    }

    /**
     * DATA, with GET Range requests answered when ranged (and Content-Range on HEAD); otherwise 500 on /flaky.
     * /unsized... sends no length, and /holed drops the range from 65536 after 1000 bytes.
     */
    static void serve(HttpServletRequest req, HttpServletResponse resp, boolean ranged) throws IOException {
        String range = req.getHeader("Range");
        seen.add(req.getMethod() + " " + req.getPathInfo() + " " + range);
        if (req.getPathInfo().equals("/flaky") && !ranged) {
            resp.sendError(500);
            return;
        }
        int from = 0, to = DATA.length - 1;
        if (ranged && range != null && req.getMethod().equals("GET")) {
            String[] arr = range.substring(6).split("-");
            from = Integer.parseInt(arr[0]);
            if (arr.length > 1) to = Integer.parseInt(arr[1]);
            resp.setStatus(206);
        }
        if (ranged) resp.setHeader("Content-Range", "bytes " + from + "-" + to + "/" + DATA.length);
        if (!req.getPathInfo().startsWith("/unsized")) resp.setContentLength(to - from + 1);
        if (req.getMethod().equals("HEAD")) return;
        if (req.getPathInfo().equals("/holed") && from == 65536) {
            resp.getOutputStream().write(DATA, from, 1000);
            resp.flushBuffer();
            throw new IOException("connection lost");
        }
        try {
            resp.getOutputStream().write(DATA, from, to - from + 1);
        } catch (IOException e) {
            // the downloader stops reading once its blocks are in
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    static String url(String path) {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
    }

    File file(String name) {
        return new File(tmp.getRoot(), name);
    }

    @Test
    public void httpUtilRequestsAndHeaders() throws Exception {
        assertEquals("POST|text/xml|null|<a/>", HttpUtil.postXml(url("/echo"), "<a/>"));
        Map<String, List<String>> req = new HashMap<>();
        req.put("X-Req", List.of("q1"));
        Map<String, List<String>> resp = new HashMap<>();
        assertEquals("POST|text/xml|q1|<b>é</b>", HttpUtil.postXml(url("/echo"), "<b>é</b>", "UTF-8", req, resp));
        assertEquals(List.of("200"), resp.get("code"));
        assertEquals(List.of("r1"), resp.get("X-Resp"));

        resp.clear();
        assertNull(HttpUtil.getXml(url("/echo?code=404"), null, null, resp));
        assertEquals(List.of("404"), resp.get("code"));
        resp.clear();
        assertNull(HttpUtil.getXml("http://127.0.0.1:1/none", null, null, resp));
        assertEquals(List.of("-2"), resp.get("code"));

        assertTrue(HttpUtil.xml2file(url("/echo"), "<c/>", file("x/answer.xml").getPath(), null));
        assertEquals("POST|text/xml|null|<c/>", FileUtils.readFileToString(file("x/answer.xml"), "UTF-8"));
        assertFalse(HttpUtil.xml2file(url("/echo?code=500"), "<c/>", file("failed.xml").getPath(), null));
        assertFalse(file("failed.xml").exists());

        assertEquals("GET|text/plain|null|", HttpUtil.url2text(HttpUtil.connect(url("/echo"), "text/plain", null)));
        TransferProcess process = new TransferProcess(DATA.length);
        assertTrue(HttpUtil.url2file(null, file("data.bin").getPath(), HttpUtil.connect(url("/plain"), null, null), process));
        assertArrayEquals(DATA, FileUtils.readFileToByteArray(file("data.bin")));
        assertEquals(100, process.getPrecent());
        assertFalse(HttpUtil.url2file(null, file("none.bin").getPath(), HttpUtil.connect(url("/echo?code=404"), null, null), null));
        assertFalse(file("none.bin").exists());

        byte[] part = HttpUtil.range(true, 10, 19, url("/ranged"), null);
        assertArrayEquals(java.util.Arrays.copyOfRange(DATA, 10, 20), part);
        assertEquals(0, HttpUtil.range(false, 10, 0, url("/ranged"), null).length);
        assertNull(HttpUtil.range(true, 0, 9, url("/echo?code=403"), null));

        Map<String, String> headers = new HashMap<>();
        assertTrue(HttpUtil.headers(url("/ranged"), null, headers));
        assertEquals("bytes 0-299999/300000", headers.get("Content-Range"));
        assertFalse(HttpUtil.headers(url("/echo?code=404"), null, new HashMap<>()));
        assertEquals(DATA.length, HttpUtil.size(url("/plain"), null, null));

        assertEquals(List.of("GET|text/plain|null|"), HttpUtil.lines(url("/echo"), null));
        assertNull(HttpUtil.lines(url("/echo?code=500"), null));
    }

    @Test
    public void domainFromTheRequestHost() {
        assertEquals(".example.com", HttpUtil.getDomainFromRequest(host("www.example.com:8080")));
        assertEquals("", HttpUtil.getDomainFromRequest(host("192.168.1.5:80")));
        assertEquals("localhost", HttpUtil.getDomainFromRequest(host("localhost:8080")));
        assertEquals("", HttpUtil.getDomainFromRequest(host(null)));
    }

    static HttpServletRequest host(String host) {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpJobsTest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (p, m, a) -> m.getName().equals("getHeader") && "HOST".equals(a[0]) ? host : null);
    }

    @Test
    public void httpClient4Requests() throws Exception {
        assertEquals("GET|null|null|", HttpClient4.createInstance().get(url("/echo")));
        Map<String, String> form = new HashMap<>();
        form.put("a", "1 2");
        assertEquals("POST|application/x-www-form-urlencoded; charset=UTF-8|null|a=1+2", HttpClient4.createInstance().post(url("/echo"), form));
        assertEquals("POST|application/xml|null|<x/>", HttpClient4.createInstance().xml(url("/echo"), "<x/>"));
        assertEquals("POST|text/xml|null|<y/>", HttpClient4.createInstance().xml2(url("/echo"), "<y/>"));
        assertEquals("unzipped text", HttpClient4.createInstance().get(url("/gzip")));

        File upload = file("up.txt");
        FileUtils.writeStringToFile(upload, "file body", "UTF-8");
        String multipart = HttpClient4.createInstance().form(url("/echo"), form, Map.of("doc", upload.getPath()));
        assertTrue(multipart.startsWith("POST|multipart/form-data; boundary="));
        assertTrue(multipart.contains("name=\"a\"") && multipart.contains("1 2"));
        assertTrue(multipart.contains("name=\"doc\"; filename=\"up.txt\"") && multipart.contains("file body"));

        assertEquals("GET|null|null|", HttpClient4.createInstance().http(url("/echo"), null));
        assertEquals("POST|application/xml|null|<z/>", HttpClient4.createInstance().http(url("/echo"), "<z/>"));
        assertEquals("", HttpClient4.createInstance().http(url("/echo?code=500"), null));
        try {
            HttpClient4.createInstance().get(url("/echo?code=404"));
            fail();
        } catch (NotFoundException e) {
        }
        try {
            HttpClient4.createInstance().xml(url("/echo?code=302"), "<a/>");
            fail();
        } catch (ConnectionException e) {
        }
        HttpClient4 used = HttpClient4.createInstance();
        used.get(url("/echo"));
        try {
            used.get(url("/echo"));
            fail("single use");
        } catch (ConnectionException e) {
        }

        assertEquals(DATA.length, HttpClient4.createInstance().download(url("/plain")));
        HttpClient4.createInstance().file(url("/plain"), file("got.bin").getPath());
        assertArrayEquals(DATA, FileUtils.readFileToByteArray(file("got.bin")));
        try {
            HttpClient4.createInstance().file(url("/missing"), file("none.bin").getPath());
            fail();
        } catch (NotFoundException e) {
        }
        assertEquals("", HttpClient4.createInstance().get(url("/echo?code=204")));
        assertTrue(HttpClient4.createInstance().exist(url("/plain")));
        assertFalse(HttpClient4.createInstance().exist(url("/echo?code=404")));
    }

    @Test
    public void httpClient4SharedInstanceAndFireAndForget() throws Exception {
        HttpClient4 shared = HttpClient4.getInstance();
        assertTrue(shared == HttpClient4.getInstance());
        assertEquals("GET|null|null|", shared.get(url("/echo")));
        assertEquals("GET|null|null|", shared.get(url("/echo")));
        assertEquals(-1, shared.download(url("/plain")));
        shared.sendxml(url("/echo"), "<s1/>");
        shared.sendxml2(url("/echo"), "<s2/>");
        shared.sendpost(url("/echo"), Map.of("s", "3"));
        shared.send(url("/echo?s4"));
        for (int i = 0; i < 100 && seen.stream().filter(s -> s.contains("<s") || s.contains("s=3")).count() < 3; i++) Thread.sleep(50);
        assertTrue(seen.contains("POST|application/xml|null|<s1/>"));
        assertTrue(seen.contains("POST|text/xml|null|<s2/>"));
        assertTrue(seen.toString(), seen.contains("POST|application/x-www-form-urlencoded; charset=UTF-8|null|s=3"));
    }

    @Test
    public void fileDeliverUsesRangesAndResumesFromItsLockFile() throws Exception {
        File dest = file("deliver/a.bin");
        seen.clear();
        assertTrue(new FileDeliver(url("/ranged"), dest.getPath()).start());
        assertArrayEquals(DATA, FileUtils.readFileToByteArray(dest));
        assertFalse(new File(dest.getPath() + ".lck").exists());
        assertEquals(5, seen.stream().filter(s -> s.startsWith("GET /ranged bytes=")).count());

        // the first four 32 KB blocks are marked done in the lock file and already in place
        File part = file("deliver/b.bin");
        FileUtils.writeByteArrayToFile(part, java.util.Arrays.copyOf(DATA, 4 * 32768));
        byte[] flags = new byte[10];
        java.util.Arrays.fill(flags, 0, 4, (byte) 1);
        FileUtils.writeByteArrayToFile(new File(part.getPath() + ".lck"), flags);
        seen.clear();
        assertTrue(new FileDeliver(url("/ranged"), part.getPath()).start());
        assertArrayEquals(DATA, FileUtils.readFileToByteArray(part));
        assertEquals(List.of("bytes=131072-", "bytes=196608-", "bytes=262144-"),
                seen.stream().filter(s -> s.startsWith("GET")).map(s -> s.substring(s.lastIndexOf(' ') + 1)).sorted().toList());

        seen.clear();
        assertTrue(new FileDeliver(url("/plain"), file("deliver/c.bin").getPath()).start());
        assertArrayEquals(DATA, FileUtils.readFileToByteArray(file("deliver/c.bin")));
        assertEquals(1, seen.stream().filter(s -> s.startsWith("GET")).count());
        assertFalse(new FileDeliver(url("/missing"), file("deliver/d.bin").getPath()).start());
        Thread.sleep(1500); // a monitor left running would write the lock file again
        assertFalse(new File(file("deliver/d.bin").getPath() + ".lck").exists());

        // no length: one thread to the end of the stream; an encoded name is asked for as it is
        seen.clear();
        assertTrue(new FileDeliver(url("/unsized%20x"), file("deliver/e.bin").getPath()).start());
        assertArrayEquals(DATA, FileUtils.readFileToByteArray(file("deliver/e.bin")));
        assertTrue(seen.toString(), seen.contains("GET /unsized x bytes=0-"));
        // a range that breaks off fails the download, though the last one reaches the full length
        assertFalse(new FileDeliver(url("/holed"), file("deliver/f.bin").getPath()).start());
    }

    @Test
    public void transferUtilDownloadsAndCopies() throws Exception {
        TransferUtil http = new TransferUtil(false, url("/plain"), file("t/http.bin").getPath());
        assertTrue(http.download(0));
        assertArrayEquals(DATA, FileUtils.readFileToByteArray(file("t/http.bin")));

        File src = file("src.bin");
        FileUtils.writeByteArrayToFile(src, DATA);
        FileUtils.writeStringToFile(file("t/copy.bin"), "old", "UTF-8");
        assertTrue(new TransferUtil(true, src.getPath(), file("t/copy.bin").getPath()).download(0));
        assertArrayEquals(DATA, FileUtils.readFileToByteArray(file("t/copy.bin")));
        assertFalse(file("t/copy.bin.tmp").exists());
        // a copy that fails leaves the old file
        assertFalse(new TransferUtil(true, file("none.bin").getPath(), file("t/copy.bin").getPath()).download(0));
        assertArrayEquals(DATA, FileUtils.readFileToByteArray(file("t/copy.bin")));

        TransferUtil stopped = new TransferUtil(false, src.getPath(), file("t/stopped.bin").getPath());
        stopped.terminate();
        assertFalse(stopped.download(3));
        assertFalse(new TransferUtil(false, src.getPath(), null).download(0));

        TransferProcess process = new TransferProcess();
        FileUtil.copyFile2(new FileInputStream(src), file("t/listened.bin").getPath(), process);
        assertEquals(100, process.getPrecent());
    }

    @Test
    public void transferUtilCountsAShortBodyAsFailure() throws Exception {
        try (ServerSocket liar = new ServerSocket(0)) {
            Thread t = new Thread(() -> {
                try (Socket s = liar.accept()) {
                    IOUtils.toString(new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream())).readLine().getBytes(), "UTF-8");
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 20\r\n\r\n0123456789".getBytes());
                } catch (Exception e) {
                }
            });
            t.start();
            TransferUtil util = new TransferUtil(false, "http://127.0.0.1:" + liar.getLocalPort() + "/f", file("short.bin").getPath());
            assertFalse(util.download(0));
            assertFalse("the size check ran after the copy", util._time.isEmpty());
        }
    }

    @Test
    public void transferUtilRetriesAfterAFailure() throws Exception {
        flaky = 0;
        TransferUtil util = new TransferUtil(false, url("/flaky"), file("retry.bin").getPath());
        assertTrue(util.download(1));
        assertArrayEquals(DATA, FileUtils.readFileToByteArray(file("retry.bin")));
        assertEquals(2, flaky);
    }
}
