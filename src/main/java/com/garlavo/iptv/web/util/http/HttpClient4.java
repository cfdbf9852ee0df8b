/*
 * Wraps an Apache HttpClient to GET, form-post, multipart-post and XML-post over HTTP, in one of
 * two modes chosen at construction. The shared mode from getInstance keeps one pooled client plus
 * a fixed worker pool: get, post, form, xml and xml2 pass each request to execute, which runs it
 * on that pool and waits, while the send methods run it on a new thread and return at once. The
 * per-call mode from createInstance builds a plain client whose connection manager is shut down
 * after a blocking request, and only that mode runs file and download. file, execute2 and
 * handleResponse share one status rule: 2xx reads on, 404 throws NotFoundException, and 300 and
 * above throws ConnectionException.
 */
package com.garlavo.iptv.web.util.http;

import com.garlavo.iptv.web.util.HttpUtil;
import com.garlavo.iptv.web.util.WebUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Holds both modes in one class; _singleton decides which fields are set and how each request path
 * ends.
 */
@SuppressWarnings("deprecation")
public class HttpClient4 {

    /**
     * Every request path builds its log text only when debug is enabled, so that string work is
     * skipped otherwise.
     */
    private static Log _logger = LogFactory.getLog("web.HttpClient4");

    /**
     * True only for the instance from getInstance. It selects the pooled client and worker pool,
     * makes execute run requests on _fixeds, keeps the connection manager open after requests, and
     * makes file and execute2 return without doing anything.
     */
    private boolean _singleton;

    private String _charset;

    /**
     * All requests except exist go through this client. In per-call mode its connection manager is
     * shut down after each execute, execute2 or file call, and after each send on its background
     * thread.
     */
    private HttpClient _client;

    /**
     * Set only in shared mode and null otherwise, which is why configMaxHost and downPools check
     * _singleton before using it.
     */
    private PoolingClientConnectionManager _manager;

    /**
     * Worker pool for execute in shared mode, 50 threads unless configThreadPools enlarges it;
     * null in per-call mode.
     */
    private ExecutorService _fixeds;

    /**
     * Running byte total added to by execute2. Nothing resets it, so download reports the sum over
     * every call on this instance.
     */
    private AtomicLong downloaded = new AtomicLong(0);

    /**
     * The lazily made shared instance, read and written only inside the synchronized getInstance.
     */
    private static HttpClient4 _http;

    /**
     * 300000 ms, five minutes, used by createHttpParams for both the connect timeout and the
     * socket read timeout.
     */
    private static final int CONNECTION_TIMEOUT = 300000;

    /**
     * Starting total of pooled connections; configMaxHost can only raise it.
     */
    private static final int CONNECTION_DEFAULT = 20;

    /**
     * Starting size of the shared worker pool; configThreadPools can only raise it.
     */
    private static final int THREAD_DEFAULT = 50;

    /**
     * The UTF-8 default is only a fallback for decoding responses that declare no charset; the
     * request builders always encode bodies as UTF-8.
     */
    private HttpClient4(boolean singleton) {
        this._singleton = singleton;
        this._charset = "UTF-8";

        if (this._singleton) {
            createThreadSafeClient();
            this._fixeds = Executors.newFixedThreadPool(THREAD_DEFAULT);
        } else {
            createClient();
        }
    }

    /**
     * Each call builds a new per-call instance, whose connection manager is shut down at the end
     * of its first blocking request.
     */
    public static HttpClient4 createInstance() {
        return new HttpClient4(false);
    }

    /**
     * multi-thread safe single instance, configuration need invoke at beginning. thread-safe, suitable for send and
     * http
     */
    public static synchronized HttpClient4 getInstance() {
        // The check runs under the class lock, so concurrent first callers all receive the same
        // instance.
        if (_http == null) {
            _http = new HttpClient4(true);
        }
        return _http;
    }

    /**
     * new HttpClient, used by other scene
     */
    public static HttpClient createHttpClient() {
        // Builds a per-call instance and hands out only its client, already set up with the gzip
        // interceptors, retry handler and SSL scheme; the caller owns that client and its
        // connection manager.
        HttpClient4 client = createInstance();
        return client._client;
    }

