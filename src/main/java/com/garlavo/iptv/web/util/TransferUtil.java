/*
 * Moves one file from a source to a destination, where each side is an http or ftp URL or a local
 * path, retrying failed attempts after a pause. Each attempt stores its open connection or stream
 * in _conn, and terminate0 closes it in a finally block. terminate may be called from another
 * thread: it sets _stop so no new attempt begins, then closes whatever is open. _time receives the
 * formatted start time of the attempt that succeeded.
 */
package com.garlavo.iptv.web.util;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPClient;

/**
 * file transfer between different protocol: file/ftp/http
 */
public class TransferUtil {

    public String _src;
    public String _dest;
    public String _time = "";

    private boolean _rename;
    /**
     * Tells terminate0 whether to read the scheme from _src or from _dest, so the cast matches the
     * object stored in _conn.
     */
    private boolean _download;
    /**
     * Volatile because terminate writes it while a transfer loop reads it on another thread.
     */
    private volatile boolean _stop;
    private Object _conn;

    private static final Log _logger = LogFactory.getLog("web.TransferUtil");

    /**
     * init path mode
     */
    public TransferUtil(boolean rename, String src, String dest) {

        _rename = rename;
        _src = WebUtil.path0(src);
        // An empty dest leaves _dest null, so download and upload return false at once.
        if (!WebUtil.empty(dest)) _dest = WebUtil.path0(dest);
    }

    public boolean download(int retries) {

        _download = true;
        if (WebUtil.empty(_src) || WebUtil.empty(_dest)) return false;

        String[] arr;
        boolean success = false;
        int retry = -1;
        // The label is used only in log messages.
        String cmd = WebUtil.isFilePath(_src) ? "copy" : "download";
        // The first pass always runs, then up to retries more unless stopped: retries of 2 gives
        // up to three attempts.
        while (++retry <= 0 || (retry <= retries && !_stop)) {

            // Waits 30 seconds before each retry; an interrupt is swallowed and the retry goes
            // ahead.
            if (retry > 0) {
                try {
                    Thread.sleep(30 * 1000L);
                    _logger.info(cmd + " fail, retry|" + retry + "|src|" + _src + "|dest|"
                            + _dest);
                } catch (Exception e) {}
            }

            try {

                // Checked again after the pause so a stop requested during the wait skips the
                // attempt.
                if (_stop) break;
                long time = System.currentTimeMillis();
                long size = 0;

                if (_src.startsWith("http")) {

                    HttpURLConnection hc = HttpUtil.connect(_src, null, null);
                    _conn = hc;
                    // A missing Content-Length header or a null connection gives 0, which turns
                    // off the size check below.
                    size = hc == null ? 0 : WebUtil
                            .str2long(hc.getHeaderField("Content-Length"), 0);
                    success = HttpUtil.url2file(null, _dest, hc, null);

                } else if (_src.startsWith("ftp")) {

                    arr = FtpUtil.parseFtpUrl(_src);
                    // Gives up entirely, not just this attempt, when the URL yields fewer than
                    // five parts. arr[0] becomes the int given to connect, arr[2] and arr[3] go to
                    // login, and arr[4] is the remote path.
                    if (arr == null || arr.length < 5) break;

                    FTPClient ftp = FtpUtil.connect(WebUtil.str2int(arr[0]), arr[1]);
                    _conn = ftp;
                    FtpUtil.login(arr[2], arr[3], ftp);
                    size = FtpUtil.size(arr[4], ftp);
                    success = FtpUtil.ftpDownload(false, arr[4], _dest, ftp, null);

                } else {

                    // file
                    //  when renaming, copy into a .tmp file first
                    String dest = _dest + (_rename ? ".tmp" : "");
                    FileUtil.createFile(dest);

                    FileInputStream input = new FileInputStream(_src);
                    _conn = input;
                    size = new File(_src).length();
                    success = FileUtil.copyFile2(input, dest, null);

                    // move the tmp file to dest; the old dest is removed only once the copy is whole
                    File f = FileUtil.exist(1, dest);
                    // The old _dest is deleted only after a complete copy, so a failed copy leaves
                    // it untouched.
                    if (f != null && _rename && success) {
                        FileUtil.delete(_dest);
                        success = f.renameTo(new File(_dest));
                    }
                }

                // check result
                if (success) {

                    long size2 = new File(_dest).length();
                    // With Content-Length 1000 but 900 bytes on disk, the attempt counts as failed
                    // and the loop retries.
                    if (size > 0 && size != size2) {

                        success = false;
                        _logger.info("download size wrong, contentLength|" + size + "|downlod|"
                                + size2 + "|src|" + _src + "|dest|" + _dest);
                    }

                    _time = WebUtil.time2str(time);
                }
            } catch (Exception e) {
            } finally {
                // Closing here each time means the next attempt always opens a fresh connection.
                terminate0();
            }

            if (success) break;
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(cmd + " " + (success ? "done" : "fail") + ", time|" + _time
                    + "|src|" + _src + "|dest|" + _dest);
        }
        return success;
    }

