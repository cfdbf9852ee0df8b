/*
 * Server-side helpers shared by the portal servlets for reading request details, resolving
 * resources and locales, managing cookies, and writing response bodies. The locale methods depend
 * on a servlet-context attribute "locales", which maps locale strings to Object arrays holding a
 * Locale at index 0. The chosen locale is kept both in the session and in a "locale" cookie, and
 * lookups check them in that order. The response overloads all end up in the byte-array writer or
 * the file streamer. response2 and callback together choose between XML, plain JSON and JSONP
 * output.
 */
package com.garlavo.iptv.web.servlets;

import com.garlavo.iptv.web.util.FileUtil;
import com.garlavo.iptv.web.util.WebUtil;
import com.garlavo.iptv.web.util.XmlOutput4j;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;

public class PortalUtil {
	
	/**
	 * Collects values in a single map stored in the request attribute "returnData". The map is
	 * created on the first call, and a later call with the same name overwrites the earlier value.
	 */
	public static void postDataAttribute(String attr_name, Object attr_value, HttpServletRequest request){
		Map < String, Object> data = ( Map )request.getAttribute( "returnData" );
		if(data == null)
			data = new HashMap< String, Object>();
		data.put(attr_name, attr_value);
		request.setAttribute("returnData", data);
	}
	public static String getRealPath(String local_path, HttpServletRequest request) {
		return getRealPath0(local_path, request.getSession().getServletContext());
	}
	
	public static String getRealPath0(String local_path, ServletContext sc) {
		return sc.getRealPath(local_path);
	}

	/**
	 * Looks the resource up through the context class loader and returns the file part of its URL,
	 * or "" when it is not found.
	 */
	public static String getRealPath4Resource(String resource, ServletContext sc) {
		URL url = Thread.currentThread().getContextClassLoader().getResource(resource);
		return (url != null ? url.getFile() : "");
	}
	
	public static String getServerBase( HttpServletRequest request ){
		String url = request.getRequestURL().toString();
		int pos1 = url.indexOf("://");
		if( pos1 == -1 )
			return "";
		pos1 = url.indexOf("/", pos1+3);
		if( pos1 == -1 )
			return "";
		pos1 = url.indexOf("/", pos1+1);
		if( pos1 == -1 )
			return "";
		return url.substring( 0, pos1 );
	}
	/**
	 * Returns the part after the last slash, so "/api/list" gives "list".
	 */
	public static String getServletName(HttpServletRequest request) {
		String path = request.getServletPath();
		path = path.substring(path.lastIndexOf("/") + 1);
		return path;
	}

	public static ResourceBundle getBundle(String bundle_name, Locale locale) {
		return (null == locale) ? ResourceBundle.getBundle(bundle_name) : ResourceBundle.getBundle(bundle_name, locale);
	}

	/**
	 * Returns "" when the bundle is null, the name is empty, or the lookup throws, for example on
	 * a missing key. Callers therefore never receive null.
	 */
	public static String getBundleProperty(String prop_name, ResourceBundle bundle) {
		String prop_value = null;
		try {
			if( bundle != null && !WebUtil.empty(prop_name) )
				prop_value = bundle.getString(prop_name);
		} catch (Exception e) {
		}
		return (prop_value == null ? "" : prop_value);
	}
	
	public static String cookie(boolean full_match, String cookie_name, HttpServletRequest request){
		Cookie cookie = cookie0( full_match, cookie_name, request );
		return ( cookie == null ? null : cookie.getValue() );
	}

	/**
	 * Returns the first matching cookie in request order. A full match compares names ignoring
	 * case, while a prefix match with startsWith is case-sensitive.
	 */
	public static Cookie cookie0( boolean full_match, String cookie_name, HttpServletRequest request ) {
		if( WebUtil.empty(cookie_name) || request == null )
			return null;
		Cookie[] cookies = request.getCookies();
		int sz = cookies == null ? 0 : cookies.length;
		for( int i=0; i<sz; ++i ){
			if( (full_match && cookie_name.equalsIgnoreCase( cookies[i].getName() )) ||
				(!full_match && cookies[i].getName().startsWith( cookie_name )) )
				return cookies[i];
		}
		return null;
	}
	
	/**
	 * An empty path falls back to "/" so the cookie covers the whole site. The domain is set only
	 * when one is given.
	 */
	public static void cookie(String cookie_name, String cookie_value, int expireSeconds, String path, String domain, HttpServletResponse response) {
		if (WebUtil.empty(cookie_name) || cookie_value == null || response == null)
			return;
		Cookie cookie = new Cookie(cookie_name, cookie_value);
		cookie.setMaxAge(expireSeconds);
		cookie.setPath(WebUtil.empty(path) ? "/" : path);
		if( !WebUtil.empty(domain) )
			cookie.setDomain( domain );
		response.addCookie(cookie);
	}

