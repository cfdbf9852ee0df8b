/*
 * Static file helpers for reading, writing, copying, deleting, listing and comparing files, mostly
 * built on Ant's FileUtils and DirectoryScanner. Writes and copies report success only when the
 * target exists afterwards and is non-empty whenever the source text or file had content. The
 * directory comparison walks a working tree and a base tree together, keying entries by their path
 * relative to each root, fills caller-supplied lists of added, changed and removed entries, then
 * sorts them by name or modification time. Empty names or missing paths give quiet results such as
 * "", false, empty arrays or null rather than exceptions.
 */
package com.garlavo.iptv.web.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.util.FileUtils;

/**
 * class FileUtil
 */
public class FileUtil {

  // Logger
  private static Log _logger = LogFactory.getLog("web.FileUtil");

  // Ant
  private static final FileUtils FILE_UTILS = FileUtils.getFileUtils();
  static {
    // Ant keeps default excludes in one static set, so these patterns apply to every
    // DirectoryScanner in the JVM that calls addDefaultExcludes; listFiles uses them only when its
    // excludes flag is true.
    DirectoryScanner.addDefaultExclude("**/.settings/**");
    DirectoryScanner.addDefaultExclude("**/META-INF/**");
    DirectoryScanner.addDefaultExclude("**/*.log");
    DirectoryScanner.addDefaultExclude("**/.project");
    DirectoryScanner.addDefaultExclude("**/.classpath");
  }

  public static String readFile(String file) {
    return readFile(null, file);
  }
  
