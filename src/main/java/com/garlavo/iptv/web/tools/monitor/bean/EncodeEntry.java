/*
 * Collects the files of one encode job that share a key, checks them against their template, and
 * turns them into an EncodeTask or XML. Files are added with accept. normalize then trims or
 * rejects the group according to the template's video, subtitle and logo counts. buildTask and
 * output read the lists that normalize leaves. The id is created lazily, so the task and the XML
 * carry the same value.
 */
package com.garlavo.iptv.web.tools.monitor.bean;

import com.garlavo.iptv.web.tools.monitor.MonitorHelper;
import com.garlavo.iptv.web.util.WebUtil;
import com.garlavo.iptv.web.util.XmlOutput4j;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EncodeEntry {

    /**
     * Cloud groups are template-driven and may hold subtitles and a logo; other groups are valid
     * only with a single video.
     */
    private boolean cloud;
    private List<File> videos = new ArrayList<>();
    private List<File> subtitles = new ArrayList<>();
    private String id;
    private String key;
    private File tpl;
    private File logo;

    public EncodeEntry(boolean cloud, File tpl) {
        this(cloud, null, tpl);
    }

    public EncodeEntry(boolean cloud, String key, File tpl) {
        this.cloud = cloud;
        this.key = key;
        this.tpl = tpl;
    }

    public boolean accept(int type, String key, File file) {
        if (WebUtil.empty(key) || file == null) return false;
        // A null key at construction lets the first accepted file set it; after that only files
        // with an equal key join. Example: after taking a video keyed "show", the entry rejects a
        // subtitle keyed "news". A later logo replaces an earlier one.
        boolean accept = MonitorHelper.valid(cloud, type) && (this.key == null || this.key.equals(key));
        if (accept) {
            if (type == MonitorHelper.type_video) videos.add(file);
            else if (type == MonitorHelper.type_subtitle) subtitles.add(file);
            else if (type == MonitorHelper.type_logo) logo = file;
            this.key = key;
        }
        return accept;
    }

    public boolean normalize() {
        if (WebUtil.empty(key)) return false;
        // Non-cloud entries are valid only with exactly one video; the template is not consulted.
        if (!cloud) return (videos.size() == 1);
        if (tpl == null) return false;
        String file = tpl.getAbsolutePath();
        EncodeTemplate encode_tpl = MonitorHelper.tpl(file);
        // An empty file means the template could not be read or had no video placeholder.
        if (WebUtil.empty(encode_tpl.getFile())) return false;
        if (encode_tpl.getVideos() < videos.size()) {
            // Surplus videos are dropped from the end, keeping acceptance order: with 2 template
            // slots and 3 accepted videos, the first two remain.
            for (int i = videos.size() - 1; i >= encode_tpl.getVideos(); i--) videos.remove(i);
        } else if (encode_tpl.getVideos() > videos.size()) {
            return false;
        }
        // Subtitles and logo are cleared when the template has no slot for them and required when
        // it has one.
        if (encode_tpl.getSubtitles() == 0) subtitles.clear();
        else if (subtitles.size() == 0) return false;
        if (encode_tpl.getLogos() == 0) logo = null;
        else if (logo == null) return false;
        return true;
    }

    public void setId(String id) {
        // An empty id is replaced by a newly generated one rather than stored empty.
        this.id = WebUtil.empty(id) ? WebUtil.uuid2() : id;
    }

    private String getId() {
        if (WebUtil.empty(id)) id = WebUtil.uuid2();
        return id;
    }

    public EncodeTask buildTask(File root) {
        int size = videos.size();
        EncodeTask task = new EncodeTask();
        // With no root or no video, the task is returned with every field null.
        if (root == null || size < 1) return task;
        String rootPath = root.getAbsolutePath();
        // The extra one skips the separator after the root, so substring(length) yields a
        // root-relative path.
        int length = rootPath.length() + 1;
        File video = videos.get(0);
        if (cloud) {
            if (tpl == null) {
                task.setTemplateFile("");
                task.setJobDetail("");
            } else {
                String rel_path = "";
                String file_tpl = tpl.getAbsolutePath();
                EncodeTemplate encode_tpl = MonitorHelper.tpl(file_tpl);
                String jobDetail = encode_tpl.getContent();
                for (int i = 1; i <= encode_tpl.getVideos(); i++) {
                    File file_video = (i <= size) ? videos.get(i - 1) : null;
                    if (i == 1) {
                        // The relative folder comes from the first video only. For root "/data"
                        // and video "/data/show/ep.mp4", the parent "/data/show" has 10
                        // characters, more than 6, so rel_path becomes "show" plus the separator;
                        // a video directly in the root gives "".
                        rel_path = (file_video == null) ? "" : file_video.getParent();
                        rel_path = (rel_path.length() <= length) ? "" : rel_path.substring(length);
                        if (!WebUtil.empty(rel_path) && !rel_path.endsWith(File.separator)) {
                            rel_path += File.separator;
                        }
                    }
                    String name = (file_video == null) ? "" : file_video.getName();
                    int pos = name.lastIndexOf(".");
                    if (pos != -1) name = name.substring(0, pos);
                    String path = (file_video == null) ? "" : file_video.getAbsolutePath();
                    // Template slots beyond the accepted videos get empty values. In the example,
                    // name_video1 becomes "show/ep", sname_video1 "ep" and video1 the absolute
                    // path.
                    jobDetail = WebUtil.substituteParam("name_video" + i, rel_path + name, jobDetail);
                    jobDetail = WebUtil.substituteParam("sname_video" + i, name, jobDetail);
                    jobDetail = WebUtil.substituteParam("video" + i, path, jobDetail);
                }
                jobDetail = WebUtil.substituteParam("video_key", rel_path + key, jobDetail);
                jobDetail = WebUtil.substituteParam("video_skey", key, jobDetail);
                size = subtitles.size();
                jobDetail = WebUtil.substituteParam("subtitle", (size > 0) ? subtitles.get(0).getAbsolutePath() : null
                        , jobDetail);
                jobDetail = WebUtil.substituteParam("sub_chn", (size > 0) ? subtitles.get(0).getAbsolutePath() : null
                        , jobDetail);
                // sub_chn takes the first subtitle and sub_eng the last, so with one subtitle both
                // name the same file.
                jobDetail = WebUtil.substituteParam("sub_eng", (size > 0) ? subtitles.get(size - 1).getAbsolutePath() : null
                        , jobDetail);
                jobDetail = WebUtil.substituteParam("logo", (logo != null) ? logo.getAbsolutePath() : null,
                        jobDetail);
                // The template path is cut by the root's length, so the template must sit under
                // root.
                task.setTemplateFile(file_tpl.substring(length));
                task.setJobDetail(jobDetail);
            }
        } else {
            // Non-cloud tasks carry the video path relative to root, e.g. "show/ep.mp4" in the
            // example above.
            task.setVideoFile(video.getAbsolutePath().substring(length));
        }
        task.setId(getId());
        task.setVideoName(video.getName());
        task.setRootPath(rootPath);
        return task;
    }

    public boolean sameas(List<String> names) {
        if (names == null || names.size() == 0) return false;
        // Compares names as a multiset and consumes the caller's list: each match removes one
        // occurrence, so a true result leaves the list empty.
        int size = videos.size() + subtitles.size() + ((logo != null) ? 1 : 0);
        if (names.size() != size) return false;
        for (File f : videos) check(f.getName(), names);
        for (File f : subtitles) check(f.getName(), names);
        if (logo != null) check(logo.getName(), names);
        return (names.size() == 0);
    }

    private void check(String name, List<String> names) {
        if (WebUtil.empty(name)) return;
        for (String str : names) {
            if (name.equals(str)) {
                names.remove(str);
                return;
            }
        }
    }

    public void output(XmlOutput4j xop) {
        // Files are written by name only, in video, subtitle, logo order.
        xop.openTag("task", new String[]{"id", "key"}, new String[]{getId(), key});
        for (File f : videos) xop.appendTag(true, "file", f.getName(), null, null);
        for (File f : subtitles) xop.appendTag(true, "file", f.getName(), null, null);
        if (logo != null) xop.appendTag(true, "file", logo.getName(), null, null);
        xop.closeTag();
    }

    public String getKey() {
        return key;
    }

}
