/*
 * Logs every encode listener callback at debug level for manual runs, and approves each check
 * request, so every task that builds a root path goes on to ready.
 */
package test;

import com.garlavo.iptv.web.tools.monitor.EncodeListener;
import com.garlavo.iptv.web.tools.monitor.EncodeObserver;
import com.garlavo.iptv.web.tools.monitor.bean.EncodeTask;

import org.apache.log4j.Logger;

public class EncodeMonitorTestAdaptor implements EncodeListener {

	private static final Logger _logger = Logger.getLogger(EncodeMonitorTestAdaptor.class);

	@Override
	public boolean onEncodeTaskCheck(EncodeTask task) {
		// Check and delete log the short text form, while ready logs toText(true).
		_logger.debug("Task Check - " + task.toText(false));
		return true;
	}

	@Override
	public void onEncodeTaskReady(EncodeTask task) {
		_logger.debug("Task Ready - " + task.toText(true));
	}

	@Override
	public void onEncodeTaskDelete(EncodeTask task) {
		_logger.debug("Task Delete - " + task.toText(false));
	}

	@Override
	public void onScanStart(EncodeObserver observer) {
		_logger.debug("Scan Start - " + observer.getRoot());
	}

	@Override
	public void onScanFinish(EncodeObserver observer) {
		_logger.debug("Scan Finish - " + observer.getRoot());
	}

}
