/*
 * Callbacks for an EncodeObserver scan pass: start and finish around the pass, plus check, ready
 * and delete for each task.
 */
package com.garlavo.iptv.web.tools.monitor;

import com.garlavo.iptv.web.tools.monitor.bean.EncodeTask;

public interface EncodeListener {

    void onScanStart(EncodeObserver source);

    void onScanFinish(EncodeObserver source);

    boolean onEncodeTaskCheck(EncodeTask task);

    void onEncodeTaskReady(EncodeTask task);

    void onEncodeTaskDelete(EncodeTask task);

}