	/**
	 * "en_US" gives Locale("en","US") and "en" gives null. Parts after the second one, as in
	 * "en_US_x", are ignored.
	 */
	public static Locale parseLocale( String str_locale ) {
		if( WebUtil.empty(str_locale) )
			return null;
		String[] arr = str_locale.split("_");
		if( arr.length < 2 )
			return null;
		return new Locale( arr[0], arr[1] );
	}

	public static String formatLocale(Locale locale) {
		return locale.getLanguage() + "_" + locale.getCountry();
	}
	
	public static String getCurrentLocaleStr(HttpServletRequest request) {
		String localeStr = "en_US";
		Locale locale = getCurrentLocale(request);
		if( locale != null )
			localeStr = formatLocale(locale);
		return localeStr;
	}
	
	/**
	 * Falls back to the first entry of the supported-locales map when neither the session nor the
	 * cookie gives a locale, so the result depends on that map's iteration order. An empty map
	 * makes next() throw NoSuchElementException. Without a "locales" attribute, the single locale
	 * stored in the context is used.
	 */
	public static Locale getCurrentLocale(HttpServletRequest request) {
		HttpSession session = request.getSession();
		ServletContext ctx = session.getServletContext();
		Map< String, Object> supportedLocales = ( Map< String, Object> )ctx.getAttribute( "locales" );
		if( supportedLocales != null ){
			Locale locale = getCurrentLocale( supportedLocales, request );
			if(null != locale)
				return locale;
			return ( Locale )( ( Object[] )supportedLocales.values().iterator().next() )[0];
		}
		return ( Locale )ctx.getAttribute( "single_locale" );
	}

	/**
	 * Looks in the session first and then in the "locale" cookie. The cookie is accepted only if
	 * its value is a key of the supported map. Returns null when neither source applies.
	 */
	@SuppressWarnings("unchecked")
	public static Locale getCurrentLocale(Map< String, Object> supported_locales,
			HttpServletRequest request) {
		Locale locale = null;
		if( supported_locales == null )
			return locale;
		locale = ( Locale )request.getSession().getAttribute( "locale" );
		if( locale != null )
			return locale;
		String cookie = cookie( true, "locale", request );
		if( cookie != null && supported_locales.containsKey(cookie) )
			return ( Locale )( ( Object[] )supported_locales.get(cookie) )[0];
		return locale;
	}
	
	/**
	 * Always stores the chosen locale in the session and in a cookie kept for 604800 seconds (7
	 * days). Returns true when the choice differs from the previous one, including when there was
	 * no previous one, because equals(null) is false.
	 */
	public static boolean setCurrentLocale(HttpServletRequest request, HttpServletResponse response, String new_locale, String prefered_locale) {
		boolean changed = false;
		HttpSession session = request.getSession();
		@SuppressWarnings("unchecked")
		Map< String, Object> supportedLocales = ( Map< String, Object>) session.getServletContext().getAttribute( "locales" );
		if (supportedLocales != null) {
			Locale oldlocale = getCurrentLocale( supportedLocales, request );
			Locale locale = null;
			//first select new locale to compare
			if( new_locale != null && supportedLocales.containsKey( new_locale ) )
				locale = ( Locale )( ( Object[] )supportedLocales.get( new_locale ))[0];
			// then keep the current locale
			if( locale == null ){
				locale = oldlocale;
			}
			// then the preferred locale, finally the first item in supported locales.
			if( locale == null && prefered_locale != null &&
					supportedLocales.containsKey( prefered_locale ) )
				locale = ( Locale )( ( Object[] )supportedLocales.get( prefered_locale ))[0];
			if( locale == null )
				locale = ( Locale )( ( Object[] )supportedLocales.values().iterator().next() )[0];
			session.setAttribute( "locale", locale );
			cookie( "locale", formatLocale(locale), 60*60*24*7, null, null, response );
			if(!locale.equals( oldlocale ))
				changed = true;
		}
		return changed;
	}
	
	public static String getRemoteAddr(HttpServletRequest request) {
		return getRemoteAddr(null, request);
	}
	
	/**
	 * Prefers the X-Real-IP header set by a proxy and falls back to the socket address. Loopback
	 * values are replaced by local_address when it is given.
	 */
	public static String getRemoteAddr(String local_address, HttpServletRequest request) {
		String address = request.getHeader("X-Real-IP");
		if (WebUtil.empty(address)) {
			address = WebUtil.unull(request.getRemoteAddr());
		}
		if ("127.0.0.1".equals(address) || "localhost".equals(address)) {
			address = WebUtil.empty(local_address) ? "127.0.0.1" : local_address;
		}
		return address;
	}
	
