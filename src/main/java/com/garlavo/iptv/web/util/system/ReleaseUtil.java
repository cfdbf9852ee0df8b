/*
 * Command-line tool that either assembles a release directory from numbered build or patch
 * directories, or deletes everything produced at or after a given build. main parses the options
 * and calls either clean or release. clean first calls parse, which rolls back the version file
 * and derives the matching patch and source zip names, and then deletes the matching entries.
 * release picks directories through the two scan overloads, unpacking archives where needed, and
 * copies them into one output tree. All version ordering goes through compare, which
 * VersionComparator also uses for sorting.
 */
package com.garlavo.iptv.web.util.system;

import com.garlavo.iptv.web.util.FileUtil;
import com.garlavo.iptv.web.util.WebUtil;
import com.garlavo.iptv.web.util.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.xml.DOMConfigurator;

public class ReleaseUtil {
	
	private static Log _logger = LogFactory.getLog("web.ReleaseUtil");
	
	/**
	 * Default project root, used by main when -project is absent or empty.
	 */
	private static String _project = "D:"+File.separator+"eclipse33"+File.separator+"workspace"+File.separator+"JDK6";

	public static void main(String[] args) {
		DOMConfigurator.configure("lib/log4j.xml");
		
		Options opts = new Options();
		Option opt = new Option("target", "target", true, "the target patch/build name");
		opt.setRequired(true);
		opts.addOption(opt);
		opt = new Option("release", "release", true, "the patch/build directory name");
		opt.setRequired(true);
		opts.addOption(opt);
		opts.addOption("dest", "dest", true, "the dest directory name");
		opts.addOption("project", "project", true, "the project directory name");
		opts.addOption("base", "base", true, "the base patch name");
		opts.addOption("clean", "clean", false, "is clean or create release");
		opts.addOption("patch", "patch", false, "is create patch or build");
		opts.addOption("h", "help", false, "print help for the command.");
		
		String format = "ReleaseUtil -target -release [-dest] [-project] [-base] [-clean] [-patch] [-h/--help] ";
		HelpFormatter formatter = new HelpFormatter();

		CommandLineParser parser = new PosixParser();
		CommandLine cl = null;

		try {
			cl = parser.parse(opts, args);
		} catch (ParseException e) {
			formatter.printHelp(format, opts);
			_logger.info("posix parser error, "+e);
		}

		// A parse failure has already printed the help text, so nothing runs.
		if (cl == null) return;

		if (!cl.hasOption("h") && !cl.hasOption("help")) {
			_logger.info("main args, "+WebUtil.join(" ", args));
			String target = cl.getOptionValue("target");
			String release = cl.getOptionValue("release");
			String dest = cl.hasOption("dest") ? cl.getOptionValue("dest") : "";
			
			String project = cl.hasOption("project") ? cl.getOptionValue("project") : "";
			// Every later use appends sub paths straight onto project, so it is passed through
			// WebUtil.pathadd here.
			project = WebUtil.pathadd(WebUtil.empty(project) ? _project : project);
			String base = cl.hasOption("base") ? cl.getOptionValue("base") : "";

			// -clean takes precedence over -patch; base and dest are used only when creating a
			// release.
			if (cl.hasOption("clean")) clean(target, release, project);
			else release(cl.hasOption("patch"), base, target, release, dest);
		}		
		else formatter.printHelp(format, opts);
	}
	
