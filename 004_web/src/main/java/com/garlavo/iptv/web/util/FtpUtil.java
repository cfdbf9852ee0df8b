package com.garlavo.iptv.web.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamListener;

public final class FtpUtil {

    private final static Log _logger = LogFactory.getLog("web.FtpUtil");


    public static boolean ftpUpload(final boolean keepalive, final String srcFile, String ftpFile,
                                    final FTPClient ftp, final CopyStreamListener listener) {
        if (!(WebUtil.empty(srcFile) || WebUtil.empty(ftpFile) || (ftp == null) || !ftp.isConnected())) {
            ftpFile = WebUtil.path0(true, ftpFile);
            if (ftpFile.endsWith("/")) {
                String src = WebUtil.path0(true, srcFile);
                int pos = src.lastIndexOf("/");
                // A remote name ending in a slash is treated as a directory and gets the local
                // file name, e.g. "/tmp/a.ts" to "/up/" stores "/up/a.ts".
                ftpFile += pos == -1 ? src : src.substring(pos + 1);
            }

            boolean flag = false;
            InputStream input = null;
            try {
                // Zero covers both a name with no slash and one whose only slash is the leading
                // one, so no directory is created for a top-level file.
                int pos = ftpFile.contains("/") ? ftpFile.lastIndexOf("/") : 0;
                if (pos != 0) mkdir(ftpFile.substring(0, pos), ftp);
                // mkdir leaves the working directory at the last directory it entered, so this
                // returns to the root before the name is resolved.
                cwd("/", ftp);
                ftp.setFileType(FTP.BINARY_FILE_TYPE);
                input = new FileInputStream(srcFile);
                if (listener != null) ftp.setCopyStreamListener(listener);
                // Each UTF-8 byte of the remote name becomes one char of the string handed to
                // storeFile.
                flag = ftp.storeFile(new String(ftpFile.getBytes("UTF-8"), "ISO-8859-1"), input);
            }
            catch (Exception e) {
                if (_logger.isDebugEnabled()) _logger.debug("FTP upload exception, " + e);
            }
            finally {
                WebUtil.closeIn(input);
                // With keepalive the session stays open for the caller to reuse; otherwise it is
                // logged out and disconnected whatever the result.
                if (keepalive) {
                    try { ftp.noop(); } catch (Exception e) {}
                }
                else {
                    try { ftp.logout(); } catch (Exception e) { }
                    disconnect(ftp);
                }
            }
            return flag;
        }
        return false;
    }

    public static boolean ftpDownload(final boolean keepalive, String ftpFile, String destFile,
                                      final FTPClient ftp, final CopyStreamListener listener) {
        if (!(WebUtil.empty(destFile) || WebUtil.empty(ftpFile) || (ftp == null) || !ftp.isConnected())) {
            ftpFile = WebUtil.path0(true, ftpFile);
            String sep = WebUtil.sep(WebUtil.unix(destFile));
            // A destination ending in its own separator is a directory, and the remote file name
            // is appended to it.
            if (destFile.endsWith(sep)) {
                int pos = ftpFile.lastIndexOf("/");
                destFile += pos == -1 ? ftpFile : ftpFile.substring(pos + 1);
            }

            boolean flag = false;
            OutputStream output = null;
            try {
                ftpFile = new String(ftpFile.getBytes("UTF-8"), "ISO-8859-1");
                long size = size(ftpFile, ftp);
                // -1 means the remote name is missing, is not a regular file or could not be
                // listed; no local file is created then.
                if (size != -1L) {
                    ftp.setFileType(FTP.BINARY_FILE_TYPE);
                    output = new FileOutputStream(destFile);
                    if (listener != null) ftp.setCopyStreamListener(listener);
                    flag = ftp.retrieveFile(ftpFile, output);
                }
            }
            catch (Exception e) {
                if (_logger.isDebugEnabled()) _logger.debug("FTP download exception, " + e);
            }
            finally {
                WebUtil.closeOut(output);
                if (keepalive) {
                    try { ftp.noop(); } catch (Exception e) {}
                }
                else {
                    try { ftp.logout(); } catch (Exception e) { }
                    disconnect(ftp);
                }
            }
            return flag;
        }
        return false;
    }