	/**
	 * Each line, including the last, is followed by WebUtil.line(), so line endings are
	 * normalised.
	 */
	public static String response(HttpServletRequest request) {
		InputStream in = null;
		StringBuilder sb = new StringBuilder();
		try {
			in = request.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String tmp = br.readLine();
			String br_str = WebUtil.line();
			while (tmp != null) {
				sb.append(tmp).append(br_str);
				tmp = br.readLine();
			}
		} catch (Exception e) {
			// A body cut short is no body.
			return null;
		} finally {
			WebUtil.closeIn(in);
		}
		return sb.toString();
	}

	public static void response(String html, HttpServletResponse response) {
		response("", "text/html", html, response);
	}

	public static void response(String content_type, String html, HttpServletResponse response) {
		response("", content_type, html, response);
	}

	public static void response(String attachment, String content_type, String html, HttpServletResponse response) {
		response(attachment, content_type, WebUtil.str2bytes(html, null), response);
	}

	/**
	 * Sets status 200 and UTF-8 encoding. The content type defaults to "text/xml" when none is
	 * given. The content length comes from the byte count, so the whole body must already be in
	 * memory.
	 */
	public static void response(String attachment, String content_type, byte[] bytes, HttpServletResponse response) {
		OutputStream out = null;
		try {
			response.setStatus(HttpURLConnection.HTTP_OK);
			response.setCharacterEncoding("UTF-8");
			response.setContentType(WebUtil.empty(content_type) ? "text/xml" : content_type);
			if( !WebUtil.empty(attachment) )
				response.setHeader( "Content-Disposition", "attachment;filename=\"" + attachment + "\"" );
			out = response.getOutputStream();
			response.setContentLength( bytes.length );
			out.write(bytes);
			out.flush();
		} catch (Exception e) {
		} finally {
			WebUtil.closeOut(out);
		}
	}
	/**
	 * Streams the file with copyLarge instead of loading it into memory. When FileUtil.exist
	 * returns null, a 404 is sent instead, even though the status and headers set above were
	 * already applied.
	 */
	public static void response0(String attachment, String content_type, String file, HttpServletResponse response) {
		FileInputStream fileIn = null;
		OutputStream out = null;
		try {
			response.setStatus(HttpURLConnection.HTTP_OK);
			response.setCharacterEncoding("UTF-8");
			response.setContentType(WebUtil.empty(content_type) ? "text/xml" : content_type);
			if( !WebUtil.empty(attachment) )
				response.setHeader( "Content-Disposition", "attachment;filename=\"" + attachment + "\"" );
			out = response.getOutputStream(); 
			if (FileUtil.exist(1, file) != null) {
				fileIn = new FileInputStream( file ); 
				IOUtils.copyLarge(fileIn, out);
			}else{
				response.sendError(HttpURLConnection.HTTP_NOT_FOUND);
			}
		} catch (Exception e) {
		} finally {
			WebUtil.closeIn(fileIn);
			WebUtil.closeOut(out);
		}
	}
	
	/**
	 * A non-null callback selects JSON output: an empty callback sends the content as is, and
	 * otherwise it is wrapped as "cb(content);". A null callback produces XML of the form
	 * <result><code>true|false</code>body</result>. An empty body counts as failure in both forms.
	 */
	public static void response2(String body, String callback, HttpServletResponse response) {
		boolean fail = WebUtil.empty(body);
		if( callback != null ){
			String content = fail ? "{\"code\":\"false\"}" : body;
			response("", "application/json", callback.length()==0 ? content : ( callback+"("+ content +");" ), response);
			return;
		}
		XmlOutput4j xop = new XmlOutput4j().appendHeader();
		xop.openTag("result", null, null);
		xop.appendTag(false, "code", (fail ? "false" : "true"), null, null);
		if( !fail )
			xop.appendString(body);
		xop.closeTag();
		// Passing null as the content type makes the writer fall back to text/xml.
		response("", null, xop.output(), response);
	}

	/**
	 * Returns null unless format=json, which makes response2 produce XML. A callback containing
	 * characters other than word characters, '$' or '.' is replaced by "", so "cb.x" is kept but
	 * "a(b)" gives plain JSON.
	 */
	public static String callback(HttpServletRequest request) {
		boolean json = "json".equals( request.getParameter( "format" ) );
		String callback = WebUtil.unull( request.getParameter( "callback" ) );
		return json ? ( callback.matches( "[\\w$.]*" ) ? callback : "" ) : null;
	}
	
	public static XmlOutput4j handler(Map< String, Object> map) {
		return (map == null) ? new XmlOutput4j( 1 ) :
			new XmlOutput4j( 1, map );
	}
}