    public boolean upload(int retries) {

        _download = false;
        if (WebUtil.empty(_src) || WebUtil.empty(_dest)) return false;

        String[] arr;
        boolean success = false;
        int retry = -1;
        String cmd = WebUtil.isFilePath(_dest) ? "copy" : "upload";
        while (++retry <= 0 || (retry <= retries && !_stop)) {

            if (retry > 0) {
                try {
                    // Upload retries wait 15 seconds instead of 30.
                    Thread.sleep(15 * 1000L);
                    _logger.info(cmd + " fail, retry|" + retry + "|src|" + _src + "|dest|"
                            + _dest);
                } catch (Exception e) {}
            }

            try {

                if (_stop) break;
                long time = System.currentTimeMillis();

                if (_dest.startsWith("http")) {
                } else if (_dest.startsWith("ftp")) {

                    arr = FtpUtil.parseFtpUrl(_dest);
                    if (arr == null || arr.length < 5) break;

                    FTPClient ftp = FtpUtil.connect(WebUtil.str2int(arr[0]), arr[1]);
                    _conn = ftp;
                    FtpUtil.login(arr[2], arr[3], ftp);

                    // Sends the local _src to the remote path arr[4].
                    success = FtpUtil.ftpUpload(false, _src, arr[4], ftp, null);
                } else {
                }

                // check result
                if (success) _time = WebUtil.time2str(time);
            } catch (Exception e) {
            } finally {
                terminate0();
            }

            if (success) break;
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(cmd + " " + (success ? "done" : "fail") + ", time|" + _time
                    + "|src|" + _src + "|dest|" + _dest);
        }
        return success;
    }

    /**
     * terminate the current transfer
     */
    public void terminate() {
        // _stop is set first so the loop will not start another attempt once the current
        // connection is closed.
        _stop = true;
        terminate0();
    }

    private void terminate0() {

        // Returns early when there is nothing to close or a path was never set.
        if (_conn == null || _src == null || _dest == null) return;

        if (_download) {
            if (_src.startsWith("http")) {
                try {
                    ((HttpURLConnection)_conn).disconnect();
                } catch (Exception e) {}
            } else if (_src.startsWith("ftp")) {
                try {
                    FtpUtil.disconnect((FTPClient)_conn);
                } catch (Exception e) {}
            } else {
                try {
                    ((FileInputStream)_conn).close();
                } catch (Exception e) {}
            }
        } else {
            if (_dest.startsWith("http")) {
                try {
                    ((HttpURLConnection)_conn).disconnect();
                } catch (Exception e) {}
            } else if (_dest.startsWith("ftp")) {
                try {
                    FtpUtil.disconnect((FTPClient)_conn);
                } catch (Exception e) {}
            }

        }

        // Cleared so a second call, such as terminate after the finally block, does nothing.
        _conn = null;
    }
}
