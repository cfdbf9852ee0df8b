/*
 * Static helpers for the monitor. They classify file names into video, subtitle or logo groups
 * with a grouping key, load encode templates through a name-keyed cache, read and write UTF-8 text
 * files, and list directory entries in name order. scan calls accept, which checks the extension
 * with ext and cuts the key out of the name. tpl keeps loaded EncodeTemplate objects in the static
 * map, which MonitorThread clears before and after every scan pass, so template files are reread
 * each pass.
 */
package com.garlavo.iptv.web.tools.monitor;

import com.garlavo.iptv.web.tools.monitor.bean.EncodeTemplate;
import com.garlavo.iptv.web.util.WebUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.comparator.NameFileComparator;

public class MonitorHelper {

    /**
     * One HashMap shared by every caller; entries live until resetCache.
     */
    private static Map<String, Object> _cache = new HashMap<>();

    public static void resetCache() {
        _cache.clear();
    }

    public static final String encode_template_name = ".encode.tpl";

    /**
     * An empty path gets a fresh, uncached template with zero counts and a null file. A template
     * that failed to load is cached like any other, so it is not reread until the next reset.
     */
    public static EncodeTemplate tpl(String tpl) {
        if (WebUtil.empty(tpl)) return new EncodeTemplate();
        String key = "encode_tpl_" + tpl;
        EncodeTemplate result = getCache(key, EncodeTemplate.class);
        if (result != null) return result;
        result = new EncodeTemplate().load(tpl);
        return setCache(key, result);
    }

    public static final int type_video = 1;
    public static final int type_subtitle = 2;
    public static final int type_logo = 3;

    public static final String[] encode_video_types = new String[]{"wmv", "asf", "mpg", "mov", "mkv", "flv", "ts", "mp4"
            , "vob"};
    public static final String[] encode_subtitle_types = new String[]{"srt", "sub", "idx"};
    public static final String[] encode_logo_types = new String[]{"jpg", "bmp", "png", "tif", "gif"};

    /**
     * Non-cloud groups take only videos; cloud groups also take subtitles and logos.
     */
    public static boolean valid(boolean cloud, int type) {
        if (cloud) return (type == type_video || type == type_subtitle || type == type_logo);
        else return (type == type_video);
    }

    // Returns {type, key}; type is -1 and key empty when the name matches no known extension.
    public static String[] scan(int cloud_key_len, String name, String[] video_exts) {
        int type = type_video;
        // Video extensions are tried first with the caller's key length; a negative cloud_key_len
        // stops the search there, otherwise subtitles and then logos are tried with key length 0.
        // With key length 3, "show001.mp4" gives {"1","show"} and "show.srt" gives {"2","show"}.
        String key = accept(cloud_key_len, name, (video_exts == null || video_exts.length == 0) ? encode_video_types : video_exts);
        if (WebUtil.empty(key)) {
            if (cloud_key_len >= 0) {
                type = type_subtitle;
                key = accept(0, name, encode_subtitle_types);
                if (WebUtil.empty(key)) {
                    type = type_logo;
                    key = accept(0, name, encode_logo_types);
                    if (WebUtil.empty(key)) {
                        type = -1;
                        key = "";
                    }
                }
            } else {
                type = -1;
                key = "";
            }
        }
        // The type travels as a decimal string in slot 0.
        return new String[]{"" + type, key};
    }

    private static String accept(int cloud_key_len, String name, String[] exts) {
        if (WebUtil.empty(name) || exts == null || exts.length == 0) return "";
        String ext = FilenameUtils.getExtension(name);
        boolean accept = ext(ext, exts);
        if (!accept) return "";
        // The key is the name minus the dot, the extension and cloud_key_len trailing characters;
        // a negative length keeps the whole name, extension included. For "show001.mp4": length 3
        // gives 11-3-1-3 = 4, so "show"; length 0 gives "show001"; -1 gives "show001.mp4". A cut
        // that leaves nothing returns "", which callers read as no match.
        int pos = cloud_key_len >= 0 ? (name.length() - ext.length() - 1 - Math.max(0, cloud_key_len)) : name.length();
        return (pos > 0) ? name.substring(0, pos) : "";
    }

    private static boolean ext(String ext, String[] exts) {
        if (WebUtil.empty(ext)) return false;
        // Exact, case-sensitive comparison, so "MP4" does not match "mp4".
        for (String str : exts) if (str.equals(ext)) return true;
        return false;
    }

    public static String readFile(String file) {
        String result = "";
        if (WebUtil.empty(file)) return result;
        File f = new File(file);
        if (!f.exists()) return result;
        try {
            // Any read failure is swallowed and yields "", the same result as a missing file or an
            // empty path.
            result = FileUtils.readFileToString(f, "UTF-8");
        } catch (Exception e) {
        }
        return result;
    }

    public static void writeFile(String text, String file) {
        if (WebUtil.empty(file)) return;
        File f = new File(file);
        try {
            // Overwrites rather than appends; failures are printed, not thrown.
            FileUtils.writeStringToFile(f, WebUtil.unull(text), "UTF-8", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static File[] listFiles(File file, FileFilter filter) {
        File[] files = null;
        // A null argument, a non-directory or a failed listing yields an empty array instead of
        // null.
        if (file != null && file.isDirectory()) files = (filter == null) ? file.listFiles() : file.listFiles(filter);
        if (files == null) files = new File[0];
        // NAME_SYSTEM_COMPARATOR sorts by name with case sensitivity following the operating
        // system.
        if (files.length > 1) Arrays.sort(files, NameFileComparator.NAME_SYSTEM_COMPARATOR);
        return files;
    }

    protected static <T> T getCache(String key, Class<T> type) {
        // The class argument is not checked, so each key must be stored and read with one type.
        return (T) _cache.get(key);
    }

    protected static <T> T setCache(String key, T bean) {
        _cache.put(key, bean);
        return bean;
    }

}