  public static String readFile(String encoding, String file) {
    // A missing file yields "" just as an empty one does, so callers cannot tell the two apart
    // from the result.
    if (WebUtil.empty(file) || !new File(file).exists()) return "";
    if (WebUtil.empty(encoding)) encoding = "UTF-8";
    String result = "";
    Reader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
      // Ant's safeReadFully reads the whole reader into one string; a read or decoding error is
      // logged and the method still returns "".
      result = FileUtils.safeReadFully(reader);
    } catch (Exception e) {
      _logger.error("FILE ERROR readFile, file|" + file + "|" + e);
    } finally {
      FileUtils.close(reader);
    }
    return result;
  }
  
  public static boolean writeFile(String content, String file) {
    return writeFile(false, null, content, file);
  }
  
  public static boolean writeFile(boolean append, String content, String file) {
    return writeFile(append, null, content, file);
  }
  
  /**
   * @param append
   * @param content
   * @param file
   *          如果文件名带有路径，将会自动创建父级目录
   * @return
   */
  public static boolean writeFile(boolean append, String encoding, String content, String file) {
    boolean success = false;
    if (WebUtil.empty(file)) return success;
    if (content == null) content = "";
    if (WebUtil.empty(encoding)) encoding = "UTF-8";
    BufferedWriter writer = null;
    try {
      // 确保文件存在并建立父级目录
      success = createFile(file);
      // createFile goes through Ant's createNewFile with parent creation, so a path like a/b/c.txt
      // works when a/b is absent; a false result returns before any stream is opened.
      if (!success) return success;
      writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append), encoding));
      writer.write(content);
      // 缓冲输出流
      writer.flush();
      File f = new File(file);
      // Success is recomputed from disk after the flush; with append true, a file that already had
      // bytes passes the size check whatever was written.
      if (f.exists()) {
        success = true;
        // 有内容但文件为空，视为写入失败
        if (content.length() > 0 && f.length() < 1) success = false;
      }
    } catch (Exception e) {
      _logger.error("FILE ERROR writeFile, file|" + file + "|" + e);
    } finally {
      // Runs even when the writer was never opened, as Ant's close accepts null.
      FileUtils.close(writer);
    }
    return success;
  }
  
  public static boolean compareFile(String file1, String file2, boolean text) {
    boolean result = false;
    if (WebUtil.empty(file1) || WebUtil.empty(file2)) return result;
    File f1 = new File(file1);
    File f2 = new File(file2);
    if (!f1.exists() || !f2.exists()) return result;
    try {
      // With text true Ant compares line by line, ignoring line-ending differences; with false it
      // compares bytes. Errors give false, which compareDirectory treats as a modified file.
      result = FILE_UTILS.contentEquals(f1, f2, text);
    } catch (Exception e) {
      _logger.error("FILE ERROR compareFile, file1|" + file1 + "|file2|" + file2 + "|" + e);
    }
    return result;
  }
  
  public static boolean copyFile(String file_src, String file_dest) {
    return copyFile(false, file_src, file_dest);
  }
  
  public static boolean copyFile(boolean log, String file_src, String file_dest) {
    boolean success = false;
    if (WebUtil.empty(file_src) || WebUtil.empty(file_dest)) return success;
    File f_s = new File(file_src);
    if (!f_s.exists()) return success;
    try {
      // Ant copy with no filters, overwrite on, the source's last-modified time kept on the copy,
      // UTF-8 encoding; Ant creates missing parent directories of the destination.
      FILE_UTILS.copyFile(file_src, file_dest, null, true, true, "UTF-8");
      File f = new File(file_dest);
      if (f.exists()) {
        success = true;
        // 源文件有内容但目标为空，视为复制失败
        if (f_s.length() > 0 && f.length() < 1) success = false;
      }
      // Success is logged only when the log flag is set; exceptions are always logged below.
      if (log && _logger.isInfoEnabled()) _logger.info("FILE copyFile, success|" + success + "|dest|" + file_dest);
    } catch (Exception e) {
      _logger.error("FILE ERROR copyFile, src|" + file_src + "|dest|" + file_dest + "|" + e);
    }
    return success;
  }
  
  /**
   * Copies an open stream into a file through NIO channels and closes fis itself, so the caller
   * must not reuse it. A destination that is a directory throws, and any other IOException
   * propagates after all four resources are closed.
   */
  public static boolean copyFile2(FileInputStream fis, String file_dest, CopyStreamListener listener) throws IOException {
    if (fis == null || WebUtil.empty(file_dest)) return false;
    // Check destination
    File destFile = new File(file_dest);
    if (destFile.exists() && destFile.isDirectory()) throw new IOException("Destination '" + destFile + "' exists but is a directory");
    FileOutputStream fos = null;
    FileChannel input = null;
    FileChannel output = null;
    try {
      fos = new FileOutputStream(destFile);
      input = fis.getChannel();
      output = fos.getChannel();
      long size = input.size();
      long pos = 0;
      long count = 0;
      // 每次最多传输1M
      while (pos < size) {
        // Worked case: a 2621440-byte source is requested as 1048576, 1048576, then 524288 bytes,
        // and pos advances by what transferFrom actually moved, so a short transfer just repeats
        // the loop.
        count = size - pos > 1048576L ? 1048576L : size - pos;
        pos += output.transferFrom(input, pos, count);
        // The listener gets the running total, this chunk's requested size and the total size
        // after every chunk.
        if (listener != null) listener.bytesTransferred(pos, (int) count, size);
      }
    } finally {
      FileUtils.close(output);
      FileUtils.close(fos);
      FileUtils.close(input);
      FileUtils.close(fis);
    }
    return true;
  }
  
  public static void copyDirectory(String dir_src, String dir_dest) {
    // The two-argument form applies the default excludes.
    copyDirectory(false, true, dir_src, dir_dest);
  }
  
  public static void copyDirectory(boolean excludes, String dir_src, String dir_dest) {
    copyDirectory(false, excludes, dir_src, dir_dest);
  }
  
  /**
   * Only regular files listed by the scanner are copied, so empty subdirectories are not
   * recreated. Each file keeps its relative path under dir_dest, and one failed copy is logged by
   * copyFile without stopping the loop.
   */
  public static void copyDirectory(boolean log, boolean excludes, String dir_src, String dir_dest) {
    if (WebUtil.empty(dir_src) || WebUtil.empty(dir_dest)) return;
    String[] fs = listFiles(excludes, dir_src);
    if (fs == null || fs.length == 0) return;
    createDirectory(dir_dest);
    for (String src : fs) {
      String file_src = normalize(dir_src, src);
      String file_dest = normalize(dir_dest, src);
      copyFile(log, file_src, file_dest);
    }
  }
  
  /**
   * @param file 包含父级路径
   * @return
   */
  public static boolean createFile(String file) {
    boolean success = false;
    // An empty name counts as success; otherwise an absent file is created together with its
    // missing parent directories.
    if (WebUtil.empty(file)) return true;
    try {
      File f = new File(file);
      if (!f.exists()) FILE_UTILS.createNewFile(f, true);
      success = true;
    } catch (Exception e) {
      _logger.error("FILE ERROR createFile, file|" + file + "|" + e);
    }
    return success;
  }
  
  public static void createDirectory(String dir) {
    if (WebUtil.empty(dir)) return;
    File f = new File(dir);
    if (!f.exists()) f.mkdirs();
  }
  
  /**
   * @param excludes 是否排除默认需要排除的项
   * @param name
   * @return
   */
  public static String[] listFiles(boolean excludes, String name) {
    if (WebUtil.empty(name)) return new String[0];
    File f = new File(name);
    if (!f.exists() || !f.isDirectory()) return new String[0];
    DirectoryScanner ds = new DirectoryScanner();
    ds.setBasedir(f);
    if (excludes) ds.addDefaultExcludes();
    ds.scan();
    // Paths are relative to name and directories are left out; for name /a holding /a/b/c.txt the
    // result is b/c.txt with the platform separator.
    return ds.getIncludedFiles();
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
      // Matches on the bare entry name, so subdirectories whose names start with prefix are
      // included too; a null prefix throws NullPointerException.
      if (file.getName().startsWith(prefix)) list.add(absolute ? file.getAbsolutePath() : file.getName());
    }
    return list.toArray(new String[list.size()]);
  }
  
  /**
   * 正规化
   * @param name
   * @return
   */
  public static String normalize(String name) {
    return normalize("", name);
  }
  
  public static String normalize(String base, String name) {
    if (WebUtil.empty(name)) return "";
    File f = WebUtil.empty(base) ? null : new File(base);
    // A relative name is resolved against base when one is given and the result is always
    // absolute; Ant normalises dot segments, so base /data with name ../x gives /x.
    String result = FILE_UTILS.resolveFile(f, name).getAbsolutePath();
    return result == null ? "" : result;
  }
  
  /**
   * 删除文件
   * @param name
   */
  public static void delete(String name) {
    if (WebUtil.empty(name)) return;
    File f = new File(name);
    if (!f.exists()) return;
    // Directory contents go first, depth-first, because a directory must be empty before it can be
    // removed.
    if (f.isDirectory()) {
      File[] fs = f.listFiles();
      if (fs != null && fs.length > 0) {
        for (File f2 : fs) {
          delete(f2.getAbsolutePath());
        }
      }
    }
    FILE_UTILS.tryHardToDelete(f);
  }
  
  /**
   * @param type 0.是目录；1.是文件；其它，只要存在
   * @param name
   */
  public static File exist(int type, String name) {
    if (WebUtil.empty(name)) return null;
    File file = new File(name);
    // type 0 needs a directory, type 1 needs a non-directory, any other value accepts either;
    // exist(1, "/tmp") returns null because /tmp is a directory.
    if (file.exists() && (type != 0 || file.isDirectory()) && (type != 1 || !file.isDirectory())) return file;
    return null;
  }
  
  /**
   * 目录文件列表堆栈，由高到低
   * @param name
   * @return
   */
  public static String[] paths(String name) {
    String path = normalize(name);
    // Ant splits the normalised absolute path into its elements, from the root down.
    return FileUtils.getPathStack(path);
  }
  
  /**
   * @param name
   * @param wildcards
   * @return
   */
  public static boolean wildcard(String name, String[] wildcards) {
    if (WebUtil.empty(name) || wildcards == null || wildcards.length == 0) return false;
    for (String wildcard : wildcards) {
      // Each pattern uses commons-io rules (* and ?), matched case-sensitively against the whole
      // name; the first match returns true.
      if (FilenameUtils.wildcardMatch(name, wildcard)) return true;
    }
    return false;
  }
  
  /**
   * @param sort_time 否则按文件名排序
   * @param path 根目录（起始路径）
   * @param excludes 比较排除，带*？号的规则
   * @param list
   */
  public static void scanExcludes(boolean sort_time, String path, String[] excludes, List<String> list) {
    File base = exist(0, path);
    if (base == null || list == null || excludes == null || excludes.length == 0) return;
    boolean unix = WebUtil.unix(base.getAbsolutePath());
    for (int i = 0; i < excludes.length; i++) {
      // Patterns are rewritten in place by WebUtil.path0, so the caller's array is changed.
      excludes[i] = WebUtil.path0(excludes[i]);
    }
    String root_base = WebUtil.pathadd(unix, base.getAbsolutePath());
    scanExcludes(unix, null, root_base, excludes, list);
    // Collected entries are relative to the base, so a time sort resolves each one against
    // root_base.
    sorts(sort_time, unix, root_base, list);
  }
  
  /**
   * Handles one directory level: an entry's path relative to the top root is prefix plus the part
   * after root_base. A matching entry is recorded and, if a directory, not entered; a non-matching
   * directory is searched with that relative path as the new prefix and its absolute path as the
   * new root.
   */
  private static void scanExcludes(boolean unix, String prefix, String root_base, String[] excludes, List<String> list) {
    int len_base = root_base.length();
    File[] files = new File(root_base).listFiles();
    if (files == null || files.length == 0) return;
    for (File file : files) {
      if (file == null) continue;
      boolean is_dir = file.isDirectory();
      String path = file.getAbsolutePath();
      // Children's absolute paths begin with root_base, so anything not longer is skipped rather
      // than producing an empty remainder.
      if (path.length() <= len_base) continue;
      String path_1 = path.substring(len_base);
      if (is_dir) path_1 = WebUtil.pathadd(unix, path_1);
      String path_2 = (WebUtil.empty(prefix) ? "" : prefix) + path_1;
      if (wildcard(path_2, excludes)) list.add(path_2);
      else if (is_dir) {
        scanExcludes(unix, path_2, root_base + path_1, excludes, list);
      }
    }
  }
  
  /**
   * (list_extra)需要新增文件，(list_modify)需要修改文件，(list_delete)需要删除的文件
   * @param path_comp 本地过程路径
   * @param path_base 比较基准路径
   * @param excludes 排除文件；带*？号的规则；目录必须在带'/'结尾，如'/.svn/'
   * @param list_extra 比基准目录多出的文件（带prefix）
   * @param list_modify 两个目录都存在，但内容不一样的文件（带prefix）
   * @param list_delete 基准目录存在而过程比录不存在的文件（带prefix）
   */
  public static void compareDirectory(boolean sort_time, String path_comp, String path_base, String[] excludes, List<String> list_extra, List<String> list_modify, List<String> list_delete) {
    // Both roots must be existing directories and at least one list must be given; a null excludes
    // becomes an empty array, so nothing is skipped.
    File comp = exist(0, path_comp);
    File base = exist(0, path_base);
    if (comp == null || base == null || (list_extra == null && list_modify == null && list_delete == null)) return;
    if (excludes == null) excludes = new String[0];
    boolean unix = WebUtil.unix(base.getAbsolutePath());
    for (int i = 0; i < excludes.length; i++) {
      excludes[i] = WebUtil.path0(excludes[i]);
    }
    String root_comp = WebUtil.pathadd(unix, comp.getAbsolutePath());
    String root_base = WebUtil.pathadd(unix, base.getAbsolutePath());
    compareDirectory(unix, null, root_comp, root_base, excludes, list_extra, list_modify, list_delete);
    // Added and changed entries exist under the working root, while removed ones exist only under
    // the base, so each list is time-sorted against the tree that holds it.
    sorts(sort_time, unix, root_comp, list_extra);
    sorts(sort_time, unix, root_comp, list_modify);
    sorts(sort_time, unix, root_base, list_delete);
  }
  
  private static void sorts(final boolean sort_time, boolean unix, String root, List<String> list) {
    if (WebUtil.empty(root) || list == null || list.size() < 2) return;
    final String path = WebUtil.pathadd(unix, root);
    Collections.sort(list, new Comparator<String>() {
      public int compare(String obj1, String obj2) {
        // Null entries compare as equal to anything.
        if (obj1 == null || obj2 == null) return 0;
        // Name order is plain String order; by time, files go oldest first, and a missing file has
        // lastModified 0, so it sorts first.
        if (!sort_time) return obj1.compareTo(obj2);
        // 按最后修改时间排序
        return Long.compare(new File(path + obj1).lastModified(), new File(path + obj2).lastModified());
      }
    });
  }
  
  /**
   * Makes two separate passes over one directory pair. The first lists the working side, skips
   * excluded paths, adds entries absent from the base to list_extra (a new directory once, without
   * its contents), puts files that differ bytewise into list_modify and recurses into shared
   * directories. The second lists the base side and records entries missing from the working side.
   */
  private static void compareDirectory(boolean unix, String prefix, String root_comp, String root_base, String[] excludes, List<String> list_extra, List<String> list_modify, List<String> list_delete) {
    int len_comp = root_comp.length();
    int len_base = root_base.length();
    // 检测新增和变更的文件
    if (list_extra != null || list_modify != null) {
      File[] files = new File(root_comp).listFiles();
      if (files != null && files.length > 0) for (File file : files) {
        if (file == null) continue;
        boolean is_dir = file.isDirectory();
        String path = file.getAbsolutePath();
        if (path.length() <= len_comp) continue;
        String path_1 = path.substring(len_comp);
        if (is_dir) path_1 = WebUtil.pathadd(unix, path_1);
        String path_2 = (WebUtil.empty(prefix) ? "" : prefix) + path_1;
        if (wildcard(path_2, excludes)) continue;
        String path_comp = root_comp + path_1;
        String path_base = root_base + path_1;
        boolean exist = new File(path_base).exists();
        if (is_dir) {
          // Passing null for list_delete keeps this recursion to additions and changes; the second
          // pass walks the same subtree for deletions.
          if (exist) compareDirectory(unix, path_2, path_comp, path_base, excludes, list_extra, list_modify, null);
          else {
            if (list_extra != null) list_extra.add(path_2);
          }
        } else {
          if (exist) {
            // compareFile runs in byte mode here, so a difference only in line endings still
            // counts as a change.
            if (list_modify != null && !compareFile(path_comp, path_base, false)) list_modify.add(path_2);
          } else {
            if (list_extra != null) list_extra.add(path_2);
          }
        }
      }
    }
    // 检测删除的文件
    if (list_delete != null) {
      File[] files = new File(root_base).listFiles();
      if (files != null && files.length > 0) for (File file : files) {
        if (file == null) continue;
        boolean is_dir = file.isDirectory();
        String path = file.getAbsolutePath();
        if (path.length() <= len_base) continue;
        String path_1 = path.substring(len_base);
        if (is_dir) path_1 = WebUtil.pathadd(unix, path_1);
        String path_2 = (WebUtil.empty(prefix) ? "" : prefix) + path_1;
        if (wildcard(path_2, excludes)) continue;
        String path_comp = root_comp + path_1;
        String path_base = root_base + path_1;
        boolean exist = new File(path_comp).exists();
        if (is_dir) {
          if (exist) compareDirectory(unix, path_2, path_comp, path_base, excludes, null, null, list_delete);
          else {
            list_delete.add(path_2);
          }
        } else {
          if (!exist) list_delete.add(path_2);
        }
      }
    }
  }
}
