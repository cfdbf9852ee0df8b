/*
 * Starts a background monitor thread over one storage root in local mode with a 30-second
 * interval, sending every callback to the logging adaptor.
 */
package test;

import com.garlavo.iptv.web.tools.monitor.EncodeListener;
import com.garlavo.iptv.web.tools.monitor.EncodeObserver;
import com.garlavo.iptv.web.tools.monitor.MonitorThread;

import org.apache.log4j.xml.DOMConfigurator;

public class TestEncodeMonitor {

	public static void main(String[] args) {
		// The log4j path is relative, so the program must be started from the directory that
		// contains lib.
		DOMConfigurator.configure("lib/log4j.xml");

		TestEncodeMonitor tester = new TestEncodeMonitor();
		// -1 runs in local mode, so no template is needed. The root to watch is the first argument.
		String root = args.length > 0 ? args[0] : "\\\\172.16.0.24\\storage\\dev\\encode-monitor-88";
		tester.monitor(-1, 30, "abc", root, new EncodeMonitorTestAdaptor());
	}

	protected void monitor(int cloudKeyLen, int interval, String key, String root, EncodeListener listener) {
		String[] videoExts = null;

		EncodeObserver observer = new EncodeObserver(cloudKeyLen, key, null, root, null, videoExts);
		observer.addListener(listener);

		// The interval in seconds becomes milliseconds as a long, e.g. 30 becomes 30000.
		new MonitorThread(interval * 1000L, observer).start();
	}
}
