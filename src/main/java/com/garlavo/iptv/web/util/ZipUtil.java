/*
 * Packs files and directory trees into ZIP archives with GBK-encoded entry names, and extracts
 * such archives into a directory. The four-argument zips is the hub: the other zip and zips
 * overloads only fill in defaults, it works out how many leading path characters to strip (pos
 * with pospath), opens the stream with zos, and walks each source through the recursive compress.
 * That compress hands each entry to the public compress, which copies the bytes. A failure at any
 * depth comes back as IllegalStateException, and zips turns it into a deleted archive and null.
 * unzip reads with ZipFile in the same encoding and writes each entry under the destination
 * directory.
 */
package com.garlavo.iptv.web.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class ZipUtil {

	/**
	 * ZIP编码
	 */
	private final static String encoding = "GBK";
	
	/**
	 * 测试用路径
	 */
	private final static String base = "C:/test/zip/";
	
	/**
	 * 获取zip路径的源数组
	 * @return File[]
	 */
	private static File[] src(File file) {
		// A path that does not exist becomes null, so zip(String) passes a null array, which zips
		// treats as empty and answers with an archive holding no entries.
		if(file != null && !file.exists()) {
			file = null;
		}
		return file == null ? null : new File[] {file};
	}
	
	/**
	 * 获取zip默认路径
	 * @return String
	 */
	private static String dest(File file) {
		if(file == null) return null;
		
		String path = file.getAbsolutePath();
		String m = WebUtil.ext(file.getName())[1];
		
		if(WebUtil.empty(path)) {
			return null;
		}else {
			// Cuts m.length()+1 trailing characters, the extension and the character before it,
			// then appends ".zip": with m "txt", "/a/b/report.txt" gives "/a/b/report.zip"; with
			// empty m, "/a/b/dir" gives "/a/b/dir.zip".
			return (m.length() == 0 ? path : path.substring(0, path.length() - 1 - m.length())) + ".zip";
		}
	}
	
	public static String zip(String src) {
		File file = WebUtil.empty(src) ? null : new File(src);
		return zips(-1, -1, src(file), dest(file));
	}
	
	public static String zip(String src, String zip_file) {
		File file = WebUtil.empty(src) ? null : new File(src);
		return zips(-1, -1, src(file), zip_file);
	}
	
	public static String zips(File[] srcs) {
		// The default archive name comes from the first source alone; later sources do not affect
		// it.
		return zips(-1, -1, srcs, dest(srcs != null && srcs.length != 0 ? srcs[0] : null));
	}
	
	public static String zips(File[] srcs, String zip_file) {
		return zips(-1, -1, srcs, zip_file);
	}
	
	/**
	 * 压缩文件和目录到zip包
	 * @return zip_file
	 */
	public static String zips(int pos, int buf_size, File[] srcs, String zip_file) {
		ZipOutputStream out;
		
		if(srcs == null) {
			srcs = new File[]{};
		}
		
		if(pos < 1) {
			pos = pos(srcs);
		}
		
		if(WebUtil.empty(zip_file)) {
			zip_file = "zip." + DateUtil.date24Str(new Date(), "yyyy.MM.dd.HH.mm.ss.SSS");
		}
		if(!zip_file.endsWith(".zip")) {
			zip_file = zip_file + ".zip";
		}
		zip_file = new File(zip_file).getAbsolutePath();
		
		FileUtil.createFile(zip_file);
		
		out = zos(zip_file);
		
		// Without the stream nothing is written, and a source or entry that fails fails the whole
		// archive: the partial file is deleted. Both give null.
		if(out == null) return null;
		try {
			for(File s : srcs) {
				if(s != null && s.exists()) {
					// Each entry name is the absolute path with its first pos characters removed,
					// so pos decides the folder layout inside the archive.
					compress(pos < 1 ? pospath(true, s).length() : pos, buf_size, s, out);
				}
			}
		} catch(IllegalStateException e) {
			WebUtil.closeOut(out);
			FileUtil.delete(zip_file);
			return null;
		}
		
		WebUtil.closeOut(out);
		
		return zip_file;
	}
	
	/**
	 * 取一个包含路径列表中所有目录的最精简路径
	 * @param srcs
	 * @return int
	 */
	private static int pos(File[] srcs) {
		
		int pos = -1;
		
		// Duplicate directories are dropped so each distinct parent is compared once.
		List<String> list = new ArrayList<String>();
		for(File src : srcs) {
			String path = pospath(false, src);
			if(!list.contains(path)) {
				list.add(path);
			}
		}
		
		String min = null, max = null;
		
		for(String path : list)
		{
			// min always holds the shortest path seen so far, or the shared prefix found so far,
			// and pos holds its length; a longer path only becomes max.
			if(min != null && path.length() >= pos) {
				max = path;
			}else {
				max = min == null ? path : min;
				min = path;
				pos = path.length();
			}
			
			if(max.startsWith(min)) continue;
			
			// Trace for "c:/a/b/" then "c:/a/c/": segments "c:" and "a" match, so min becomes
			// "c:/a/" and pos 5, and entries start at "b/..." and "c/...".
			String[] arr1 = max.split("/");
			String[] arr2 = min.split("/");
			
			pos = -1;
			min = "";
			
			int i;
			for(i=0;i<arr2.length;i++) {
				if(arr1[i].equals(arr2[i])) {
					min += arr2[i] + "/";
					pos = min.length();
				}else {
					break;
				}
			}
			// No shared first segment, for example different drives, so pos stays -1 and the
			// search stops.
			if(i == 0) break;
		}
		
		return pos;
	}
	
	/**
	 * 获取最精简路径, first为true时只取第一级路径名, 并输出小写形式
	 * @param src
	 * @return String
	 */
	private static String pospath(boolean first, File src) {
		if(src == null) return "";
		
		String path = WebUtil.pathadd(WebUtil.path0(true, WebUtil.path(src.isDirectory() ? src.getAbsolutePath() : src.getParent())));
		
		// The first two characters of a path matching isNasPath are replaced by "##" before
		// comparison.
		if(WebUtil.isNasPath(path)) {
			path = "##" + path.substring(2);
		}
		
		// With first true, the result runs up to and including the first "/": "c:/test/zip/" gives
		// "c:/". With no "/", indexOf gives -1 and the result is "".
		int len = first ? path.indexOf("/") : -1;
		
		// Lowercasing makes pos treat "SRC" and "src" as the same directory.
		return (first ? path.substring(0, len + 1) : path).toLowerCase();
	}
	
	/**
	 * 压缩文件和目录
	 * @param pos
	 * @param buf_size
	 * @param src
	 * @param out
	 */
	private static void compress(int pos, int buf_size, File src, ZipOutputStream out) {
		
		// A prefix length below 1 writes nothing for this source, and no error is raised.
		if(pos < 1 || src == null || out == null) return;
        
        try {
        	if(src.isDirectory()) {
        		File[] files = src.listFiles();
        		if(files == null || files.length == 0) {
    				// An empty directory gets its own entry, or it would vanish from the archive.
    				// A null listing is treated as empty. The root itself has no name, so an empty
    				// root gives no entry.
    				compress(buf_size, true, src.lastModified(), src.getAbsolutePath().substring(Math.min(pos, src.getAbsolutePath().length())), null, out);
        		}else {
        			for(File f : files) {
        				compress(pos, buf_size, f, out);
        			}
        		}
        	}else {
				// The opened stream is closed by the entry-level compress in its finally block.
				compress(buf_size, false, src.lastModified(), src.getAbsolutePath().substring(pos), new FileInputStream(src), out);
        	}
        }catch(Exception e) {
        	// A nested failure is wrapped again at each directory level, and zips catches it at
        	// the top.
        	throw new IllegalStateException("zip source failed, " + src + "|" + e, e);
        }
	}
	
	/**
	 * 压缩单个条目
	 * @param buf_size
	 * @param dir
	 * @param entry_time
	 * @param entry_name
	 * @param entry_is
	 * @param out
	 */
	public static void compress(int buf_size, boolean dir, long entry_time, String entry_name, InputStream entry_is, ZipOutputStream out) {

		// Returns without writing when the name is empty, when a file entry has no stream, or when
		// there is no output.
		if(WebUtil.empty(entry_name) || !dir && entry_is == null || out == null) return;
		
		if(buf_size < 1) {
			buf_size = 1 * 1024 * 1024; //1MB
		}
		
        try {
        	// A trailing "/" is what marks the entry as a directory, for example "empty_dir"
        	// becomes "empty_dir/".
        	entry_name = entry_name + (dir ? "/" : "");
        	
        	ZipEntry entry = new ZipEntry(entry_name);
        	entry.setTime(entry_time);
            out.putNextEntry(entry);
            
            if(!dir) {
            	int bytes;
            	byte[] buffer = new byte[buf_size];
            	while((bytes = entry_is.read(buffer)) > 0) {
            		out.write(buffer, 0, bytes);
            	}
            }
            
            // Closing the entry here is needed before the next putNextEntry on the same stream.
            out.closeEntry();
        }catch(Exception e) {
        	// The archive would miss this entry or hold it cut short.
        	throw new IllegalStateException("zip entry failed, " + entry_name + "|" + e, e);
        }finally {
        	// The input is closed even when copying fails, so callers must not reuse it
        	// afterwards.
        	WebUtil.closeIn(entry_is);
        }
	}
	
	/**
	 * 获取ZIP输出流
	 * @param out_file
	 * @return ZipOutputStream
	 */
    public static ZipOutputStream zos(String out_file) {
    	ZipOutputStream out = null;
    	try {
    		// Returns null when the file cannot be opened, and zips then returns null too.
    		out = zos(new FileOutputStream(out_file));
    	}catch(Exception e) {}
    	return out;
    }
    
	/**
	 * 获取ZIP输出流
	 * @param output
	 * @return ZipOutputStream
	 */
    public static ZipOutputStream zos(OutputStream output) {
    	ZipOutputStream out = null;
    	try {
    		out = new ZipOutputStream(output);
    		// Must match the encoding unzip passes to ZipFile, or non-ASCII entry names come back
    		// garbled.
    		out.setEncoding(encoding);
    	}catch(Exception e) {}
    	return out;
    }
    
    public static String unzip(String zip_file) {
    	return unzip(-1, zip_file, null);
    }
    
    public static String unzip(String zip_file, String dest) {
    	return unzip(-1, zip_file, dest);
    }
    
    /**
     * 解压到指定目录
     * @param zip_file
     * @param dest
     * @return dest, or "" when the archive is missing or cannot be read whole
     */
	@SuppressWarnings("unchecked")
	public static String unzip(int buf_size, String zip_file, String dest) {
		
		// An empty archive name returns "" before any directory is created.
		if(WebUtil.empty(zip_file)) return "";
		
		File file = new File(zip_file);
		
		if(buf_size < 1) {
			buf_size = 1 * 1024 * 1024; //1MB
		}
		
		if(WebUtil.empty(dest)) {
			dest = zip_file;
        	String tmp = WebUtil.ext(dest)[1];
        	// The default destination strips the extension as dest does, so "c:/x/a.zip" with ext
        	// "zip" unpacks into "c:/x/a".
        	dest = WebUtil.path0(tmp.length() == 0 ? dest : dest.substring(0, dest.length() - 1 - tmp.length()));
		}
		
        String base = WebUtil.pathadd(dest);
        
        // The directory is created before the existence check, so a missing archive still leaves
        // it behind.
        FileUtil.createDirectory(dest);
        
        if(!file.exists()) return "";
        
        ZipFile zip = null;
		try {
			zip = new ZipFile(zip_file, encoding);
			// The trailing separator keeps a sibling such as "dest2" from passing as inside
			// "dest".
			String root = new File(base).getCanonicalPath() + File.separator;
			Enumeration<ZipEntry> entries = zip.getEntries();
			while(entries.hasMoreElements()){
				ZipEntry entry = entries.nextElement();
				// Entry names are appended to base unchanged, so "/" inside names makes
				// subfolders.
				File tmp = new File(base + entry.getName());
				// 跳过解压到目标目录之外的条目
				if(!(tmp.getCanonicalPath() + File.separator).startsWith(root)) {
					continue;
				}
				if(entry.isDirectory()){
					tmp.mkdirs();
				}else{
					File parent = tmp.getParentFile();
					if(parent != null && (!parent.exists())){
						parent.mkdirs();
					}
					InputStream in = zip.getInputStream(entry);
					FileOutputStream out = new FileOutputStream(tmp);
					
					int bytes;
					byte[] buffer = new byte[buf_size];
					try {
						while((bytes = in.read(buffer)) > 0) {
							out.write(buffer, 0, bytes);
						}
					} catch (IOException e) {
						// A cut-short file is not left behind, and the whole unzip fails.
						WebUtil.closeOut(out);
						tmp.delete();
						throw e;
					}finally {
						WebUtil.closeOut(out);
						WebUtil.closeIn(in);
					}
					
		            // Set after finally has closed the stream, so the stored entry time is what
		            // the file keeps.
		            tmp.setLastModified(entry.getTime());
				}
			}
		} catch (IOException e) {
			// An unreadable archive or entry gives "", as a missing archive does.
			dest = "";
		}finally {
			try {
				// Errors on close are ignored, and the result is unchanged.
				if(zip != null) zip.close();
			} catch (Exception e) {
			}
		}
		
		return dest;
	}
	
	/**
	 * Exercises each path against the fixed test folder, prints the returned paths and then
	 * deletes the outputs.
	 */
	public static void main(String[] args) {
		
		long now = System.currentTimeMillis();
		
		//单文件压缩到指定zip
		String zip_file10 = base + "zip_" + DateUtil.date24Str(new Date(now-2400), "yyyyMMdd_HHmmss") + ".zip";
		String zip_file11 = zip(base + "src/subfolder/234.txt", zip_file10);
		System.out.println("zip: file -> zip " + zip_file11);

		//目录结构压缩到指定zip
		String zip_file20 = base + "zip_" + DateUtil.date24Str(new Date(now-1200), "yyyyMMdd_HHmmss") + ".zip";
		String zip_file21 = zip(base + "src", zip_file20);
		System.out.println("zip: dir -> zip " + zip_file21);
		
		//目录结构解压到指定目录
		String dest_dir30 = base + "unzip_" + DateUtil.date24Str(new Date(now), "yyyyMMdd_HHmmss");
		String dest_dir31 = unzip(zip_file21, dest_dir30);
		System.out.println("unzip: zip_time.zip -> dir " + dest_dir31);
		
		File src = new File(base + "src2");
		
		//目录结构压缩到指定的已存在zip包文件
		String zip_file41 = zips(-1, -1, new File[]{src}, zip_file21);
		System.out.println("addzip: dir -> file " + zip_file41);
		
		//目录结构以指定的起始位置压缩到指定的已存在zip包文件
		String zip_file51 = zips(WebUtil.pathadd(src.getAbsolutePath()).length(), -1, new File[]{src}, zip_file21);
		System.out.println("addzip: dir -> file " + zip_file51);
		
		//字节流压缩2个文本流, 重设2个文件的时间戳
		String zip_file60 = base + "zip_" + DateUtil.date24Str(new Date(now+1200), "yyyyMMdd_HHmmss") + ".zip";
		ZipOutputStream zos = zos(zip_file60);
		
		// Writes entries straight through the public compress with chosen timestamps; the
		// directory entry needs no stream.
		compress(-1, true, now+2200, "empty_dir", null, zos);
		compress(-1, false, now+4400, "entry1.txt", new ByteArrayInputStream("entry1 text".getBytes()), zos);
		compress(-1, false, now+6600, "entry2.txt", new ByteArrayInputStream("entry2 text".getBytes()), zos);
		
		WebUtil.closeOut(zos);
		System.out.println("zip: memory string " + zip_file60);
		
		//空目录压缩到指定zip
		String zip_file70 = base + "zip_" + DateUtil.date24Str(new Date(now+2400), "yyyyMMdd_HHmmss") + ".zip";
		String zip_file71 = zip(base + "srcempty", zip_file70);
		System.out.println("zip: empty dir -> zip " + zip_file71);

		//不存在的文件压缩到指定zip
		String zip_file80 = base + "zip_" + DateUtil.date24Str(new Date(now+3600), "yyyyMMdd_HHmmss") + ".zip";
		// A missing source still yields an archive, just with no entries.
		String zip_file81 = zip(base + "srcempty/notexist.txt", zip_file80);
		System.out.println("zip: empty file -> zip " + zip_file81);
		
		//数组合并压缩到指定zip
		String zip_file90 = base + "zip_" + DateUtil.date24Str(new Date(now+4800), "yyyyMMdd_HHmmss") + ".zip";
		File[] f00 = new File[]{
			new File(base + "src/subfolder/subfolder"),
			new File(base + "src/subfolder/234.txt"),
			new File(base + "src/123.txt"),
			new File(base + "src2/345.txt"),
		};
		String zip_file91 = zips(f00, zip_file90);
		System.out.println("zip: multi files -> zip " + zip_file91);
		
		//数组合并压缩2(有同名文件)到指定zip
		String zip_file100 = base + "zip_" + DateUtil.date24Str(new Date(now+6000), "yyyyMMdd_HHmmss") + ".zip";
		// Mixes case variants, a network path and another drive, so pos can give -1 and each
		// source keeps all but its first segment.
		File[] f10 = new File[]{
			new File(base + "src/subfolder/subfolder"),
			new File(base + "SRC/subfolder/234.txt"),
			new File("\\\\172.16.0.23/nas/vast.xml"),
			new File(base + "srcempty"),
			new File(base + "srcempty/notexist.txt"),
			new File(base + "src/subfolder/234.txt"),
			new File("d:/123.txt"),
		};
		String zip_file101 = zips(f10, zip_file100);
		System.out.println("zip: multi files -> zip " + zip_file101);

		
		FileUtil.delete(zip_file11);
		FileUtil.delete(zip_file21);
		FileUtil.delete(dest_dir31);
		FileUtil.delete(zip_file41);
		FileUtil.delete(zip_file51);
		FileUtil.delete(zip_file60);
		FileUtil.delete(zip_file71);
		FileUtil.delete(zip_file81);
		FileUtil.delete(zip_file91);
		FileUtil.delete(zip_file101);
	}
}
