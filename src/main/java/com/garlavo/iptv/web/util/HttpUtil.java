/*
 * Blocking HTTP helpers built on HttpURLConnection, with failures logged at debug level and
 * returned as null, false or -2 instead of thrown. open creates each connection, giving https
 * connections a shared TLS socket factory and turning on redirects; the request methods then set a
 * 30 s connect and 8 s read timeout, send, and read or stream the body. On IOException each helper
 * drains the error stream through consumeErr, and in finally it closes the input and disconnects
 * unless _keepalive is set. connect returns a connection that has already sent its request, for
 * later reading by url2text, url2file or size.
 */
package com.garlavo.iptv.web.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.io.CopyStreamListener;

public class HttpUtil {

	/**
	 * Shared mutable switch for every caller: when true the helpers skip disconnect(), leaving the
	 * socket to the JDK's keep-alive handling.
	 */
	public static boolean _keepalive = false;

	private static final Log _logger = LogFactory.getLog("web.HttpUtil");

	/**
	 * post已经准备好的xml内容
	 * 返回收到的xml信息
	 **/
	public static String postXml(String url, String xml) {
		// No encoding, so request falls back to UTF-8; no extra request headers, and response
		// headers are discarded.
		return request(true, url, xml, null, null, null);
	}

	public static String postXml(String url, String xml, String encoding, Map<String, List<String>> reqHeaders, Map<String, List<String>> respHeaders) {
		return request(true, url, xml, encoding, reqHeaders, respHeaders);
	}

	public static String getXml(String url, String encoding, Map<String, List<String>> reqHeaders, Map<String, List<String>> respHeaders) {
		// notget is false, so the empty body is never written and the default GET method is used.
		return request(false, url, "", encoding, reqHeaders, respHeaders);
	}

	/** notget为true表示post **/
	private static String request(boolean notget, String url, String xml, String encoding,
			Map<String, List<String>> reqHeaders, Map<String, List<String>> respHeaders) {
		// -2 means no status was obtained; it is what gets logged and stored under "code" when
		// open or the connection fails.
		int code = -2;
		InputStream in = null;
		HttpURLConnection hc = null;
		OutputStreamWriter out = null;

		String result = null;
		String charset = WebUtil.empty(encoding) ? "UTF-8" : encoding;
		long base = System.currentTimeMillis();
		try {
			hc = open(url);
			// setDoOutput must come before getOutputStream; on HttpURLConnection it also turns the
			// default method into POST.
			if (notget) hc.setDoOutput(true);
			hc.setUseCaches(false);
			hc.setConnectTimeout(30000);
			hc.setReadTimeout(8000);
			// Caller headers use addRequestProperty, so a caller's Content-Type is added beside
			// text/xml rather than replacing it.
			hc.setRequestProperty("Content-Type", "text/xml");
			if (reqHeaders != null) {
				for (String key : reqHeaders.keySet()) {
					for (String val : reqHeaders.get(key)) {
						hc.addRequestProperty(key, val);
					}
				}
			}
			if (notget) {
				// The body is encoded with the same charset later used to decode the response.
				out = new OutputStreamWriter(hc.getOutputStream(), charset);
				out.write(xml);
				out.flush();
				out.close();
			}

			// getResponseCode sends the request; for a status of 400 or more getInputStream
			// throws, so error replies reach the catch with code set and result left null.
			code = hc.getResponseCode();
			in = hc.getInputStream();
			result = IOUtils.toString(in, charset);
		} catch (IOException e) {
			// Draining the error body lets the connection be reused when keep-alive is on.
			consumeErr(hc);
			if (_logger.isDebugEnabled()) _logger
					.debug("HTTP request error, " + WebUtil.time(base) + "|get|" + !notget + "|code|" + code + "|" + url + "|" + e);
		} finally {
			// Runs on success and failure alike; the status is added as a one-element list, e.g.
			// "code" -> ["404"], or ["-2"] if no reply arrived.
			if (respHeaders != null) {
				if (hc != null) respHeaders.putAll(hc.getHeaderFields());
				List<String> list = new ArrayList<String>();
				list.add(String.valueOf(code));
				respHeaders.put("code", list);
			}

			WebUtil.closeIn(in);
			if (hc != null && !_keepalive) hc.disconnect();
			if (_logger.isDebugEnabled()) _logger.debug("HTTP request, " + WebUtil.time(base) + "|get|" + !notget + "|code|" + code + "|" + url);
		}
		// An empty body yields "" while any IOException yields null.
		return result;
	}

