/*
 * Only url() runs from main: it parses a fixed stream URL and prints it rebuilt two ways.
 * httpclient4 fetches one HTTPS resource through HttpClient4 and through HttpUtil.postXml and
 * prints both results. jdkclient starts three threads that each call the private jdkclient helper
 * 300 times, sleeping 500 ms before each call. The helper sends the request through JdkHttpClient
 * with a per-thread cache key and prints headers and body on a 2xx reply.
 */
package com.garlavo.iptv.web.test;

import com.garlavo.iptv.web.util.HttpUtil;
import com.garlavo.iptv.web.util.WebUtil;
import com.garlavo.iptv.web.util.http.HttpClient4;
import com.garlavo.iptv.web.util.open.JdkHttpClient;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class HttpTest {

	/**
	 * httpclient4 and jdkclient are not called from here.
	 */
	public static void main(String[] args) {
		url();
	}
	
	protected static void httpclient4(){
    	String url = "https://cdn.vendor.example:8443/storage/video/extended/demo/edl/events/2015/11/18/2870_discrete.xml?ct=abc";
		HttpClient4 client4 = HttpClient4.createInstance();
		String xml = client4.http(url, null);
		// Sends an empty body to the same URL, so the two printed lines show the two clients'
		// results side by side.
		String xml2 = HttpUtil.postXml(url, "");
		System.out.println(System.currentTimeMillis() + ", client4.http: " + xml);
		System.out.println(System.currentTimeMillis() + ", HttpUtil.postXml: " + xml2);
		System.out.println(System.currentTimeMillis() + ", https done");
	}
	
	protected static void jdkclient() {
		for (int i = 0; i < 3; i++) {
			// The loop variable is copied because the anonymous thread can only capture
			// effectively final locals; threads 0, 1 and 2 get cache keys "abc0", "abc1" and
			// "abc2".
			final int j = i;
			new Thread() {
				public void run() {
					for (int a = 0; a < 300; a++) {
						WebUtil.sleep(500);
						System.out.println(j + ", " + a + " begin");
						jdkclient(false, "abc" + j, null, 
								"http://172.16.0.131:8680/stitch-1.2/live/tv.m3u8?cpId=DEMO&ppid=PPID_PLACEHOLDER");
						System.out.println(j + ", " + a + " end");
					}
				}
			}.start();
		}
	}

	private static void jdkclient(boolean disconnect, String cacheKey, String cookie, String url) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "text/plain");
		// When disconnect is false, the Keep-Alive header is sent and the finally block leaves the
		// connection undisconnected.
		headers.put("Connection", disconnect ? "close" : "Keep-Alive");
		if (!WebUtil.empty(cookie)) {
			// The cookie value is wrapped in double quotes as the value of x-ad.
			headers.put("Cookie", "x-ad=\"" + cookie + "\"");
		}
		
		InputStream in = null;
		JdkHttpClient hc = null;
		try {
			System.out.println(System.currentTimeMillis() + ", fetch20 " + url);
			URL address = new URL(url);
			hc = JdkHttpClient.connect(address, cacheKey, 30000, true);
			hc.setReadTimeout(8000);
			for (Iterator<String> iteratorHeader = headers.keySet().iterator(); iteratorHeader.hasNext();) {
				String key = iteratorHeader.next();
				hc.setRequestProperty(key, headers.get(key));
			}
			// The status is read before the stream, and the stream is closed in finally even when
			// the code is not 2xx.
			int code = hc.getResponseCode();
			in = hc.getInputStream();
			if (code >= 200 && code < 300) {
				// Only the first value of each multi-valued header is printed.
				for (Map.Entry<String, List<String>> entry : hc.getReqHeaderFields().entrySet()) {
					System.out.println(System.currentTimeMillis() + ", req header, " + entry.getKey() + "=" + entry.getValue().get(0));
				}
				for (Map.Entry<String, List<String>> entry : hc.getHeaderFields().entrySet()) {
					System.out.println(System.currentTimeMillis() + ", resp header, " + entry.getKey() + "=" + entry.getValue().get(0));
				}
				System.out.println(System.currentTimeMillis() + ", resp body: " + IOUtils.toString(in, "UTF-8"));
			} else {
				System.out.println(System.currentTimeMillis() + ", Error: " + code + ", fetchSbr1 " + url);
			}
		} catch (Exception e) {
			System.out.println(System.currentTimeMillis() + ", Error: fetchSbr1 "+ e +", " + url);
		} finally{
			WebUtil.closeIn(in);
			try {
				// Errors from disconnect are swallowed so they cannot replace an earlier result or
				// exception.
				if (hc != null && disconnect) {
					hc.disconnect();
				}
			} catch (Exception e) {
			}
		}
	}
	
	protected static void url() {
		try {
			String spec = "http://172.16.0.131:8680/stitch-1.2/live/tv.m3u8?cpId=DEMO&ppid=PPID_PLACEHOLDER";
			URL url = new URL(spec);
			System.out.println(spec);
			// getFile keeps the query string ("...tv.m3u8?cpId=..."), while getPath on the next
			// line drops it and stops at "tv.m3u8".
			System.out.println(url.getProtocol() + "://" + url.getAuthority() + url.getFile());
			System.out.println(url.getProtocol() + "://" + url.getAuthority() + url.getPath());
			System.out.println("url done");
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
	}
}
