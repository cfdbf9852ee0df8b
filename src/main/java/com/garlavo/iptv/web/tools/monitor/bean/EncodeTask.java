/*
 * Holds one encode job as EncodeEntry.buildTask fills it: id, video name, root path, and either a
 * root-relative video file for plain jobs or a template path with substituted job detail for cloud
 * jobs.
 */
package com.garlavo.iptv.web.tools.monitor.bean;

public class EncodeTask {

    private String id;
    private String videoName;
    private String videoFile;
    private String templateFile;
    private String jobDetail;
    private String rootPath;

    /**
     * Builds a pipe-separated log line; job detail is appended only when asked, since it holds the
     * whole substituted template text.
     */
    public String toText(boolean detail) {
        return "rootPath|" + rootPath + "|" + "id|" + id + "|" + "videoName|" + videoName + "|" + "videoFile|" +
                videoFile + "|" + "templateFile|" + templateFile + (detail ? ("|jobDetail|" + jobDetail) : "");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getVideoFile() {
        return videoFile;
    }

    public void setVideoFile(String videoFile) {
        this.videoFile = videoFile;
    }

    public String getTemplateFile() {
        return templateFile;
    }

    public void setTemplateFile(String templateFile) {
        this.templateFile = templateFile;
    }

    public String getJobDetail() {
        return jobDetail;
    }

    public void setJobDetail(String jobDetail) {
        this.jobDetail = jobDetail;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

}
