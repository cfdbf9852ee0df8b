package com.garlavo.iptv.web.util;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;

/**
 * Static text, number, path and stream helpers shared by every part. None of them throws.
 */
public class WebUtil {

	public static boolean empty(String str) {
		return str == null || str.length() == 0;
	}

	public static String unull(String str) {
		return str == null ? "" : str;
	}

	/**
	 * Null for an empty text, so an empty value is left out of the XML that takes it.
	 */
	public static String str(String str) {
		return empty(str) ? null : str;
	}

	/**
	 * -1 when the text is not a number.
	 */
	public static int str2int(String str) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	public static long str2long(String str) {
		return str2long(str, -1);
	}

	public static long str2long(String str, long def) {
		try {
			return Long.parseLong(str.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static int obj2int(Object obj) {
		return (obj instanceof Number) ? ((Number) obj).intValue() : str2int(obj == null ? null : obj.toString());
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}

	/**
	 * The current time when base is below 1, else the milliseconds passed since base.
	 */
	public static long time(long base) {
		long now = System.currentTimeMillis();
		return base < 1 ? now : now - base;
	}

	public static String time2str(long start) {
		return time(start) + "ms";
	}

	public static void closeIn(InputStream in) {
		try {
			if (in != null) in.close();
		} catch (Exception e) {
		}
	}

	public static void closeOut(OutputStream out) {
		try {
			if (out != null) out.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces every ${name} in text; a null value counts as "".
	 */
	public static String substituteParam(String name, String value, String text) {
		return substituteName("${" + name + "}", value, text);
	}

	public static String substituteName(String name, String value, String text) {
		if (empty(name) || text == null) return unull(text);
		return text.replace(name, unull(value));
	}

	/**
	 * The text between the first start and the next end after it; the text itself when either is
	 * missing.
	 */
	public static String substr0(String start, String end, String text) {
		if (empty(start) || empty(end) || text == null) return text;
		int pos1 = text.indexOf(start);
		if (pos1 == -1) return text;
		pos1 += start.length();
		int pos2 = text.indexOf(end, pos1);
		return pos2 == -1 ? text : text.substring(pos1, pos2);
	}

	public static String join(String sep, String[] arr) {
		return arr == null ? "" : String.join(unull(sep), arr);
	}

	public static String line() {
		return System.lineSeparator();
	}

	public static byte[] str2bytes(String text, String encoding) {
		try {
			return unull(text).getBytes(empty(encoding) ? "UTF-8" : encoding);
		} catch (Exception e) {
			return unull(text).getBytes(StandardCharsets.UTF_8);
		}
	}

	/** Whether a path uses '/', that is holds no '\'. */
	public static boolean unix(String path) {
		return path == null || path.indexOf('\\') == -1;
	}

	public static String sep(boolean unix) {
		return unix ? "/" : "\\";
	}

	public static String path0(String path) {
		return path0(unix(path), path);
	}

	public static String path0(boolean unix, String path) {
		if (path == null) return null;
		return unix ? path.replace('\\', '/') : path.replace('/', '\\');
	}

	public static String pathadd(String path) {
		return pathadd(unix(path), path);
	}

	public static String pathadd(boolean unix, String path) {
		if (empty(path)) return "";
		return path.endsWith(sep(unix)) ? path : path + sep(unix);
	}

	/**
	 * The absolute path, a relative one resolved from the working folder and a UNC path as it is,
	 * without "." and ".." steps and doubled separators, so two spellings of one place are equal.
	 */
	public static String path(String path) {
		if (path == null) return null;
		String abs = isNasPath(path) ? path : new File(path).getAbsolutePath();
		String norm = FilenameUtils.normalize(abs, unix(abs));
		return norm == null ? abs : norm;
	}

	public static String pathf(File file) {
		return file == null ? "" : path0(true, file.getAbsolutePath());
	}

	/** A UNC path, "//host/..." or "\\host\...". */
	public static boolean isNasPath(String path) {
		return path != null && (path.startsWith("//") || path.startsWith("\\\\"));
	}

	/** Not an http or ftp address. */
	public static boolean isFilePath(String path) {
		String str = unull(path).toLowerCase();
		return !(str.startsWith("http") || str.startsWith("ftp"));
	}

	/**
	 * {name without its extension, extension without the dot or ""}.
	 */
	public static String[] ext(String name) {
		return new String[] { FilenameUtils.removeExtension(unull(name)), FilenameUtils.getExtension(unull(name)) };
	}

	/** The name with the characters a file name cannot hold turned into '_'. */
	public static String file(String name) {
		return unull(name).replaceAll("[\\\\/:*?\"<>|\\s]", "_");
	}

	/** n zero-padded to width digits, e.g. 3 with width 2 gives "03". */
	public static String i2s(int width, int n) {
		return String.format("%0" + Math.max(1, width) + "d", n);
	}

	public static String string(String key, Map<String, ?> map) {
		Object obj = (map == null || key == null) ? null : map.get(key);
		return obj == null ? "" : obj.toString();
	}

	/**
	 * Puts a failed returnCode and the message into the outputs map that the response sends; a
	 * given logger also logs it.
	 */
	public static void infomsg(String msg, Log logger, Map<String, Object> outputs) {
		if (logger != null) logger.info(msg);
		if (outputs == null) return;
		outputs.put("returnCode", "fail");
		outputs.put("message", unull(msg));
	}

	public static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(str2bytes(text, null))) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static String uuid2() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
