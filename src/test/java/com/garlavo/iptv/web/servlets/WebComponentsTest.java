/*
 * Starts Jetty on a free port with a web application whose content is src/main/webapp overlaid by
 * a temporary folder holding probe.jsp, with JSP compilation enabled. Probe is mounted at
 * /components/probe behind an IP allow list, and Portal at /portal/page. Each test sends real HTTP
 * requests through call and checks status, body and headers. Probe drives AbstractBaseComponent's
 * method check, XML and JSON answers and view forwarding, while Portal runs one PortalUtil helper
 * chosen by the op parameter. The server is started once for the class and stopped after its last
 * test.
 */
package com.garlavo.iptv.web.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The servlet base and PortalUtil in Jetty, with the views of src/main/webapp and, as the
 * web application would bring it, a view of the test servlet's own.
 */
public class WebComponentsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static Server server;

    /** A component as a web application writes one. */
    public static class Probe extends AbstractBaseComponent {
        /**
         * mode direct answers the given text at once, before any method check. Otherwise
         * checkMethod allows only POST when postonly is present, and it fills outputs with fail
         * and a message when it refuses. The final response is XML when format is absent and JSON
         * when format is json.
         */
        @Override
        protected String processRequest(HttpServletRequest request, HttpServletResponse response) {
            Map<String, Object> outputs = new LinkedHashMap<>();
            String mode = request.getParameter("mode");
            if ("direct".equals(mode)) return response("<direct/>", "text/xml", response);
            if (checkMethod(request.getParameter("postonly") != null ? POST : POSTGET, outputs, request)) {
                outputs.put("returnCode", "success");
                outputs.put("name", "a&b");
                // Tags written through the handler show up in the XML answer as items and item,
                // but not in the JSON answer.
                PortalUtil.handler(outputs).openTag("items", null, null).appendTag(false, "item", "1", null, null).output();
                // Returning an empty string with the who attribute set makes the base render
                // probe.jsp, which prints "probe view of probe".
                if ("view".equals(mode)) {
                    request.setAttribute("who", "probe");
                    return "";
                }
            }
            return response("", request.getParameter("format"), outputs, request);
        }
    }

    /** Runs one PortalUtil call a request, as a servlet of the web application would. */
    public static class Portal extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String op = req.getParameter("op");
            if ("echo".equals(op)) {
                // Reads the request body as text and writes it back.
                PortalUtil.response(PortalUtil.response(req), resp);
            } else if ("info".equals(op)) {
                // Each call adds to the returnData request attribute, which later prints as a map
                // holding a and b.
                PortalUtil.postDataAttribute("a", 1, req);
                PortalUtil.postDataAttribute("b", 2, req);
                // With a null path and domain, the cookie goes out with Path=/.
                PortalUtil.cookie("seen", "yes", 60, null, null, resp);
                PortalUtil.response("text/plain", PortalUtil.getServerBase(req) + "|" + PortalUtil.getServletName(req) + "|"
                        + PortalUtil.getRemoteAddr("10.0.0.1", req) + "|" + PortalUtil.cookie(true, "TOKEN", req) + "|"
                        + PortalUtil.cookie(false, "tok", req) + "|" + PortalUtil.getRealPath("/WEB-INF", req).endsWith("WEB-INF") + "|"
                        + req.getAttribute("returnData"), resp);
            } else if ("file".equals(op)) {
                // Serves the file at path as an attachment named a.txt; a missing file answers
                // 404.
                PortalUtil.response0("a.txt", "text/plain", req.getParameter("path"), resp);
            } else if ("bytes".equals(op)) {
                PortalUtil.response("b.bin", "application/octet-stream", new byte[]{1, 2, 3}, resp);
            } else if ("r2".equals(op)) {
                // Answers code true with the body, or code false when the body is absent, as XML,
                // or as JSON wrapped in the callback when one is given.
                PortalUtil.response2(req.getParameter("body"), PortalUtil.callback(req), resp);
            } else {
                // With no locale and no cookie, the default zh_CN is chosen and reported as a
                // change. An unlisted name keeps the cookie's locale and reports false.
                boolean changed = PortalUtil.setCurrentLocale(req, resp, req.getParameter("locale"), "zh_CN");
                PortalUtil.response("text/plain", changed + "|" + PortalUtil.getCurrentLocaleStr(req), resp);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        File views = tmp.newFolder("app");
        FileUtils.writeStringToFile(new File(views, "WEB-INF/jsp/components/probe.jsp"), "probe view of <%= request.getAttribute(\"who\") %>", "UTF-8");
        // Port 0 lets the system pick a free port; call reads it back from the first connector.
        server = new Server(0);
        WebAppContext context = new WebAppContext();
        context.setContextPath("/");
        // Views are looked up in src/main/webapp first and then in the temporary folder, so
        // probe.jsp sits beside the application's own views.
        context.setBaseResource(new ResourceCollection(Resource.newResource("src/main/webapp"), Resource.newResource(views)));
        // The embedded context needs Jasper's initializer and an InstanceManager to compile and
        // run JSPs.
        context.setAttribute("org.eclipse.jetty.containerInitializers", List.of(new ContainerInitializer(new JettyJasperInitializer(), null)));
        context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        context.addBean(new ServletContainerInitializersStarter(context), true);
        context.setInitParameter("checkIP", "true");
        ServletHolder probe = context.addServlet(Probe.class, "/components/probe");
        probe.setInitParameter("allowedIPs", "10.1.2.*, 127.0.0.1");
        context.addServlet(Portal.class, "/portal/page");
        // Maps locale names to arrays holding the Locale; setCurrentLocale accepts only the names
        // listed here.
        Map<String, Object> locales = new LinkedHashMap<>();
        locales.put("en_US", new Object[]{Locale.US});
        locales.put("zh_CN", new Object[]{Locale.CHINA});
        context.setAttribute("locales", locales);
        server.setHandler(context);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    static class Answer {
        int code;
        String body;
        HttpURLConnection hc;
    }

    /**
     * Headers come in name/value pairs. A body is written as UTF-8 only when one is given. For
     * status 400 and above the error stream is read, and a null stream gives an empty body. Bodies
     * are trimmed so that a trailing newline doesn't matter.
     */
    static Answer call(String method, String path, String body, String... headers) throws IOException {
        HttpURLConnection hc = (HttpURLConnection) new URL("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path).openConnection();
        hc.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2) hc.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null) {
            hc.setDoOutput(true);
            try (OutputStream out = hc.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        Answer a = new Answer();
        a.hc = hc;
        a.code = hc.getResponseCode();
        try (InputStream in = a.code < 400 ? hc.getInputStream() : hc.getErrorStream()) {
            a.body = in == null ? "" : IOUtils.toString(in, "UTF-8").trim();
        }
        return a;
    }

    @Test
    public void componentAnswersXmlJsonAndItsOwnView() throws Exception {
        // A POST with no format answers XML, and the session cookie shows that a session was
        // opened along the way.
        Answer xml = call("POST", "/components/probe", "");
        assertEquals(200, xml.code);
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>\n\t<returnCode>success</returnCode>\n\t<name>a&amp;b</name>\n"
                + "\t<items>\n\t\t<item>1</item>\n\t</items>\n</result>", xml.body);
        assertTrue(xml.hc.getHeaderFields().get("Set-Cookie").toString().contains("JSESSIONID="));

        // A callback wraps the JSON as cb(...); and sets a JSON content type. A callback
        // containing a space, as in no name, is dropped and plain JSON comes back.
        Answer json = call("GET", "/components/probe?format=json&callback=cb", null);
        assertEquals("cb({\"returnCode\":\"success\",\"name\":\"a&b\"});", json.body);
        assertTrue(json.hc.getContentType().startsWith("application/json"));
        assertEquals("{\"returnCode\":\"success\",\"name\":\"a&b\"}", call("GET", "/components/probe?format=json", null).body);
        assertEquals("{\"returnCode\":\"success\",\"name\":\"a&b\"}", call("GET", "/components/probe?format=json&callback=no%20name", null).body);

        assertEquals("probe view of probe", call("GET", "/components/probe?mode=view", null).body);
        assertEquals("<direct/>", call("GET", "/components/probe?mode=direct", null).body);
    }

    @Test
    public void methodAndAddressChecksRefuse() throws Exception {
        // With postonly, a GET fails the method check, and the JSON names the allowed method.
        Answer get = call("GET", "/components/probe?format=json&postonly", null);
        assertEquals("{\"returnCode\":\"fail\",\"message\":\"only support request method POST\"}", get.body);

        Answer refused = call("GET", "/components/probe", null, "X-Real-IP", "10.9.9.9");
        assertTrue(refused.body, refused.body.contains("<returnCode>fail</returnCode>"));
        assertTrue(refused.body.contains("<message>access invalid, ip|10.9.9.9|url|"));
        assertTrue(call("GET", "/components/probe", null, "X-Real-IP", "10.1.2.77").body.contains("<returnCode>success</returnCode>"));
        assertTrue(call("GET", "/components/probe", null, "X-Real-IP", "10.1.20.7").body.contains("<returnCode>fail</returnCode>"));
    }

    @Test
    public void portalUtilRequestAndResponseHelpers() throws Exception {
        // The echo comes back with platform line endings, so these are normalised before
        // comparing.
        assertEquals("line1\nline2", call("POST", "/portal/page?op=echo", "line1\nline2", "Content-Type", "text/plain").body.replace(System.lineSeparator(), "\n"));
        Answer info = call("GET", "/portal/page?op=info", null, "Cookie", "token=t1; tokx=t2");
        // The request path /portal/page splits into a base ending in /portal and the servlet name
        // page.
        assertTrue(info.body, info.body.startsWith("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/portal|page|10.0.0.1|t1|t1|true|"));
        // returnData prints as a map whose order is not fixed, so both orders are accepted.
        assertTrue(info.body, info.body.endsWith("{a=1, b=2}") || info.body.endsWith("{b=2, a=1}"));
        assertTrue(info.hc.getHeaderFields().get("Set-Cookie").toString().contains("seen=yes; Path=/;"));
        // Text answers are sent as UTF-8.
        assertEquals("text/plain;charset=utf-8", info.hc.getContentType().toLowerCase().replace(" ", ""));

        File f = tmp.newFile("served.txt");
        FileUtils.writeStringToFile(f, "served", "UTF-8");
        Answer file = call("GET", "/portal/page?op=file&path=" + f.getAbsolutePath(), null);
        assertEquals("served", file.body);
        assertEquals("attachment;filename=\"a.txt\"", file.hc.getHeaderField("Content-Disposition"));
        assertEquals(404, call("GET", "/portal/page?op=file&path=/none", null).code);
        Answer bytes = call("GET", "/portal/page?op=bytes", null);
        // Byte answers set the content length to the array's length, here 3.
        assertEquals(3, bytes.hc.getContentLength());

        // With a body, r2 answers JSON wrapped in the callback. Without a body it answers code
        // false, and a callback containing a space is dropped. Without a format the answer is XML,
        // with the body placed inside result after code true.
        assertEquals("cb({\"a\":1});", call("GET", "/portal/page?op=r2&format=json&callback=cb&body=%7B%22a%22%3A1%7D", null).body);
        assertEquals("{\"code\":\"false\"}", call("GET", "/portal/page?op=r2&format=json", null).body);
        assertEquals("{\"code\":\"false\"}", call("GET", "/portal/page?op=r2&format=json&callback=no%20name", null).body);
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>\n\t<code>true</code>\n\t<x/>\n</result>",
                call("GET", "/portal/page?op=r2&body=%3Cx%2F%3E", null).body);
        assertTrue(call("GET", "/portal/page?op=r2", null).body.contains("<code>false</code>"));
    }

    @Test
    public void localeChoice() throws Exception {
        // Without a locale parameter or cookie, the default zh_CN is chosen and reported as a
        // change.
        assertEquals("true|zh_CN", call("GET", "/portal/page?op=locale", null).body);
        Answer en = call("GET", "/portal/page?op=locale&locale=en_US", null);
        assertEquals("true|en_US", en.body);
        assertEquals("locale=en_US", en.hc.getHeaderField("Set-Cookie").split(";")[0]);
        // xx is not listed, so the cookie's en_US stays and nothing is reported as changed.
        assertEquals("false|en_US", call("GET", "/portal/page?op=locale&locale=xx", null, "Cookie", "locale=en_US").body);
        assertEquals("en_US", PortalUtil.formatLocale(PortalUtil.parseLocale("en_US")));
        // A name without a country part does not parse.
        assertNull(PortalUtil.parseLocale("en"));
        // A null bundle yields an empty string.
        assertFalse(PortalUtil.getBundleProperty("x", null).length() > 0);
        java.util.ResourceBundle bundle = PortalUtil.getBundle(Messages.class.getName(), Locale.US);
        assertEquals("Hello", PortalUtil.getBundleProperty("hello", bundle));
        // A missing key gives an empty string instead of a MissingResourceException.
        assertEquals("", PortalUtil.getBundleProperty("missing", bundle));
    }

    /**
     * A bundle class holding one key, which getBundle finds by its class name.
     */
    public static class Messages extends java.util.ListResourceBundle {
        @Override
        protected Object[][] getContents() {
            return new Object[][]{{"hello", "Hello"}};
        }
    }
}
