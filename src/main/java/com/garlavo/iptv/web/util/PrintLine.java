/*
 * Holds one timed entry keyed by its start time and uuid. end() later records the end time and
 * builds a message showing both times. A printed flag lets callers mark the entry once it has been
 * output.
 */
package com.garlavo.iptv.web.util;

class PrintLine {

    private long start;
    private String uuid;
    private long end;
    private String msg;
    private boolean printed;

    public PrintLine(long start, String uuid) {
        this.start = start;
        this.uuid = uuid;
    }

    public void end(long end, String msg) {
        this.end = end;
        // The message shows both times through DateUtil.strlz, then the caller's text after a
        // comma.
        this.msg = DateUtil.strlz(start) + " ~ " + DateUtil.strlz(end) + ", " + msg;
    }

    public boolean hituuid(String uuid) {
        return uuid.equals(this.uuid);
    }

    public int comp(long time) {
        // An end below 1 means end() has not set it yet. For time 15: start 20 gives 1 with no
        // end, or 3 with one; start 10 with no end gives 2; start 10 with end 20 gives 4; start 10
        // with end 12 gives 5.
        if (start > time) return end < 1 ? 1 : 3;
        else return end < 1 ? 2 : (end >= time ? 4 : 5);
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isPrinted() {
        return printed;
    }

    public void setPrinted(boolean printed) {
        this.printed = printed;
    }
}
