/*
 * Runs one scan pass over a watched root directory and reports to registered listeners.
 * checkAndNotify tells every listener the pass started. When both the root and mount directories
 * exist, it hands the listener list to an EncodeWalker built from the stored settings. It then
 * tells every listener the pass finished. MonitorThread calls initialize before its loop,
 * checkAndNotify on every cycle, and destroy when stopped while running; here those two hooks do
 * nothing.
 */
package com.garlavo.iptv.web.tools.monitor;

import com.garlavo.iptv.web.tools.monitor.bean.EncodeWalker;
import com.garlavo.iptv.web.util.WebUtil;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class EncodeObserver implements Serializable {
    private static final long serialVersionUID = 2591611500462573199L;

    /**
     * Copy-on-write, so listeners can be added or removed from another thread while a scan
     * iterates over them; the walker receives this same live list.
     */
    private final List<EncodeListener> _listeners = new CopyOnWriteArrayList<>();

    private static final Logger _logger = Logger.getLogger(EncodeObserver.class);

    private int _cloudKeyLen;
    private String _root;
    private String _rootMnt;
    private String _key;
    private String _validation;
    private String[] _videoExts;

    public EncodeObserver(int cloudKeyLen, String root) {
        this(cloudKeyLen, null, null, root, null, null);
    }

    public EncodeObserver(int cloudKeyLen, String key, String validation, String root, String rootMnt, String[] videoExts) {
        _cloudKeyLen = cloudKeyLen;
        _key = key;
        _validation = validation;
        _root = WebUtil.unull(root);
        // An empty mount path falls back to the root, so both directories tested in checkAndNotify
        // are then the same one.
        _rootMnt = WebUtil.empty(rootMnt) ? _root : rootMnt;
        // A null or empty array leaves _videoExts null; MonitorHelper.scan falls back to its
        // built-in video list for null or empty input.
        if (videoExts != null && videoExts.length > 0) _videoExts = videoExts;
    }

    public void addListener(EncodeListener listener) {
        if (listener != null) _listeners.add(listener);
    }

    public void removeListener(EncodeListener listener) {
        // Loops until remove returns false, so every duplicate registration of the listener is
        // dropped.
        if (listener != null) while (_listeners.remove(listener)) ;
    }

    public void initialize() {
    }

    public void destroy() {
    }

    public void checkAndNotify() {
        if (_logger.isDebugEnabled()) _logger.debug("scan start, " + "root|" + _root);
        for (EncodeListener listener : _listeners) listener.onScanStart(this);
        File root = new File(_root);
        File rootMnt = new File(_rootMnt);
        if (root.exists() && root.isDirectory() && rootMnt.exists() && rootMnt.isDirectory()) {
            EncodeWalker walker = new EncodeWalker(_cloudKeyLen, _key, _validation, _videoExts, null, root, root, rootMnt);
            walker.scan(_listeners);
        } else {
            _logger.info("monitor directory does not exist, " + "root|" + _root + "|" + "rootMnt|" + _rootMnt);
        }
        // Finish is sent even when the directories are missing, so each start is matched by a
        // finish unless the walker throws.
        for (EncodeListener listener : _listeners) listener.onScanFinish(this);
        if (_logger.isDebugEnabled()) _logger.debug("scan finish, " + "root|" + _root);
    }

    public String getRoot() {
        return _root;
    }

}