	private static void clean(String target, String release, String project) {
		if (WebUtil.empty(target) || WebUtil.empty(release)) return ;
		String[] arr = parse(target, project);
		// parse returns null if the target is malformed or the version file is missing or cannot
		// be written; in that case nothing is deleted.
		if (arr == null || arr.length != 3) return ;
		String key = arr[0];
		String releasePath = WebUtil.pathadd(release);
		// Adding one trailing underscore keeps key "vos" from matching directories of another key
		// such as "vosx".
		String keyPrefix = key+(key.endsWith("_") ? "" : "_");
		String releaseZipDir = project+"vos"+File.separator+"WebContent"
				+File.separator+"WEB-INF"+File.separator+"release"+File.separator;
		
		File file_base = new File(releasePath+target);
		// Build directories at or after target in compare order are deleted, together with the
		// same-named zip under the project's WEB-INF/release.
		File[] files = scan(key, releasePath+"Build");
		String name = null;
		for (File file : files) {
			name = file.getName();
			if (!(name.startsWith(keyPrefix) && compare(file,file_base)>=0)) continue;

			String path = file.getAbsolutePath();
			FileUtil.delete(path);
			_logger.info("delete build, "+path);
			
			path = releaseZipDir+name+".zip";
			FileUtil.delete(path);
			_logger.info("delete release, "+path);
		}
		
		// Patches are cut off at the patch name that parse derived from the target.
		file_base = new File(releasePath+arr[1]);
		files = scan(key, releasePath+"Patch");
		for (File file : files) {
			name = file.getName();
			if (name.startsWith(keyPrefix) && compare(file,file_base)>=0) {
				String path = file.getAbsolutePath();
				FileUtil.delete(path);
				_logger.info("delete patch, "+path);
			}
		}
		
		File dir = FileUtil.exist(0, release);
		// arr[2] is empty for MediaAgent and ShellTool, so their source zips are never removed.
		if (dir != null && !WebUtil.empty(arr[2])) {
			file_base = new File(releasePath+arr[2]);
			
			files = dir.listFiles();
			if (files != null && files.length > 0) {
				Arrays.sort(files, new VersionComparator());
				
				for (File file : files) {
					name = file.getName();
					// Only this key's source zips, named like arr[2] up to its "_src_".
					if (!file.isDirectory()&&name.endsWith(".zip")&&name.startsWith(arr[2].substring(0, arr[2].indexOf("_src_")+5))) {
						if (compare(file,file_base)>=0) {
							String path = file.getAbsolutePath();
							FileUtil.delete(path);
							_logger.info("delete code, "+path);
						}
					}
				}
			}
		}
		
		WebUtil.sleep(1000L);
		_logger.info("cleaned release, build|"+target+"|patch|"+arr[1]+"|code|"+arr[2]);
	}

	/**
	 * Rolls the version file back to before the target build.
	 * @return key, patch name, source zip name
	 */
	private static String[] parse(String target, String project) {
		// Example: target "vos_2.1.1005_20120315_1" gives key "vos", date "12.03.15", source zip
		// "vos_src_12.03.15.1.zip" and the version file vos/version/ant.version.vos.txt under
		// project.
		if (WebUtil.empty(target)) return null;
		
		String[] arr = target.split("_");
		// The target needs at least four underscore-separated parts, and the third must have eight
		// characters; otherwise null is returned.
		if (arr==null||arr.length<4 || arr[2].length()!=8) return null;

		String key = arr[0];
		String code = "";
		String date = arr[2].substring(2,4)+"."+arr[2].substring(4,6)+"."+arr[2].substring(6,8);
		if ("AssetTool".equals(key)) {
			project += "adaptive-tool"+File.separator+"version"+File.separator+"ant.version.asset-tool.txt";
			code = "adaptive-tool_src_"+date+"."+arr[3]+".zip";
		} else if ("MediaAgent".equals(key)) {
			project += "adaptive-tool"+File.separator+"version"+File.separator+"ant.version.media-agent.txt";
		} else if ("ShellTool".equals(key)) {
			project += "adaptive-tool"+File.separator+"version"+File.separator+"ant.version.shell-tool.txt";
		} else {
			project += key+File.separator+"version"+File.separator+"ant.version."+key+".txt";
			code = key+"_src_"+date+"."+arr[3]+".zip";
		}
		
		File file = FileUtil.exist(1, project);
		if (file == null) return null;

		// The second part splits at its last dot: "2.1.1005" gives prefix "2.1." and build 1005;
		// any build below 1001 is raised to 1001.
		int pos = arr[1].lastIndexOf(".");
		String str = pos==-1 ? "" : arr[1].substring(0,pos+1);
		int build_cur = Math.max(1001, WebUtil.str2int(pos==-1?arr[1]:arr[1].substring(pos+1)));

		int build_number = 1000;
		int patch_number = 0;
		
		InputStream in = null;
		Properties prop = new Properties();
		
		try {
			in = new FileInputStream(file);
			prop.load(in);
			// If a key is missing or the read fails, the defaults 1000 and 0 stay in place.
			if (prop.containsKey("buildnumber")) build_number = WebUtil.obj2int(prop.get("buildnumber"));
			if (prop.containsKey("patchnumber")) patch_number = WebUtil.obj2int(prop.get("patchnumber"));
		} catch (Exception e) {
		} finally {
			WebUtil.closeIn(in);
		}
		
		// The patch number is shifted by the same distance as the build. With buildnumber 1010 and
		// patchnumber 20, build 1005 maps to SP15, giving patch "vos_2.1.SP15_20120315_1". The
		// result is at least 1.
		int patch_cur = Math.max(1, patch_number-build_number+build_cur);
		String patch = key+"_"+str+"SP"+patch_cur+"_"+arr[2]+"_"+arr[3];
		_logger.info("cleaning release, build|"+target+"|patch|"+patch+"|code|"+code);
		// The file is rewritten one below the target, e.g. 1004 and 14, so the counters point just
		// before the target.
		build_cur = build_cur-1;
		patch_cur = patch_cur-1;

		prop.put("buildnumber", String.valueOf(build_cur));
		prop.put("patchnumber", String.valueOf(patch_cur));

		OutputStream out = null;

		try {
			out = new FileOutputStream(file);
			prop.store(out, null);
			_logger.info("update version file, build|"+build_cur+"|patch|"+patch_cur+"|ant|"+project);
		} catch (Exception e) {
			// Without the rolled-back version file nothing is cleaned.
			_logger.error("update version file error, ant|"+project+"|"+e);
			return null;
		} finally {
			WebUtil.closeOut(out);
		}

		return new String[]{key, patch, code};
	}
	