    /**
     * config default charset, e.g. utf-8/gb2312
     */
    public void configDefaultCharset(String charset) {
        // Read only in handleResponse, when the response's Content-Type has no charset. With
        // gb2312 set here, a body labelled text/html without a charset decodes as gb2312.
        this._charset = charset;
    }

    /**
     * config every level fixed thread pools number, default 50 threads
     */
    public void configThreadPools(int count) {
        // Ignored on per-call instances and for counts of 50 or less, so the pool can grow but
        // never shrink. The old executor is shut down, which still lets its queued tasks finish
        // while new submits go to the new pool.
        if (this._singleton && count > THREAD_DEFAULT) {
            if (this._fixeds != null) {
                this._fixeds.shutdown();
            }
            this._fixeds = Executors.newFixedThreadPool(count);
        }
    }

    /**
     * config thread max connect host number, default 20
     */
    public void configMaxHost(int count) {
        // Only the total is raised. Each route stays capped at 2 connections by
        // createThreadSafeClient, so a larger total only helps when requests go to several hosts.
        if (this._singleton && count > CONNECTION_DEFAULT) {
            this._manager.setMaxTotal(count);
        }
    }

    /**
     * shutdown thread pool when program is done
     */
    public void downPools() {
        // Does nothing on a per-call instance, whose manager is shut down after each request
        // anyway.
        if (this._singleton) {
            this._manager.shutdown();
            this._fixeds.shutdown();
        }
    }