	public static boolean xml2file(String url, String xml, String dest, CopyStreamListener listener) {
		boolean success = false;
		// Nothing is sent if an argument is empty or FileUtil.createFile cannot prepare the
		// destination.
		if (WebUtil.empty(url) || WebUtil.empty(xml) || WebUtil.empty(dest) || !FileUtil.createFile(dest)) return success;

		int code = -2;
		InputStream in = null;
		HttpURLConnection hc = null;
		OutputStreamWriter out = null;
		FileOutputStream fo = null;
		long base = System.currentTimeMillis();
		try {
			hc = open(url);
			hc.setDoOutput(true);
			hc.setUseCaches(false);
			hc.setConnectTimeout(30000);
			hc.setReadTimeout(8000);
			hc.setRequestProperty("Content-Type", "text/xml");
			// Always UTF-8 here, unlike request, which honours a caller encoding.
			out = new OutputStreamWriter(hc.getOutputStream(), "UTF-8");
			out.write(xml);
			out.flush();
			out.close();

			code = hc.getResponseCode();
			in = hc.getInputStream();
			// Only 2xx and 3xx bodies are written; otherwise the body is read to the end so the
			// connection can be reused, and the file is deleted below.
			if (code >= 200 && code < 400) {
				fo = new FileOutputStream(dest);
				copyLarge(in, fo, listener);
				success = true;
			} else {
			    consume(in);
            }
		} catch (IOException e) {
			consumeErr(hc);
			if (_logger.isDebugEnabled()) _logger.debug("HTTP xml2file error, code|" + code + "|" + url + "|" + e);
		} finally {
			WebUtil.closeOut(fo);
			WebUtil.closeIn(in);
			if (hc != null && !_keepalive) hc.disconnect();
			if (_logger.isDebugEnabled()) _logger.debug("HTTP xml2file" + (success ? ", " : " fail, ") + WebUtil.time(base) + "|code|" + code
					+ "|" + url);
		}
		// Removes a partial or empty file, so dest remains only after a complete copy.
		if (!success) FileUtil.delete(dest);
		return success;
	}

	/**
	 * Expects a connection already set up, e.g. by connect; getResponseCode sends the request if
	 * it has not been sent, and the connection is disconnected afterwards unless _keepalive.
	 */
	public static String url2text(HttpURLConnection hc) {
		String text = null;
		if (hc == null) return text;
	
		int code = -2;
		InputStream in = null;
		long base = System.currentTimeMillis();
		try {
			code = hc.getResponseCode();
			in = hc.getInputStream();
			text = IOUtils.toString(in, "UTF-8");
		} catch (IOException e) {
			consumeErr(hc);
			if (_logger.isDebugEnabled()) _logger.debug("HTTP url2text error, code|" + code + "|" + e);
		} finally {
			WebUtil.closeIn(in);
			if (hc != null && !_keepalive) hc.disconnect();
			if (_logger.isDebugEnabled()) _logger.debug("HTTP url2text" + (WebUtil.empty(text) ? " fail, " : ", ") + WebUtil.time(base) + "|code|"
					+ code);
		}
		return text;
	}

	/**
	 * Any status for which getInputStream does not throw counts as success, so a 3xx body is saved
	 * as the file.
	 */
	public static boolean url2file(String contentType, String dest, HttpURLConnection hc, CopyStreamListener listener) {
		boolean success = false;
		if (hc == null || WebUtil.empty(dest) || !FileUtil.createFile(dest)) return success;

		int code = -2;
		InputStream in = null;
		FileOutputStream fo = null;
		long base = System.currentTimeMillis();
		try {
			code = hc.getResponseCode();
			in = hc.getInputStream();
			fo = new FileOutputStream(dest);
			copyLarge(in, fo, listener);
			success = true;
		} catch (IOException e) {
			consumeErr(hc);
			if (_logger.isDebugEnabled()) _logger.debug("HTTP url2file error, " + WebUtil.time(base) + "|code|" + code + "|" + e);
		} finally {
			WebUtil.closeOut(fo);
			WebUtil.closeIn(in);
			if (hc != null && !_keepalive) hc.disconnect();
			if (_logger.isDebugEnabled()) _logger.debug("HTTP url2file" + (success ? ", " : " fail, ") + WebUtil.time(base) + "|code|" + code);
		}
		if (!success) FileUtil.delete(dest);
		return success;
	}

	/**
	 * The listener gets the running total, the chunk size and -1 as the stream size, since the
	 * length is unknown; reads of 1048576, 1048576 and 500 bytes report totals 1048576, 2097152
	 * and 2097652, and that last value is returned.
	 */
	public static long copyLarge(InputStream input, OutputStream output, CopyStreamListener listener) throws IOException {
		int bytes = 0;
		long total = 0;
		// A fresh 1 MB buffer is allocated on every call.
		byte[] buffer = new byte[1024 * 1024];
		while (-1 != (bytes = input.read(buffer))) {
			output.write(buffer, 0, bytes);
			total += bytes;
			if (listener != null) listener.bytesTransferred(total, bytes, -1);
		}
		return total;
	}

