/*
 * Adds every .jar found under a directory tree to the system class loader at runtime through a
 * method opened by reflection. It also offers helpers for reading command-line options and the
 * working directory. The loader field must be initialised before the method field, because
 * initAddMethod reads it.
 */
package com.garlavo.iptv.web.util;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class ClassPathLoader {

	private static ClassLoader classloader = ClassLoader.getSystemClassLoader();
	/**
	 * Stays null if the lookup fails. In that case each invoke in loopFiles then throws inside its
	 * try block, and no jar is added.
	 */
	private static Method addURL = initAddMethod();

	/**
	 * URLClassLoader.addURL up to JDK 8; from JDK 9 the application class loader's
	 * appendToClassPathForInstrumentation, which needs --add-opens java.base/jdk.internal.loader=ALL-UNNAMED.
	 */
	private static Method initAddMethod() {
		Method method = null;
		try {
			Method add = (classloader instanceof URLClassLoader) ? URLClassLoader.class.getDeclaredMethod( "addURL", URL.class )
				: classloader.getClass().getDeclaredMethod( "appendToClassPathForInstrumentation", String.class );
			add.setAccessible(true);
			method = add;
		} catch (Exception e) {
		}
		return method;
	}

	public static void loadClasspath(String classpath) {
		if( classpath == null || "".equals(classpath) )
			return;
		File dir = new File(classpath);
		if (!dir.exists() || !dir.isDirectory())
			return;
		loopFiles(dir);
	}

	/**
	 * Recurses into subdirectories. The argument is a URL for a URLClassLoader and an absolute
	 * path string otherwise, matching the two method signatures chosen in initAddMethod.
	 */
	private static void loopFiles(File file) {
		if (file.isDirectory()) {
			File[] tmps = file.listFiles();
			if ((tmps != null) && (tmps.length > 0))
				for (File tmp : tmps)
					loopFiles(tmp);
		} else if (file.getAbsolutePath().endsWith(".jar")) {
			try {
				addURL.invoke(classloader, (classloader instanceof URLClassLoader) ? file.toURI().toURL() : file.getAbsolutePath());
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Accepts both "-name value" and "-name=value". For example, {"-port","80"} and {"-port=80"}
	 * both give "80". A flag given last with no value, or a flag that is absent, gives "".
	 */
	public static String getArgValue(String arg_name, String[] args) {
		if ((arg_name == null) || "".equals(arg_name) || (args == null) || (args.length == 0))
			return "";
		arg_name = "-" + arg_name;
		String arg_name2 = arg_name + "=";
		for (int i = 0; i < args.length; i++) {
			if (arg_name.equals(args[i]))
				return (i < (args.length - 1)) ? args[(i + 1)] : "";
			if (args[i].startsWith(arg_name2))
				return args[i].substring(arg_name2.length());
		}
		return "";
	}

	/**
	 * Adds a trailing separator so callers can append file names directly.
	 */
	public static String getRoot() {
		String user_dir = System.getProperty("user.dir");
		return (user_dir == null) ? "" : user_dir + (user_dir.endsWith(File.separator) ? "" : File.separator);
	}
	
	@SuppressWarnings("unused")
	private static String substituteName(String name, String value, String dist) {
		if( name == null || dist == null )
			return "";
		if( value == null )
			value = "";
		int len1=name.length(), len2=value.length();
		int pos = 0-len2;
		while( (pos=dist.indexOf(name, pos+len2)) != -1 )
			dist = dist.substring(0, pos) + value + dist.substring(pos+len1);
		return dist;
	}
}