    /**
     * get, for small file download; not available on the singleton instance. A 404 throws
     * NotFoundException and any other failure ConnectionException.
     */
    public void file(final String url, final String file) throws NotFoundException, ConnectionException {
        // An empty url or target path returns quietly and writes nothing.
        if (WebUtil.empty(url) || WebUtil.empty(file)) {
            return;
        }

        // The shared instance returns without a request, because this path shuts the connection
        // manager down at the end.
        if (this._singleton) {
            return;
        }

        // If the request fails before a status or body arrives, the debug log shows code -1 and
        // length 0.
        int code = -1;
        int count = 0;
        long start = System.currentTimeMillis();
        HttpGet request = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            request = new HttpGet(url);
            HttpResponse response = this._client.execute(request);
            if (response == null) {
                return;
            }

            StatusLine status = response.getStatusLine();
            // A missing status line is treated as 200, so the body is still read.
            code = status == null ? HttpStatus.SC_OK : status.getStatusCode();
            // Only 2xx continues to the body. 404 gives NotFoundException, 300 and above give
            // ConnectionException, and codes below 200 fall through to the body read. The abort
            // releases the connection without reading the body.
            if (code >= HttpStatus.SC_OK && code < HttpStatus.SC_MULTIPLE_CHOICES) {
            } else {
                request.abort();
                if (code == HttpStatus.SC_NOT_FOUND) {
                    throw new NotFoundException("HTTP " + code);
                }
                if (code >= HttpStatus.SC_MULTIPLE_CHOICES) {
                    throw new ConnectionException("HTTP " + code);
                }
            }

            HttpEntity entity = response.getEntity();
            // 1 MB buffer. count adds the bytes each read actually returned, so at the end it
            // equals the written file length.
            byte[] b = new byte[1024 * 1024];
            int len;
            in = entity.getContent();
            out = new FileOutputStream(new File(file));
            while ((len = in.read(b)) != -1) {
                out.write(b, 0, len);
                count += len;
            }
            out.flush();
            out.close();
            in.close();
        } catch (NotFoundException | ConnectionException e) {
            // Status exceptions pass through unchanged. Any other failure, such as an I/O error
            // while writing, aborts the request and is wrapped in ConnectionException.
            throw e;
        } catch (Exception e) {
            if (request != null) {
                request.abort();
            }
            throw new ConnectionException(e);
        } finally {
            // The streams are closed again here because the loop may have thrown before the
            // explicit closes ran.
            WebUtil.closeOut(out);
            WebUtil.closeIn(in);
            if (_logger.isDebugEnabled()) {
                _logger.debug("HTTP file, code|" + code + "|time|" + WebUtil.time2str(start) + "|url|" + url
                        + "|length|" + count + "|file|" + file);
            }
            // The connection manager is shut down on every outcome, whether the download succeeded
            // or threw.
            this._client.getConnectionManager().shutdown();
        }
    }

    /**
     * CHECK STATUS CODE
     */
    public boolean exist(final String url) {
        // An empty url counts as not existing, and no network call is made.
        if (WebUtil.empty(url)) {
            return false;
        }

        int code = -1;
        HttpURLConnection hc = null;
        try {
            // Uses a plain HttpURLConnection from HttpUtil instead of _client, so it runs on
            // either instance and skips the gzip interceptors and retry handler.
            hc = HttpUtil.open(url);
            hc.setConnectTimeout(30000);
            hc.setReadTimeout(8000);
            hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // HEAD asks for the status without a body. The 30 s connect and 8 s read timeouts are
            // far shorter than the five minutes used by _client.
            hc.setRequestMethod("HEAD");

            // Any exception leaves code at -1, which the final range check turns into false.
            code = hc.getResponseCode();
        } catch (Exception e) {
        } finally {
            try {
                // When HttpUtil._keepalive is set the connection is not disconnected, so
                // HttpURLConnection may reuse it.
                if (hc != null && !HttpUtil._keepalive) {
                    hc.disconnect();
                }
            } catch (Exception ex) {
            }
        }

        // Codes 200 through 399 count as existing: 301 gives true, while 404 and -1 give false.
        return code >= 200 && code < 400;
    }

    /**
     * HTTP, thread safe; params is null, get method; params is String , xml method; params is Map<String, String> ,
     * post method;
     */
    public String http(String url, Object params) {
        String result = "";
        try {
            // Dispatches on the type of params. A String is posted as application/xml, any other
            // non-null value is cast to a map and form-posted, and null makes a GET. Every
            // exception is swallowed and yields "", including NotFoundException,
            // ConnectionException and the ClassCastException from a non-map argument.
            if (params instanceof String) {
                result = this.xml(url, (String) params);
            } else if (params != null) {
                result = this.post(url, (Map<String, String>) params);
            } else {
                result = this.get(url);
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * get, thread safe
     */
    public String get(final String url) throws NotFoundException, ConnectionException {
        if (WebUtil.empty(url)) {
            return "";
        }

        long start = WebUtil.time(0L);

        HttpGet request = new HttpGet(url);
        // execute maps null to "", so result.length() in the log below always has a value.
        final String result = this.execute(request);

        if (_logger.isDebugEnabled()) {
            _logger.debug("HTTP get, time|" + WebUtil.time2str(start) + "|url|" + url + "|length|" + result.length());
        }

        return result == null ? "" : result;
    }

    /**
     * post: define form method
     */
    public String post(final String url, final Map<String, String> params) throws NotFoundException,
            ConnectionException {
        if (WebUtil.empty(url)) {
            return "";
        }

        long start = WebUtil.time(0L);

        // Builds a UTF-8 form-encoded POST; null params give a POST with no body.
        HttpUriRequest request = this.requestPost(url, params);
        final String result = this.execute(request);

        if (_logger.isDebugEnabled()) {
            String post = "";
            // Parameters and their values go into the debug log as key(value) pairs. For {a=1} the
            // log text is "post [key(value), a(1), ]".
            if (params != null && params.size() > 0) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    post = post + entry.getKey() + "(" + entry.getValue() + ")" + ", ";
                }
            }
            post = "post [key(value), " + post + "]";

            _logger.debug("HTTP post, time|" + WebUtil.time2str(start) + "|url|" + url + "|params|" + post + "|length|"
                    + result.length());
        }

        return result == null ? "" : result;
    }

    /**
     * form upload: multipart-formdata
     */
    public String form(final String url, final Map<String, String> params, final Map<String, String> files) {
        if (WebUtil.empty(url)) {
            return "";
        }

        long start = WebUtil.time(0L);

        // Unlike post, every exception from execute is swallowed here, so a 404 and a connection
        // failure both return "".
        HttpUriRequest request = this.requestForm(url, params, files);
        String result = null;
        try {
            result = this.execute(request);
        } catch (Exception e) {
        }

        if (_logger.isDebugEnabled()) {
            String post = "";
            if (params != null && params.size() > 0) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    post = post + entry.getKey() + "(" + entry.getValue() + ")" + ", ";
                }
            }
            post = "post [key(value), " + post + "]";

            // result is still null when execute threw, hence the guard around length.
            _logger.debug("HTTP form, time|" + WebUtil.time2str(start) + "|url|" + url + "|params|" + post + "|length|"
                    + (result == null ? 0 : result.length()));
        }

        return result == null ? "" : result;
    }

    /**
     * xml format: application/xml, thread safe
     */
    public String xml(final String url, final String xml) throws NotFoundException, ConnectionException {
        if (WebUtil.empty(url)) {
            return "";
        }

        long start = WebUtil.time(0L);

        // Posts the string as the body with Content-Type application/xml; an empty string gives a
        // POST without a body.
        HttpUriRequest request = this.requestXml(url, "application/xml", xml);
        final String result = this.execute(request);

        if (_logger.isDebugEnabled()) {
            _logger.debug("HTTP xml, time|" + WebUtil.time2str(start) + "|url|" + url + "|xml|" + xml + "|length|"
                    + result.length());
        }

        return result == null ? "" : result;
    }

    /**
     * xml format: text/xml, thread safe
     */
    public String xml2(final String url, final String xml) throws NotFoundException, ConnectionException {
        if (WebUtil.empty(url)) {
            return "";
        }

        long start = WebUtil.time(0L);

        // Same as xml, except that the body is labelled text/xml.
        HttpUriRequest request = this.requestXml(url, "text/xml", xml);
        final String result = this.execute(request);

        if (_logger.isDebugEnabled()) {
            _logger.debug("HTTP xml, time|" + WebUtil.time2str(start) + "|url|" + url + "|xml|" + xml + "|length|"
                    + result.length());
        }

        return result == null ? "" : result;
    }

    /**
     * file size; not available on the singleton instance
     */
    public long download(final String url) {
        // -1 means an empty url, a shared instance, or any failure, because every exception from
        // execute2 is swallowed below.
        long count = -1;

        if (WebUtil.empty(url)) {
            return count;
        }

        try {
            long start = WebUtil.time(0L);

            HttpGet request = new HttpGet(url);
            // The value is the instance's cumulative count from downloaded. On a fresh instance it
            // equals this body's length after gzip decoding.
            count = this.execute2(request);

            if (_logger.isDebugEnabled()) {
                _logger.debug("HTTP download, time|" + WebUtil.time2str(start) + "|url|" + url + "|length|" + count);
            }
        } catch (Exception ex) {
        }

        return count;
    }

    /**
     * get method, only send data without waiting result, thread safe
     */
    public void send(final String url) {
        // Returns at once; the request runs on a new thread, and its status and body are
        // discarded.
        HttpGet request = new HttpGet(url);
        this.execute3(request);
    }

    /**
     * post method, only send data without waiting result, thread safe
     */
    public void sendpost(final String url, final Map<String, String> params) {
        if (WebUtil.empty(url)) {
            return;
        }

        // Uses the same form encoding as post. The call can return before the request is sent, and
        // a failure shows up only as an abort on the background thread.
        HttpUriRequest request = this.requestPost(url, params);
        this.execute3(request);
    }

    /**
     * xml method, only send data without waiting result, thread safe
     */
    public void sendxml(final String url, final String xml) {
        if (WebUtil.empty(url)) {
            return;
        }

        // Same body and Content-Type as xml, run through execute3 without waiting.
        HttpUriRequest request = this.requestXml(url, "application/xml", xml);
        this.execute3(request);
    }

    /**
     * xml method, only send data without waiting result, thread safe
     */
    public void sendxml2(final String url, final String xml) {
        if (WebUtil.empty(url)) {
            return;
        }

        // Same as sendxml, but the body is labelled text/xml.
        HttpUriRequest request = this.requestXml(url, "text/xml", xml);
        this.execute3(request);
    }

    /**
     * request method: post
     */
    private HttpUriRequest requestPost(final String url, final Map<String, String> params) {
        HttpPost request = new HttpPost(url);
        // size() is never negative, so only null params skip the entity; an empty map still gets
        // an empty form body.
        if (params == null || params.size() < 0) {
            return request;
        }

        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        try {
            // If building the UTF-8 entity fails, the exception is dropped and the POST goes out
            // without a body.
            request.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        } catch (Exception e) {
        }

        return request;
    }

    /**
     * request method: form
     */
    private HttpUriRequest requestForm(final String url, final Map<String, String> params,
            final Map<String, String> files) {
        HttpPost request = new HttpPost(url);
        // STRICT mode with UTF-8 as the entity charset; the text parts are also UTF-8.
        HttpMultipartMode mode = HttpMultipartMode.STRICT;
        MultipartEntity entity = new MultipartEntity(mode, null, Charset.forName("UTF-8"));
        try {
            // params
            if (params != null && params.size() >= 0) {
                // The size check always passes, so any non-null map is added, an empty one
                // included.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    entity.addPart(entry.getKey(), new StringBody(entry.getValue(), Charset.forName("UTF-8")));
                }
            }
            // files
            if (files != null && files.size() >= 0) {
                for (Map.Entry<String, String> entry : files.entrySet()) {
                    // The map key is the form field name and the value is a filesystem path. The
                    // file's bytes are read when the entity is written, not here, and each file is
                    // sent as application/octet-stream.
                    entity.addPart(entry.getKey(), new FileBody(new File(entry.getValue()),
                            "application/octet-stream", "UTF-8"));
                }
            }

            // If adding a part throws, setEntity is skipped and the POST has no body.
            request.setEntity(entity);
        } catch (Exception ex) {
        }

        return request;
    }

    /**
     * request method: xml
     */
    private HttpUriRequest requestXml(final String url, final String contentType, final String xml) {
        HttpPost request = new HttpPost(url);

        if (!WebUtil.empty(xml)) {
            // The producer writes the string as UTF-8 each time the entity is written. It flushes
            // but does not close the writer, because the output stream belongs to the client.
            ContentProducer cp = new ContentProducer() {
                public void writeTo(OutputStream outstream) throws IOException {
                    Writer writer = new OutputStreamWriter(outstream, "UTF-8");
                    writer.write(xml);
                    writer.flush();
                }
            };
            // An EntityTemplate reports no length (-1), so under HTTP/1.1 the client sends the
            // body with chunked transfer encoding.
            EntityTemplate entry = new EntityTemplate(cp);
            entry.setContentType(contentType);

            request.setEntity(entry);
        }

        return request;
    }

    /**
     * execute: string
     */
    private String execute(final HttpUriRequest request) throws NotFoundException, ConnectionException {
        String result = null;

        if (this._singleton) {
            // In shared mode the request runs on a worker from _fixeds while this thread blocks in
            // get. The caller still waits for the whole exchange; the pool only limits how many
            // requests run at once.
            Future<String> task = this._fixeds.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return HttpClient4.this.executeRequest(request);
                }
            });

            try {
                result = task.get();
            } catch (ExecutionException e) {
                // A NotFoundException or ConnectionException from the worker is unwrapped and
                // rethrown, as in per-call mode. Any other cause, and an interrupt while waiting,
                // is dropped, and the caller gets "".
                Throwable t = e.getCause();
                if (t instanceof NotFoundException) {
                    throw (NotFoundException) t;
                }
                if (t instanceof ConnectionException) {
                    throw (ConnectionException) t;
                }
            } catch (Exception e) {
            }
        } else {
            try {
                result = this.executeRequest(request);
            } finally {
                // Per-call mode shuts the connection manager down after this single request,
                // whether it succeeded or threw.
                this._client.getConnectionManager().shutdown();
            }
        }

        return result == null ? "" : result;
    }

    private String executeRequest(final HttpUriRequest request) throws NotFoundException, ConnectionException {
        HttpResponse response = null;
        try {
            // A network failure aborts the request and becomes ConnectionException; any response
            // that arrives goes to handleResponse.
            response = this._client.execute(request);
        } catch (Exception e) {
            if (request != null) {
                request.abort();
            }
            throw new ConnectionException(e);
        }

        return this.handleResponse(request, response);
    }

    private String handleResponse(final HttpUriRequest request, final HttpResponse response) throws NotFoundException,
            ConnectionException {
        if (response == null) {
            return "";
        }

        StatusLine status = response.getStatusLine();
        // A missing status line counts as 200, as in file and execute2.
        int code = status == null ? HttpStatus.SC_OK : status.getStatusCode();
        if (_logger.isDebugEnabled()) {
            _logger.debug("HTTP execute status, code|" + code);
        }
        // For example, 500 becomes ConnectionException("HTTP 500") and 404 becomes
        // NotFoundException("HTTP 404"), while a 1xx code goes on to the body read below.
        if (code >= HttpStatus.SC_OK && code < HttpStatus.SC_MULTIPLE_CHOICES) {
        } else {
            request.abort();
            if (code == HttpStatus.SC_NOT_FOUND) {
                throw new NotFoundException("HTTP " + code);
            }
            if (code >= HttpStatus.SC_MULTIPLE_CHOICES) {
                throw new ConnectionException("HTTP " + code);
            }
        }

        String result = "";
        try {
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return result;
            }
            String charset = null;
            // The charset is the Content-Type's; Content-Encoding names a coding such as gzip.
            ContentType type = ContentType.get(entity);
            // Given "text/html; charset=GBK" the body decodes as GBK. A Content-Type with no
            // charset parameter, such as plain application/json, falls back to _charset.
            if (type != null && type.getCharset() != null) {
                charset = type.getCharset().name();
            }
            if (charset == null) {
                charset = this._charset;
            }

            // The response interceptor has already swapped in a decompressing entity for gzip
            // bodies, so plain bytes are decoded here.
            result = EntityUtils.toString(entity, charset);
        } catch (Exception ex) {
            // A read or decode failure aborts the request and returns "" instead of throwing.
            request.abort();
        }

        return result;
    }

    /**
     * execute: byte
     */
    private long execute2(final HttpUriRequest request) throws NotFoundException, ConnectionException {
        long count = -1;
        // The shared instance returns -1 at once, because this path shuts the connection manager
        // down.
        if (this._singleton) {
            return count;
        }

        HttpResponse response = null;
        try {
            response = this._client.execute(request);
            if (response == null) {
                return count;
            }

            StatusLine status = response.getStatusLine();
            int code = status == null ? HttpStatus.SC_OK : status.getStatusCode();
            if (_logger.isDebugEnabled()) {
                _logger.debug("HTTP execute2 status, code|" + code);
            }
            if (code >= HttpStatus.SC_OK && code < HttpStatus.SC_MULTIPLE_CHOICES) {
            } else {
                request.abort();
                if (code == HttpStatus.SC_NOT_FOUND) {
                    throw new NotFoundException("HTTP " + code);
                }
                if (code >= HttpStatus.SC_MULTIPLE_CHOICES) {
                    throw new ConnectionException("HTTP " + code);
                }
            }

            HttpEntity entity = response.getEntity();
            // The bytes are counted, not kept: each read adds its length to the instance counter,
            // and the body is drained and thrown away.
            InputStream in = new BufferedInputStream(entity.getContent(), 8 * 1024);
            byte[] buffer = new byte[4096];
            long read = 0;
            while ((read = in.read(buffer, 0, buffer.length)) != -1) {
                this.downloaded.addAndGet(read);
            }
            in.close();
            // Returns the running total, which includes earlier calls on this instance.
            count = this.downloaded.get();
        } catch (Exception ex) {
            if (request != null) {
                request.abort();
            }
            // The catch also takes the NotFoundException thrown above, so a 404 leaves here as a
            // ConnectionException that wraps it.
            throw new ConnectionException(ex);
        } finally {
            this._client.getConnectionManager().shutdown();
        }

        return count;
    }

    /**
     * execute: no response
     */
    private void execute3(final HttpUriRequest request) {
        // Each call starts its own unpooled thread instead of using _fixeds, and nothing waits for
        // or joins it.
        new Thread() {
            public void run() {
                HttpResponse response = null;
                try {
                    // In shared mode the pool's cap of 2 per route applies, so sends to the same
                    // host wait for a free connection on their own threads.
                    response = HttpClient4.this._client.execute(request);
                    StatusLine status = response == null ? null : response.getStatusLine();
                    if (status != null) {
                        int code = status.getStatusCode();
                        if (_logger.isDebugEnabled()) {
                            _logger.debug("HTTP execute3 status, code|" + code);
                        }
                    }
                    // The body is read away so the pooled connection goes back for later requests.
                    if (response != null) {
                        EntityUtils.consumeQuietly(response.getEntity());
                    }
                } catch (Exception ex) {
                    // A failure is only aborted; it is not logged or rethrown.
                    if (request != null) {
                        request.abort();
                    }
                } finally {
                    // the pooled manager of the shared instance stays open for later requests
                    if (!HttpClient4.this._singleton) {
                        HttpClient4.this._client.getConnectionManager().shutdown();
                    }
                }
            }
        }.start();
    }

    /**
     * create client
     */
    private void createClient() {
        HttpParams params = createHttpParams();
        // Uses the same params, SSL scheme and interceptors as the shared client, but no manager
        // is passed in, so the client builds its own default one.
        DefaultHttpClient client = new DefaultHttpClient(params);

        // ssl
        SSLSocketFactory ssl = ssl();
        if (ssl != null) {
            // Registers https on port 443 with the TLS factory. If ssl() returned null, the
            // client's default https scheme stays in place.
            client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443, ssl));
        }

        // configuration
        configureClient(client);

        this._client = client;
    }

    /**
     * create thread safe client
     */
    private void createThreadSafeClient() {
        // registry and manager
        PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
        // 20 connections in total, at most 2 to any one route. Worker threads beyond that wait for
        // a connection to be released.
        manager.setMaxTotal(CONNECTION_DEFAULT);
        manager.setDefaultMaxPerRoute(2);

        // ssl
        SSLSocketFactory ssl = ssl();
        if (ssl != null) {
            manager.getSchemeRegistry().register(new Scheme("https", 443, ssl));
        }

        HttpParams params = createHttpParams();
        // Built on the pooling manager, so every worker thread leases connections from the same
        // pool.
        DefaultHttpClient client = new DefaultHttpClient(manager, params);

        // configuration
        configureClient(client);

        this._manager = manager;
        this._client = client;
    }

    /**
     * ssl factory
     */
    private static SSLSocketFactory ssl = null;

    private static SSLSocketFactory ssl() {
        // Built on the first call and cached in a static field that both modes use. If setup
        // throws, null is returned and the next call tries again.
        if (ssl != null) {
            return ssl;
        }

        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // default trust managers of the JVM
            ctx.init(null, null, null);
            // The browser-compatible verifier lets a wildcard certificate name such as
            // *.example.com match hosts with more than one subdomain level.
            ssl = new SSLSocketFactory(ctx, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        } catch (Exception e) {
        }

        return ssl;
    }

    /**
     * create parameters
     */
    private HttpParams createHttpParams() {
        HttpParams params = new BasicHttpParams();

        // Disables Nagle so small requests go out at once. Also sets an 8 KB socket buffer,
        // five-minute connect and read timeouts, UTF-8 as the default content charset and a fixed
        // User-Agent.
        params.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true);
        params.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024);
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, CONNECTION_TIMEOUT);
        params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
        params.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
        params.setParameter(CoreProtocolPNames.USER_AGENT, "Apache-HttpClient");

        return params;
    }

    /**
     * configure client
     */
    private void configureClient(final DefaultHttpClient client) {
        /**
         * handler to retry connection
         */
        client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(1, false));

        /**
         * add gzip header here if not exist
         */
        client.addRequestInterceptor(new HttpRequestInterceptor() {
            public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
                // The header is added only when the caller set none, so an explicit
                // Accept-Encoding such as identity is kept.
                if (!request.containsHeader("Accept-Encoding")) {
                    request.addHeader("Accept-Encoding", "gzip");
                }
            }
        });

        /**
         * intercept gzip decode entity
         */
        client.addResponseInterceptor(new HttpResponseInterceptor() {
            public void process(final HttpResponse response, final HttpContext context) throws HttpException,
                    IOException {
                HttpEntity entity = response.getEntity();
                // A 204 or a HEAD answer has no entity.
                Header encoding = entity == null ? null : entity.getContentEncoding();
                if (encoding != null) {
                    HeaderElement[] codecs = encoding.getElements();
                    for (int i = 0; i < codecs.length; i++) {
                        // Content-Encoding may list several codings. gzip or x-gzip anywhere in
                        // the list, in any case, triggers decompression, and the return stops
                        // after the first match; "GZIP" matches too.
                        String name = codecs[i].getName().toLowerCase();
                        if ("gzip".equals(name) || "x-gzip".equals(name)) {
                            // The new entity decompresses as it is read, so handleResponse, file
                            // and execute2 all see plain bytes: file writes the decoded content,
                            // and execute2 counts decoded bytes.
                            response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                            return;
                        }
                    }
                }
            }
        });
    }

}