	public static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection hc = (HttpURLConnection) (new URL(url)).openConnection();
		// The prefix check ignores case; the cast holds because the default https handler returns
		// an HttpsURLConnection.
		if (url != null && url.toLowerCase().startsWith("https")) {
			SSLSocketFactory ssl = ssl();
			// If ssl() could not build a factory, the connection keeps the JDK default.
			if (ssl != null) ((HttpsURLConnection) hc).setSSLSocketFactory(ssl);
		}
		// HttpURLConnection follows redirects only within the same protocol, so an http-to-https
		// redirect comes back as a 3xx.
		hc.setInstanceFollowRedirects(true);
		return hc;
	}

	/**
	 * The request is sent with the default GET; a non-null result does not mean success, because
	 * on a failure status the connection is already disconnected when returned.
	 */
	public static HttpURLConnection connect(String url, String contentType, Map<String, String> headers) {
		if (WebUtil.empty(url)) return null;
		// The caller's map is changed: its Content-Type is overwritten.
		if (headers == null) headers = new HashMap<String, String>();
		headers.put("Content-Type", WebUtil.empty(contentType) ? "application/octet-stream" : contentType);

		int code = -2;
		HttpURLConnection hc = null;
		long base = System.currentTimeMillis();
		try {
			hc = open(url);
			hc.setConnectTimeout(30000);
			hc.setReadTimeout(8000);
			for (Iterator<String> iteratorHeader = headers.keySet().iterator(); iteratorHeader.hasNext();) {
				String key = iteratorHeader.next();
				hc.setRequestProperty(key, headers.get(key));
			}

			code = hc.getResponseCode();
		} catch (IOException e) {
			consumeErr(hc);
			if (_logger.isDebugEnabled()) _logger
					.debug("HTTP connect error, " + WebUtil.time(base) + "|code|" + code + "|" + url + "|" + e);
		}
		// Also covers -2, when open or the request failed.
		if (hc != null && (code < 200 || code >= 400)) hc.disconnect();
		if (_logger.isDebugEnabled()) _logger.debug("HTTP connect, " + WebUtil.time(base) + "|code|" + code + "|" + url);
		return hc;
	}

	/**
	 * Built lazily and shared by every https connection opened here.
	 */
	private static SSLSocketFactory ssl = null;

	/**
	 * init with nulls uses the default key managers, trust managers and random source; on any
	 * exception the field stays null, so the next call tries again.
	 */
	private static SSLSocketFactory ssl() {
		if (ssl != null) return ssl;
		try {
		    SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, null);
            ssl = ctx.getSocketFactory();
		} catch (Exception e) {}
		return ssl;
	}

	public static byte[] range(boolean parse, long start, long end, String url, String contentType) {
		byte[] ret = null;
		if (WebUtil.empty(url)) return ret;
		
		int code = -2;
		InputStream in = null;
		HttpURLConnection hc = null;
		long base = System.currentTimeMillis();
		try {
			hc = open(url);
			hc.setUseCaches(false);
			hc.setConnectTimeout(30000);
			hc.setReadTimeout(8000);
			hc.setRequestProperty("Content-Type",
					WebUtil.empty(contentType) ? "application/octet-stream" : contentType);
			// E.g. start 100, end 199 gives "bytes=100-199"; an end of 0 or less gives the
			// open-ended "bytes=100-".
			hc.setRequestProperty("RANGE", "bytes=" + start + "-" + (end > 0 ? end : ""));
			hc.setRequestMethod("GET");

			code = hc.getResponseCode();
			in = hc.getInputStream();
			// When parse is false the body is only drained, and an empty array is returned as the
			// success marker.
			if (parse) ret = IOUtils.toByteArray(in);
			else consume(in);
			// These returns inside try still pass through finally, which closes the stream and
			// disconnects.
			if (code < 200 || code >= 400) return null;
			return parse ? ret : new byte[0];
		} catch (IOException e) {
			consumeErr(hc);
			if (_logger.isDebugEnabled()) _logger.debug("HTTP range error, " + WebUtil.time(base) + "|code|" + code
					+ "|" + url + "|" + e);
		} finally {
			WebUtil.closeIn(in);
			if (hc != null && !_keepalive) hc.disconnect();
			if (_logger.isDebugEnabled()) _logger.debug("HTTP range, " + WebUtil.time(base) + "|code|" + code + "|" + url);
		}
		// Reached only after an IOException.
		return null;
	}

	/**
	 * Sends a HEAD request and copies the response headers into the given map on 2xx or 3xx; a
	 * null map still gives true.
	 */
	public static boolean headers(String url, String contentType, Map<String, String> headers) {
		boolean success = false;
		if (WebUtil.empty(url)) return success;
	
		int code = -2;
		HttpURLConnection hc = null;
		long base = System.currentTimeMillis();
		try {
			hc = open(url);
			hc.setUseCaches(false);
			hc.setConnectTimeout(30000);
			hc.setReadTimeout(8000);
			hc.setRequestProperty("Content-Type",
					WebUtil.empty(contentType) ? "application/octet-stream" : contentType);
			hc.setRequestMethod("HEAD");

			code = hc.getResponseCode();
			if (code < 200 || code >= 400) return success;
			getHeaders(headers, hc);
			success = true;
		} catch (IOException e) {
			consumeErr(hc);
			if (_logger.isDebugEnabled()) _logger
					.debug("HTTP headers error, " + WebUtil.time(base) + "|code|" + code + "|" + url + "|" + e);
		} finally {
			if (hc != null && !_keepalive) hc.disconnect();
			if (_logger.isDebugEnabled()) _logger.debug("HTTP headers, " + WebUtil.time(base) + "|code|" + code + "|" + url);
		}
		return success;
	}

	/**
	 * Multiple values are joined with ';', e.g. two Set-Cookie values a and b become "a;b"; the
	 * status line's entry comes under a null key.
	 */
	private static void getHeaders(Map<String, String> headers, HttpURLConnection hc) {
		if (headers == null || hc == null || hc.getHeaderFields() == null) return;

        for (Map.Entry<String, List<String>> entry : hc.getHeaderFields().entrySet()) {
            List<String> value = entry.getValue();
            StringBuilder sb = new StringBuilder();
            for (String v : value) sb.append(v).append(";");
            if (sb.length() > 0) sb.setLength(sb.length() - 1);
            headers.put(entry.getKey(), sb.toString());
        }
    }

	/**
	 * Reads headers from the given connection first, and only when that has no Content-Length does
	 * it send a separate HEAD to url; hc may be null.
	 */
	public static long size(String url, String contentType, HttpURLConnection hc) {
		Map<String, String> headers = new HashMap<String, String>();
		getHeaders(headers, hc);
		if (!headers.containsKey("Content-Length")) headers(url, contentType, headers);
		return WebUtil.str2long(headers.get("Content-Length"));
	}

	/**
	 * Returns the Host header from its first dot onward, with any port removed, e.g. "a.b.tv:8080"
	 * gives ".b.tv"; if WebUtil.str2int reads the first label as a number it returns "", and a
	 * host without a dot, such as "localhost:8080", gives "localhost".
	 */
	public static String getDomainFromRequest(HttpServletRequest request) {
		String domain = request.getHeader("HOST");
		if (domain == null) domain = "";
		int pos = domain.indexOf(".");
		if (pos > 0) {
			boolean isip = WebUtil.str2int(domain.substring(0, pos)) != -1;
			domain = isip ? "" : domain.substring(pos);
		}
		pos = domain.indexOf(":");
		if (pos != -1) domain = domain.substring(0, pos);
		return domain;
	}

	/**
	 * Returns null on any IOException, and an empty list for an empty body.
	 */
	public static List<String> lines(String url, String encoding) {
		int code = -2;
		InputStream in = null;
		HttpURLConnection hc = null;
		List<String> lines = null;
		long base = System.currentTimeMillis();
		try {
			hc = open(url);
			hc.setConnectTimeout(30000);
			hc.setReadTimeout(8000);
			hc.setRequestProperty("Content-Type", "text/plain");
			code = hc.getResponseCode();
			in = hc.getInputStream();
			lines = IOUtils.readLines(in, WebUtil.empty(encoding) ? "UTF-8" : encoding);
		} catch (IOException e) {
		    consumeErr(hc);
			if (_logger.isDebugEnabled()) _logger
					.debug("HTTP lines error, " + WebUtil.time(base) + "|code|" + code + "|" + url + "|" + e);
		} finally {
			WebUtil.closeIn(in);
			if (hc != null && !_keepalive) hc.disconnect();
			if (_logger.isDebugEnabled()) _logger.debug("HTTP lines, " + WebUtil.time(base) + "|code|" + code + "|" + url);
		}
		return lines;
	}
	
	// 读完并关闭http错误流
	public static void consumeErr(HttpURLConnection hc) {
	    if (hc == null) return;
	    // getErrorStream returns null when there is no error body; consume and closeIn both accept
	    // null.
	    InputStream in = hc.getErrorStream();
	    consume(in);
	    WebUtil.closeIn(in);
	}
	
	/**
	 * Reads the stream to the end without closing it; read errors are ignored.
	 */
	public static void consume(InputStream in) {
	    if (in == null) return;
	    try {
            byte[] buffer = new byte[1024 * 4];
            while (-1 != in.read(buffer));
        } catch (IOException e) {}
	}
}