    /**
     * Returns null for an empty server, a non-positive reply or any connect exception; a port of
     * zero or less uses the default FTP port.
     */
    public static FTPClient connect(int port, final String server) {
        if (WebUtil.empty(server)) return null;

        FTPClient ftp = new FTPClient();
        // Non-positive values turn off control-channel keepalive during long transfers.
        ftp.setControlKeepAliveTimeout(-1L);
        ftp.setControlKeepAliveReplyTimeout(-1);
        ftp.setControlEncoding("UTF-8");
        ftp.setConnectTimeout(10000);                                   // 10 * 1000
        ftp.setDataTimeout(21600000);                                   // 6 * 3600 * 1000
        try {
            if (port > 0)
                ftp.connect(server, port);
            else
                ftp.connect(server);
            // Connecting resets the data-connection mode, so passive mode has to be set after
            // connect, not before.
            ftp.enterLocalPassiveMode();
            ftp.setSoTimeout(21600000);
            int reply = ftp.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                disconnect(ftp);
                ftp = null;
                _logger.error("FTP ERROR connection, server|" + server + "|port|" + port);
            }
        }
        catch (Exception e) {
            disconnect(ftp);
            ftp = null;
            if (_logger.isDebugEnabled()) _logger.debug("FTP connect exception, " + e);
        }
        return ftp;
    }

    public static boolean login(final String user, final String pwd, final FTPClient ftp) {
        if (WebUtil.empty(user) || WebUtil.empty(pwd) || (ftp == null) || !ftp.isConnected()) return true;

        try {
            if (ftp.login(user, pwd)) return true;
            // Logs out after a rejected login but leaves the connection open.
            ftp.logout();
        }
        catch (Exception e) {
            if (_logger.isDebugEnabled()) _logger.debug("FTP login exception, " + e);
        }
        return false;
    }

    public static void disconnect(final FTPClient ftp) {
        if (ftp == null) return;

        if (ftp.isConnected()) {
            try { ftp.disconnect(); } catch (Exception e) { }
        }
    }

    public static boolean mkdir(String path, final FTPClient ftp) {
        if ((WebUtil.empty(path) || (ftp == null)) || !ftp.isConnected()) return false;

        path = WebUtil.path0(true, path);
        if (!path.endsWith("/")) path += "/";
        boolean success = true;
        String dir = path.substring(0, path.lastIndexOf("/") + 1);
        // An existing directory returns at once, and the working directory is left inside it.
        if (dir.equals("/") || cwd(dir, ftp)) return success;

        int start = 0;
        // Absolute paths are walked from the root one segment at a time, e.g. "/a/b/" visits "a"
        // then "b", creating each missing one.
        if (dir.startsWith("/")) {
            start = 1;
            cwd("/", ftp);
        }
        int end = dir.indexOf("/", start);
        do {
            String cur = new String(path.substring(start, end));
            if (!cwd(cur, ftp)) {
                if (!mkd(cur, ftp)) {
                    success = false;
                    break;
                }
                else {
                    cwd(cur, ftp);
                }
            }
            start = end + 1;
            end = dir.indexOf("/", start);
        } while (end > start);
        return success;
    }

    public static boolean rmdir(String path, final FTPClient ftp) {
        if ((WebUtil.empty(path) || (ftp == null)) || !ftp.isConnected()) return false;

        path = WebUtil.path0(true, path);
        try {
            return FTPReply.isPositiveCompletion(ftp.rmd(path));
        }
        catch (Exception e) {
            if (_logger.isDebugEnabled()) _logger.debug("FTP rmd exception, " + e);
        }
        return false;
    }

    public static boolean delete(final String file, final FTPClient ftp) {
        if ((WebUtil.empty(file) || (ftp == null)) || !ftp.isConnected()) return false;

        try {
            return FTPReply.isPositiveCompletion(ftp.dele(file));
        }
        catch (Exception e) {
            if (_logger.isDebugEnabled()) _logger.debug("FTP delete exception, " + e);
        }
        return false;
    }

    /**
     * Uses MLST, so it needs a server that supports it; -1 on any failure.
     */
    public static long size(final String file, final FTPClient ftp) {
        if ((WebUtil.empty(file) || (ftp == null)) || !ftp.isConnected()) return -1L;

        FTPFile ff = null;
        try {
            ff = ftp.mlistFile(file);
        }
        catch (Exception e) {
            if (_logger.isDebugEnabled()) _logger.debug("FTP size exception, " + e);
        }
        return (ff == null || !ff.isFile()) ? -1L : ff.getSize();
    }

    private static boolean cwd(final String dir, final FTPClient ftp) {
        if (WebUtil.empty(dir) || (ftp == null) || !ftp.isConnected()) return false;

        try {
            return FTPReply.isPositiveCompletion(ftp.cwd(dir));
        }
        catch (Exception e) {
            if (_logger.isDebugEnabled()) _logger.debug("FTP cwd exception, " + e);
        }
        return false;
    }

    private static boolean mkd(final String dir, final FTPClient ftp) {
        if (WebUtil.empty(dir) || (ftp == null) || !ftp.isConnected()) return false;

        try {
            return FTPReply.isPositiveCompletion(ftp.mkd(dir));
        }
        catch (Exception e) {
            if (_logger.isDebugEnabled()) _logger.debug("FTP mkd exception, " + e);
        }
        return false;
    }

    public static FTPFile[] list(final boolean only_dir, final String path, final FTPClient ftp) {
        if (WebUtil.empty(path) || (ftp == null) || !ftp.isConnected()) return null;

        try {
            return only_dir ? ftp.listDirectories(path) : ftp.listFiles(path);
        }
        catch (Exception e) {
            if (_logger.isDebugEnabled()) _logger.debug("FTP list exception, " + e);
        }
        return null;
    }

    /**
     * Subdirectories are emptied recursively first; with only_sub_dir the files and the directory
     * itself are kept.
     */
    public static boolean del(final boolean only_sub_dir, final String path, final FTPClient ftp) {
        if (WebUtil.empty(path) || (ftp == null) || !ftp.isConnected()) return false;

        try {
            FTPFile[] subs = list(true, path, ftp);
            if ((subs != null) && (subs.length > 0)) {
                for (FTPFile sub : subs) {
                    del(false, path + "/" + sub.getName(), ftp);
                }
                // Pauses 300 ms between removal phases.
                WebUtil.sleep(300L);
            }
            if (only_sub_dir) return true;
            subs = list(false, path, ftp);
            if ((subs != null) && (subs.length > 0)) {
                for (FTPFile sub : subs) {
                    ftp.deleteFile(path + "/" + sub.getName());
                }
                WebUtil.sleep(300L);
            }
            ftp.removeDirectory(path);
            WebUtil.sleep(300L);
        }
        catch (Exception e) {
            if (_logger.isDebugEnabled()) _logger.debug("FTP del exception, " + e);
        }
        return true;
    }

    public static void close(final FTPClient ftp) {
        // A null client throws here, which is swallowed, and disconnect ignores null.
        try { ftp.logout(); } catch (Exception e) { }
        disconnect(ftp);
    }


    public static String[] parseFtpUrl(final String url) {
        // Invalid input yields five nulls, never a null array.
        if (WebUtil.empty(url) || (url.length() < 7) || !url.toLowerCase().startsWith("ftp://")) return new String[]{null, null, null, null, null};

        String[] arr = new String[5];
        String uri = url.substring(6);
        int pos = uri.indexOf("/");
        // The path keeps its leading slash and is null when the URL has none.
        arr[4] = pos == -1 ? null : uri.substring(pos);
        if (pos != -1) uri = uri.substring(0, pos);
        pos = uri.indexOf("@");
        if (pos == -1) {
            arr[2] = null;
            arr[3] = null;
        }
        else {
            String userInfo = uri.substring(0, pos);
            uri = uri.substring(pos + 1);
            pos = userInfo.indexOf(":");
            arr[2] = pos == -1 ? userInfo : userInfo.substring(0, pos);
            // A user without a colon has a null password.
            arr[3] = pos == -1 ? null : userInfo.substring(pos + 1);
        }
        pos = uri.indexOf(":");
        arr[1] = pos == -1 ? uri : uri.substring(0, pos);
        arr[0] = pos == -1 ? null : uri.substring(pos + 1);
        return arr;
    }
}
