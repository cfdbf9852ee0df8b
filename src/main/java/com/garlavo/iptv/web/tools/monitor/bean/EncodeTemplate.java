/*
 * Reads a template file and counts its video, subtitle and logo placeholders, which EncodeEntry
 * compares with the files it collected. load parses the text and selects the src attributes of
 * body ref elements and of their subtitle and logo children. It passes each set to tokens. The raw
 * text is kept as content for substitution in EncodeEntry.buildTask.
 */
package com.garlavo.iptv.web.tools.monitor.bean;

import com.garlavo.iptv.web.tools.monitor.MonitorHelper;
import com.garlavo.iptv.web.vos.util.VosParseUtil;
import com.garlavo.iptv.web.util.WebUtil;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Node;

public class EncodeTemplate {

    private int videos;
    private int subtitles;
    private int logos;
    private String file;
    private String content;

    public EncodeTemplate load(String tpl) {
        // An empty path or text that does not parse leaves every count zero and the file null.
        if (WebUtil.empty(tpl)) return this;
        String smil = MonitorHelper.readFile(tpl);
        Node node = VosParseUtil.parseRoot(smil);
        if (node == null) return this;
        this.videos = tokens(node.selectNodes("//body//ref/@src"));
        // A template without a video placeholder stops here with the file still null, which
        // EncodeEntry.normalize treats as unusable.
        if (this.videos <= 0) return this;
        this.subtitles = tokens(node.selectNodes("//body//ref/subtitle/@src"));
        this.logos = tokens(node.selectNodes("//body//ref/logo/@src"));
        this.file = tpl;
        this.content = smil;
        return this;
    }

    // Counts the distinct ${...} placeholders found in the attribute values.
    private int tokens(List<Attribute> nodes) {
        if (nodes == null) return 0;
        List<String> list = new ArrayList<>();
        String key1 = "${";
        String key2 = "}";
        int pos1 = -1;
        int pos2 = -1;
        int s1 = key1.length();
        int s2 = key2.length();
        for (Attribute attr : nodes) {
            String value = attr.getValue();
            pos1 = value.indexOf(key1, pos1);
            pos2 = value.indexOf(key2, pos2);
            while (pos1 != -1 && pos2 != -1) {
                // Each token is the text between a "${" and the following "}": "${video1}" gives
                // "video1". Refs holding ${video1} and ${video2} count 2; the same placeholder in
                // two refs counts once.
                String token = value.substring(pos1 + s1, pos2);
                if (!list.contains(token)) list.add(token);
                pos1 = value.indexOf(key1, pos1 + s1);
                pos2 = value.indexOf(key2, pos2 + s2);
            }
        }
        return list.size();
    }

    public int getVideos() {
        return videos;
    }

    public void setVideos(int videos) {
        this.videos = videos;
    }

    public int getSubtitles() {
        return subtitles;
    }

    public void setSubtitles(int subtitles) {
        this.subtitles = subtitles;
    }

    public int getLogos() {
        return logos;
    }

    public void setLogos(int logos) {
        this.logos = logos;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

}