	/**
	 * The output directory is named after the last selected directory and placed under dest. It is
	 * deleted and recreated, and then each selected directory's key subfolder is copied into it in
	 * version order.
	 */
	private static void release(boolean patch, String base, String target, String release, String dest) {
		if (WebUtil.empty(target)) return ;
		
		String[] arr = target.split("_");
		if (arr==null||arr.length<4 || arr[2].length()!=8) return ;
		
		String key = arr[0];
		
		File[] files = scan(key, WebUtil.pathadd(release)+(patch?"Patch":"Build"));
		// An empty or null selection, for example a missing base in patch mode, stops here.
		String[] paths = scan(patch, key, base, target, files);
		if (paths == null || paths.length == 0) return ;

		// Only the file name of the last path is kept, and it is then placed under dest.
		target = paths[paths.length-1];
		int pos = target.lastIndexOf(File.separator);
		if (pos != -1) target = target.substring(pos+1);
		target = WebUtil.pathadd(dest) + target;
		_logger.info("creating release, "+target);

		FileUtil.delete(target);
		_logger.info("delete directory, "+target);
		WebUtil.sleep(5000L);
		
		FileUtil.createDirectory(target);
		String keyDir = WebUtil.pathadd(target)+key;
		
		for (String path : paths) {
			path = WebUtil.pathadd(path)+key;
			FileUtil.copyDirectory(path, keyDir);
			WebUtil.sleep(1000L);
			_logger.info("add release, "+path);
		}
		
		// vos keeps its config under WEB-INF/config, while other keys use config. A build copies
		// that config to the top-level config, and a patch gets an empty config layout instead. In
		// both cases the config is then removed from the copied key tree.
		if ("vos".equals(key)) {
			FileUtil.createDirectory(keyDir+File.separator+"WEB-INF"+File.separator+"release");
			FileUtil.createDirectory(target+File.separator+"script");

			if (patch) {
				FileUtil.createDirectory(target+File.separator+"config"+File.separator+"common");
				FileUtil.createDirectory(target+File.separator+"config"+File.separator+"upload");
				FileUtil.writeFile("no changed", target+File.separator+"config_changes.txt");
				FileUtil.createFile(target+File.separator+"feature.txt");
			} else {
				FileUtil.copyDirectory(keyDir+File.separator+"WEB-INF"+File.separator+"config",target+File.separator+"config");
				WebUtil.sleep(1000L);
			}
			
			FileUtil.createFile(target+File.separator+"install.txt");
			FileUtil.delete(keyDir+File.separator+"WEB-INF"+File.separator+"config");
		} else {
			if (patch) {
				FileUtil.createDirectory(target+File.separator+"config");
			} else {
				FileUtil.copyDirectory(keyDir+File.separator+"config",target+File.separator+"config");
				WebUtil.sleep(1000L);
			}
			
			FileUtil.delete(keyDir+File.separator+"config");
		}

		WebUtil.sleep(1000L);
		_logger.info("created release, "+target);
	}
	
