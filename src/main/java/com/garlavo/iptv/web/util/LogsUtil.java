/*
 * Pairs start and end records by uuid and logs each finished record with a count of the records
 * that comp places in classes 2 or 4. The first println creates the list and a task that runs
 * every 10 s; the task sorts the list, logs entries that comp reports as 5, and removes printed
 * entries from the front. When the list becomes empty the task sets it to null and shuts down its
 * executor, so the next println starts over. All shared state is changed only under the write
 * lock.
 */
package com.garlavo.iptv.web.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogsUtil {

	/**
	 * Null while no task is running; created again by the next println.
	 */
	private static List<PrintLine> lines;
	private static ScheduledExecutorService schs;
	/**
	 * Only the write lock is ever taken, by both println and the task.
	 */
	private static ReentrantReadWriteLock rwll = new ReentrantReadWriteLock();
	private static final Log _logger = LogFactory.getLog("web.LogsUtil");

	public static void println(final long time, String uuid, String msg) {
		rwll.writeLock().lock();
		if (lines == null) {
			lines = new ArrayList<PrintLine>();
			schs = Executors.newScheduledThreadPool(10);
			// First run after 10 s, then again 10 s after each run finishes.
			schs.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					long now = System.currentTimeMillis();
					rwll.writeLock().lock();
					// Sorting lets every scan stop at the first entry that comp reports as 1 or 3.
					Collections.sort(lines, new PrintComp());
					for (PrintLine line : lines) {
						if (line.isPrinted()) continue;
						int i = line.comp(now);
						if (i == 5) {
							_logger.info(line.getMsg() + ", threads " + threads(line.getStart()));
							line.setPrinted(true);
						}
						if (i == 1 || i == 3) break;
					}
					while (cleaned());
					if (lines.size() == 0) {
						_logger.info(" ==== all lines printed ==== ");
						lines = null;
						// Called from inside the task itself, so the next println creates a new
						// list and executor.
						schs.shutdownNow();
					}
					rwll.writeLock().unlock();
				}
			}, 10000, 10000, TimeUnit.MILLISECONDS);
		}
		// A null msg registers a new start; otherwise the matching uuid's record is closed with
		// time and msg.
		if (msg == null) {
			// new uuid
			_logger.info(DateUtil.strlz(System.currentTimeMillis()) + ", start " + uuid + ", total " + lines.size());
			lines.add(new PrintLine(time, uuid));
		} else {
			PrintLine line = line(uuid);
			if (line == null) {
				_logger.info(" ==== print line error ==== miss " + uuid);
			} else {
				_logger.info(DateUtil.strlz(System.currentTimeMillis()) + ", end " + uuid + ", total " + lines.size());
				line.end(time, msg);
			}
		}
		rwll.writeLock().unlock();
	}

	/**
	 * Linear search that returns the first record whose hituuid matches.
	 */
	private static PrintLine line(String uuid) {
		for (PrintLine line : lines) {
			if (line.hituuid(uuid)) return line;
		}
		return null;
	}

	/**
	 * Counts the records that comp places in classes 2 or 4 relative to time, stopping at the
	 * first 1 or 3.
	 */
	private static int threads(long time) {
		int ret = 0;
		for (PrintLine line : lines) {
			int i = line.comp(time);
			if (i == 2 || i == 4) ret++;
			if (i == 1 || i == 3) break;
		}
		return ret;
	}

	/**
	 * Drops the head only if it is printed and no unprinted record is in class 2 or 4 at its end
	 * time; true means records remain, so the caller's loop tries again.
	 */
	private static boolean cleaned() {
		if (lines.isEmpty()) return false;
		PrintLine first = lines.get(0);
		if (!first.isPrinted()) return false;
		long time = first.getEnd();
		for (PrintLine line : lines) {
			int i = line.comp(time);
			if ((i == 2 || i == 4) && !line.isPrinted()) return false;
			if (i == 1 || i == 3) break;
		}
		lines.remove(0);
		_logger.info(DateUtil.strlz(System.currentTimeMillis()) + ", clean " + first.getUuid() + ", total " + lines.size());
		return lines.size() > 0;
	}
}
