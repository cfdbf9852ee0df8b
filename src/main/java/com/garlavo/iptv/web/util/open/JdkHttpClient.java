package com.garlavo.iptv.web.util.open;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP/1.1 GET over plain http on its own socket. The JDK keeps its keep-alive connections per host, so this
 * class does the exchange itself and keeps them per cache key: a connection goes back to its key
 * once its body is read to the end and neither side said "Connection: close", and the next
 * connect with that key and host takes it again. Another key opens its own.
 */
public class JdkHttpClient {

	/** One idle connection per cache key and host. */
	private static final Map<String, Socket> _idle = new ConcurrentHashMap<String, Socket>();

	private final URL url;
	private final String key;
	private final int connectTimeout;
	private final boolean useCache;
	private int readTimeout;
	private Socket socket;
	private boolean reused;
	private InputStream in;
	private int code = -1;
	private Body body;
	private Map<String, List<String>> reqHeaders = new LinkedHashMap<String, List<String>>();
	private final Map<String, List<String>> respHeaders = new LinkedHashMap<String, List<String>>();

	private JdkHttpClient(URL url, String cacheKey, int connectTimeout, boolean useCache) {
		this.url = url;
		this.key = cacheKey + "|" + url.getProtocol() + "://" + url.getHost() + ":" + port();
		this.connectTimeout = connectTimeout;
		this.useCache = useCache;
	}

	/**
	 * @param useCache take the idle connection kept under cacheKey, and keep this one there after
	 */
	public static JdkHttpClient connect(URL url, String cacheKey, int connectTimeout, boolean useCache) throws IOException {
		JdkHttpClient hc = new JdkHttpClient(url, cacheKey, connectTimeout, useCache);
		hc.socket = useCache ? _idle.remove(hc.key) : null;
		hc.reused = hc.socket != null;
		if (hc.socket == null) hc.socket = hc.open();
		return hc;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setRequestProperty(String key, String value) {
		reqHeaders.put(key, Collections.singletonList(value));
	}

	public int getResponseCode() throws IOException {
		if (code != -1) return code;
		Map<String, List<String>> sent = new LinkedHashMap<String, List<String>>();
		sent.put("Host", Collections.singletonList(url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort())));
		sent.putAll(reqHeaders);
		reqHeaders = sent;
		for (;;) {
			try {
				exchange();
				return code;
			} catch (IOException e) {
				// A failed exchange closes its socket. An idle connection the server has closed
				// since: once more on a new one.
				close(socket);
				if (!reused) throw e;
				socket = open();
				reused = false;
			}
		}
	}

	/** The body, whatever the status. */
	public InputStream getInputStream() throws IOException {
		getResponseCode();
		return body;
	}

	/** The request headers sent, Host included. */
	public Map<String, List<String>> getReqHeaderFields() {
		return reqHeaders;
	}

	/** The response headers, the status line under the null key as HttpURLConnection gives it. */
	public Map<String, List<String>> getHeaderFields() throws IOException {
		getResponseCode();
		return respHeaders;
	}

	public void disconnect() {
		_idle.remove(key, socket);
		close(socket);
	}

	private int port() {
		return url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
	}

	private Socket open() throws IOException {
		Socket s = new Socket();
		s.connect(new InetSocketAddress(url.getHost(), port()), connectTimeout);
		return s;
	}

	private void exchange() throws IOException {
		socket.setSoTimeout(readTimeout);
		StringBuilder sb = new StringBuilder("GET ").append(url.getFile().isEmpty() ? "/" : url.getFile()).append(" HTTP/1.1\r\n");
		for (Map.Entry<String, List<String>> entry : reqHeaders.entrySet()) {
			for (String value : entry.getValue()) sb.append(entry.getKey()).append(": ").append(value).append("\r\n");
		}
		OutputStream out = socket.getOutputStream();
		out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
		out.flush();

		in = new BufferedInputStream(socket.getInputStream());
		String status = readLine();
		String[] parts = status.split(" ");
		if (parts.length < 2 || !parts[0].startsWith("HTTP/")) throw new IOException("bad status line: " + status);
		code = Integer.parseInt(parts[1]);
		respHeaders.clear();
		respHeaders.put(null, Collections.singletonList(status));
		for (String line = readLine(); !line.isEmpty(); line = readLine()) {
			int pos = line.indexOf(':');
			if (pos < 1) continue;
			String name = line.substring(0, pos).trim();
			List<String> values = respHeaders.get(name);
			if (values == null) respHeaders.put(name, values = new ArrayList<String>());
			values.add(line.substring(pos + 1).trim());
		}

		boolean keep = !"close".equalsIgnoreCase(header(reqHeaders, "Connection"))
				&& !"close".equalsIgnoreCase(header(respHeaders, "Connection"))
				&& (parts[0].equals("HTTP/1.1") || "keep-alive".equalsIgnoreCase(header(respHeaders, "Connection")));
		String length = header(respHeaders, "Content-Length");
		if ("chunked".equalsIgnoreCase(header(respHeaders, "Transfer-Encoding"))) body = new Body(true, 0, keep);
		else if (code < 200 || code == 204 || code == 304) body = new Body(false, 0, keep);
		else if (length != null) body = new Body(false, Long.parseLong(length), keep);
		else body = new Body(false, -1, false);
	}

	private static String header(Map<String, List<String>> headers, String name) {
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			if (name.equalsIgnoreCase(entry.getKey()) && !entry.getValue().isEmpty()) return entry.getValue().get(0);
		}
		return null;
	}

	private String readLine() throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c == -1) throw new EOFException("connection closed");
			sb.append((char) c);
		}
		int len = sb.length();
		return (len > 0 && sb.charAt(len - 1) == '\r') ? sb.substring(0, len - 1) : sb.toString();
	}

	private static void close(Socket s) {
		try {
			if (s != null) s.close();
		} catch (IOException e) {
		}
	}

	/**
	 * The response body: Content-Length bytes, chunks, or all up to the close. Read to its end, the
	 * connection goes back to its key when it may be kept; closed before, the connection ends.
	 */
	private class Body extends InputStream {
		private final boolean chunked;
		private final boolean keep;
		private long left;
		private boolean started;
		private boolean done;

		Body(boolean chunked, long length, boolean keep) {
			this.chunked = chunked;
			this.left = length;
			this.keep = keep;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (done) return -1;
			if (chunked && left == 0) {
				if (started) readLine();
				started = true;
				left = Long.parseLong(readLine().split(";")[0].trim(), 16);
				if (left == 0) {
					while (!readLine().isEmpty()) ;
				}
			}
			if (left == 0) return finish();
			int n = in.read(b, off, left < 0 ? len : (int) Math.min(len, left));
			if (n == -1) {
				if (left < 0) return finish();
				throw new EOFException("body cut short");
			}
			if (left > 0) left -= n;
			return n;
		}

		private int finish() {
			done = true;
			if (keep && useCache) {
				Socket old = _idle.put(key, socket);
				if (old != null && old != socket) JdkHttpClient.close(old);
			} else {
				JdkHttpClient.close(socket);
			}
			return -1;
		}

		@Override
		public void close() {
			if (!done) {
				done = true;
				JdkHttpClient.close(socket);
			}
		}
	}
}