	/**
	 * Selects the directories to merge, in the order of files. In build mode this is only the one
	 * named target; in patch mode it is every one after base up to and including target.
	 */
	private static String[] scan(boolean patch, String key, String base, String target, File[] files) {
		if (WebUtil.empty(target)) return null;
		// Patch mode needs a base at or before target in version order.
		if (patch && (WebUtil.empty(base) || compare(new File(base),new File(target))>0)) return null;
		if (files == null || files.length < 1) return null;
		
		// base and target are names, resolved against the parent of the first scanned directory.
		String root = files[0].getAbsolutePath();
		int pos = root.lastIndexOf(File.separator);
		root = pos == -1 ? root : root.substring(0,pos+1);
		
		File file_base = patch ? new File(root+base) : null;
		File file_to = new File(root+target);

		String path, zipPath;
		File dir, zip;
		List<String> list = new ArrayList<String>();
		
		for (File file : files) {
			path = file.getAbsolutePath();
			if (!((!patch||(compare(file,file_base)>0&&compare(file,file_to)<=0))
					&&(patch||path.equals(file_to.getAbsolutePath())))) continue;
			
			path = WebUtil.pathadd(path)+key;
			// A vos build ships as .war; everything else ships as .zip.
			zipPath = path+(!patch&&"vos".equals(key) ? ".war" : ".zip");
			
			dir = FileUtil.exist(0, path);
			zip = FileUtil.exist(1, zipPath);
			// Entries with neither the key folder nor its archive are skipped; an entry that has
			// only the archive is unpacked first.
			if (dir == null && zip == null) continue;

			if (dir == null) {
				ZipUtil.unzip(zipPath);
				_logger.info("unzip release, "+zipPath);
			}
			
			// The directory path is returned, not the key subpath.
			list.add(file.getAbsolutePath());
		}
		
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Returns the entries of release that are not plain files and start with key plus an
	 * underscore, sorted by version; returns an empty array when release is empty or absent.
	 */
	private static File[] scan(String key, String release) {
		if (WebUtil.empty(release)) return new File[0];
		File dir = FileUtil.exist(0, release);
		if (dir == null) return new File[0];
		
		List<File> list = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files != null && files.length > 0) {
			Arrays.sort(files, new VersionComparator());
			
			if (!key.endsWith("_")) key = key+"_";
			for (File file : files) {
				if (!file.isFile() && file.getName().startsWith(key)) list.add(file);
			}
		}
		
		return list.toArray(new File[list.size()]);
	}

	/**
	 * Version order on file names. Names of equal length compare lexically. Otherwise, when both
	 * contain ".SP", the parts before it compare lexically and ties go to the shorter name, so
	 * "vos_2.1.SP9_x" sorts before "vos_2.1.SP10_x".
	 */
	protected static int compare(File f1, File f2) {
		String name1 = WebUtil.unull(f1.getName());
		String name2 = WebUtil.unull(f2.getName());
		
		int len1 = name1.length();
		int len2 = name2.length();
		
		if (len1 == len2) return name1.compareTo(name2);
		
		int pos1 = name1.indexOf(".SP");
		int pos2 = name2.indexOf(".SP");

		// Names of different length without ".SP" fall back to plain lexical order, so
		// "vos_2.1.1009" sorts after "vos_2.1.10010".
		if (pos1 == -1 || pos2 == -1) return name1.compareTo(name2);
		
		int ret = name1.substring(0,pos1).compareTo(name2.substring(0,pos2));
		return ret==0 ? len1-len2 : ret;
	}

}
