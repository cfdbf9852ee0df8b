/*
 * Background loop that runs every registered EncodeObserver's scan, sleeps _interval milliseconds
 * and repeats until terminate is called. The volatile _running and _terminated flags carry the
 * stop request from the calling thread to the loop. terminate then waits for the loop with join
 * and destroys the observers.
 */
package com.garlavo.iptv.web.tools.monitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MonitorThread extends Thread {

    private final long _interval;
    /**
     * Copy-on-write, so observers can be changed while the loop iterates over them.
     */
    private final List<EncodeObserver> _observers = new CopyOnWriteArrayList<>();

    private volatile boolean _running = false;
    private volatile boolean _terminated = false;

    public MonitorThread(long interval, EncodeObserver observer) {
        _interval = interval;
        addObserver(observer);
    }

    public void addObserver(EncodeObserver observer) {
        if (observer != null) _observers.add(observer);
    }

    public void removeObserver(EncodeObserver observer) {
        if (observer != null) while (_observers.remove(observer)) ;
    }

    public synchronized void terminate() throws InterruptedException {
        terminate(_interval);
    }

    public synchronized void terminate(long stopInterval) throws InterruptedException {
        // Before run has set _running, this only marks the thread, so run ends at once.
        _terminated = true;
        if (!_running) return;
        _running = false;
        // Waits at most stopInterval ms (0 waits without limit). The loop sees the flag only
        // between passes or after its sleep, and destroy runs even if the wait times out.
        join(stopInterval);
        for (EncodeObserver observer : _observers) observer.destroy();
    }

    @Override
    public void run() {
        if (_running) return;
        for (EncodeObserver observer : _observers) observer.initialize();
        // Stays false when terminate came first, so the loop never starts, though initialize has
        // already run.
        _running = !_terminated;
        while (_running) {
            MonitorHelper.resetCache();
            for (EncodeObserver observer : _observers) observer.checkAndNotify();
            if (!_running) break;
            MonitorHelper.resetCache();
            try {
                sleep(_interval);
            } catch (Exception ignored) {
            }
        }
    }

}
