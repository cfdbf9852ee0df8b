/*
 * Standalone file helpers on java.io and commons-io that, unlike FileUtil, log nothing and swallow
 * most errors: reads return null on a missing file or any failure, and writes just stop. Names are
 * resolved against an optional parent directory. The extended delete prunes a tree by modification
 * time while sparing listed files, and move replaces the destination, with a WebUtil.sleep call
 * after each step.
 */
package com.garlavo.iptv.web.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * class FileUtil2
 */
public class FileUtil2 {
  
  /**
   * @param file
   * @param encoding NULL is UTF-8
   * @param parent
   * @return NULL is fail
   */
  public static String read(String file, String encoding, File parent) {
    // new File(null, file) behaves like new File(file), so parent may be null.
    File dest = new File(parent, file);
    if (!dest.exists()) return null;
    if (WebUtil.empty(encoding)) encoding = "UTF-8";
    FileInputStream in = null;
    try {
      in = new FileInputStream(dest);
      // Any read or decoding failure yields null, the same as a missing file.
      return IOUtils.toString(in, encoding);
    } catch (Exception e) {
      return null;
    } finally {
      WebUtil.closeIn(in);
    }
  }
  
  /**
   * @param file
   * @param encoding NULL is UTF-8
   * @param parent
   * @return NULL is fail
   */
  public static List<String> readLines(String file, String encoding, File parent) {
    File dest = new File(parent, file);
    if (!dest.exists()) return null;
    if (WebUtil.empty(encoding)) encoding = "UTF-8";
    FileInputStream in = null;
    try {
      in = new FileInputStream(dest);
      return IOUtils.readLines(in, encoding);
    } catch (Exception e) {
      return null;
    } finally {
      WebUtil.closeIn(in);
    }
  }
  
  /**
   * @param str
   * @return NULL is fail
   */
  public static List<String> readLines(String str) {
    List<String> lines = null;
    try {
      // A null str makes StringReader throw; the exception is caught and null is returned.
      lines = IOUtils.readLines(new StringReader(str));
    } catch (Exception e) {}
    return lines;
  }
  
  /**
   * @param text
   * @param file
   * @param encoding NULL is UTF-8
   * @param parent
   */
  public static void write(String text, String file, String encoding, File parent) {
    if (WebUtil.empty(encoding)) encoding = "UTF-8";
    FileOutputStream out = null;
    try {
      // Overwrites any existing file; a missing parent directory makes the open fail, and that
      // failure is ignored.
      out = new FileOutputStream(new File(parent, file));
      IOUtils.write(WebUtil.unull(text), out, encoding);
    } catch (Exception e) {
    } finally {
      WebUtil.closeOut(out);
    }
  }
  
  /**
   * @param lines
   * @param file
   * @param encoding NULL is UTF-8
   * @param lineEnd NULL is '\n'
   * @param parent
   */
  public static void writeLines(List<String> lines, String file, String encoding, String lineEnd, File parent) {
    if (WebUtil.empty(encoding)) encoding = "UTF-8";
    if (WebUtil.empty(lineEnd)) lineEnd = "\n";
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(new File(parent, file));
      // Each element is followed by lineEnd, the last one included: [a, b] with "\r\n" writes
      // a\r\nb\r\n.
      IOUtils.writeLines(lines, lineEnd, out, encoding);
    } catch (Exception e) {
    } finally {
      WebUtil.closeOut(out);
    }
  }
  
  /**
   * @param file 包含父级路径
   * @return
   */
  public static boolean createFile(String file) {
    boolean success = false;
    if (WebUtil.empty(file)) return true;
    try {
      File f = new File(file);
      // Unlike FileUtil.createFile, no parent directories are made; a missing parent makes
      // createNewFile throw, giving false.
      if (!f.exists()) f.createNewFile();
      success = true;
    } catch (Exception e) {}
    return success;
  }
  
  public static void createDirectory(String dir) {
    if (WebUtil.empty(dir)) return;
    File f = new File(dir);
    if (!f.exists()) f.mkdirs();
  }
  
  /**
   * 返回绝对文件名
   * @param prefix
   * @param parent
   * @return
   */
  public static String[] listFilesByPrefix(String prefix, File parent) {
    return listFilesByPrefix(true, prefix, parent);
  }
  
  /**
   * @param absolute 否则返回相对文件名
   * @param prefix
   * @param parent
   * @return
   */
  public static String[] listFilesByPrefix(boolean absolute, String prefix, File parent) {
    if (parent == null || !parent.exists() || !parent.isDirectory()) return new String[0];
    File[] files = parent.listFiles();
    if (files == null || files.length == 0) return new String[0];
    List<String> list = new ArrayList<String>();
    for (File file : files) {
      if (file.getName().startsWith(prefix)) list.add(absolute ? file.getAbsolutePath() : file.getName());
    }
    return list.toArray(new String[list.size()]);
  }
  
  /**
   * 删除文件
   * @param name
   */
  public static void delete(String name) {
    if (WebUtil.empty(name)) return;
    File f = new File(name);
    if (!f.exists()) return;
    if (f.isDirectory()) {
      File[] fs = f.listFiles();
      if (fs != null && fs.length > 0) {
        for (File f2 : fs) {
          delete(f2.getAbsolutePath());
        }
      }
    }
    f.delete();
  }
  
  /**
   * 删除文件（V2）
   * @param delRoot
   * @param expired 小于1删除全部；否则只删除最后修改时间早于它的文件
   * @param f
   */
  public static void delete(boolean delRoot, long expired, File f) {
    delete(delRoot, expired, null, f);
  }
  
  /**
   * 删除文件（V2）
   * @param delRoot
   * @param expired 小于1删除全部；否则只删除最后修改时间早于它的文件
   * @param holds 保留不删除的文件
   * @param f
   */
  public static void delete(boolean delRoot, long expired, File[] holds, File f) {
    if (f == null || !f.exists()) return;
    if (f.isDirectory()) {
      File[] fs = f.listFiles();
      // Children are always called with delRoot true, so subdirectories that become empty are
      // removed, while the top directory goes only when delRoot is set.
      if (fs != null && fs.length > 0) for (File f2 : fs) {
        delete(true, expired, holds, f2);
      }
      // 稍候再检查目录是否已清空
      WebUtil.sleep(200L);
      // The listing is taken again after WebUtil.sleep(200L), and the directory is removed only if
      // nothing remains, so a held or unexpired file keeps all of its parent directories.
      fs = f.listFiles();
      if (delRoot && (fs == null || fs.length == 0)) f.delete();
    } else {
      if (holds != null && holds.length > 0) {
        String path = WebUtil.pathf(f);
        for (File file : holds) {
          // Held files are matched on their WebUtil.pathf form, ignoring case; a match returns
          // before any deletion.
          if (path.equalsIgnoreCase(WebUtil.pathf(file))) return;
        }
      }
      // expired is an epoch-millisecond cutoff: with expired = now - 86400000, only files last
      // modified more than a day ago are deleted, and any value below 1 deletes every file.
      if (expired < 1 || f.lastModified() < expired) f.delete();
    }
  }
  
  /**
   * 移动文件
   * @param src
   * @param dest
   */
  public static void move(File src, File dest) {
    // When source and destination are equal after WebUtil.path, there is nothing to move.
    if (WebUtil.path(src.getAbsolutePath()).equals(WebUtil.path(dest.getAbsolutePath()))) return;
    if (dest.exists()) {
      // An existing destination is deleted first so the rename has a free target, and each
      // filesystem step is followed by WebUtil.sleep(300L).
      dest.delete();
      WebUtil.sleep(300L);
    }
    if (!dest.getParentFile().exists()) {
      FileUtil.createDirectory(dest.getParent());
      WebUtil.sleep(300L);
    }
    src.renameTo(dest);
    WebUtil.sleep(300L);
  }
  
  /**
   * @param type 0.是目录；1.是文件；其它，只要存在
   * @param name
   */
  public static File exist(int type, String name) {
    if (WebUtil.empty(name)) return null;
    File file = new File(name);
    // The type codes are the same as in FileUtil.exist: 0 means a directory, 1 a non-directory,
    // any other value either.
    if (file.exists() && (type != 0 || file.isDirectory()) && (type != 1 || !file.isDirectory())) return file;
    return null;
  }
  
  /**
   * @param name
   * @param wildcards
   * @return
   */
  public static boolean wildcard(String name, String[] wildcards) {
    if (WebUtil.empty(name) || wildcards == null || wildcards.length == 0) return false;
    for (String wildcard : wildcards) {
      if (FilenameUtils.wildcardMatch(name, wildcard)) return true;
    }
    return false;
  }
}
