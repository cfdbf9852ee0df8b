/*
 * Downloads a URL into a local file by splitting it into fixed-size blocks, which several threads
 * fetch with ranged HTTP requests and write at their offsets. start runs the steps in order:
 * initializeDest prepares the target and may load saved block flags, then check reads the source
 * headers for the length and range support, then the download threads are dispatched. While they
 * run, a monitor thread saves the flags to dest plus ".lck" once a second. The flag array, the
 * byte counter and the failure flag are shared by all threads, and a rerun that finds the lock
 * file skips blocks already flagged.
 */
package com.garlavo.iptv.web.util.system;

import com.garlavo.iptv.web.util.FileUtil;
import com.garlavo.iptv.web.util.HttpUtil;
import com.garlavo.iptv.web.util.WebUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileDeliver {
	private static Log  _logger        = LogFactory.getLog("web.FileDeliver");

	private String      src;
	private String      dest;
	private File        lockFile;
	private long        srcLength;

	/**
	 * One byte per block, set to 1 once the block is fully written; each download thread touches
	 * only its own range, and the monitor copies the whole array to the lock file.
	 */
	private byte[]      blockSet;
	private int         blockSize      = BLOCK_SIZE[0];
	private int         threads        = 5;
	private long        start;
	private AtomicLong  downloaded     = new AtomicLong(0);
	private boolean     needMonitor    = false;
	/**
	 * Volatile so that a flag set by any download thread is seen by start after the joins.
	 */
	private volatile boolean failed    = false;

	/**
	 * Index 0 is the default, kept when the source is too small for any larger size.
	 */
	private static final int[] BLOCK_SIZE  = {0x08000, 0x10000, 0x18000, 0x20000, 0x40000, 0x60000, 0x80000};

	public static class BitUtil {
		public static byte[] createBit(int len){
		    return new byte[len];
	    }
		
		public static boolean getBit(byte[] bits, int pos) {
			return bits[pos] == 1;
		}

		public static void setBit(byte[] bits, int pos, boolean flag) {
			bits[pos] = (byte) (flag ? 1 : 0);
		}

	}

	/**
	 * Percent-encodes the last path segment through URI when src is not yet a valid URI. Example:
	 * "/a b.mp4" becomes "/a%20b.mp4", while "/a%20b.mp4" or "/a.mp4?x=1" stays as it is. Any URI
	 * error leaves src unchanged.
	 */
	public FileDeliver(String src, String dest) {
		
		
		int pos = src.lastIndexOf("/");
		
		if(pos != -1){
		
			try {
				
				String name = src.substring(pos);
				
				if (!isUri(src)) name = new URI("file", null, name, null).toString();
				
				int pos2 = name.lastIndexOf("/");
				
				src = src.substring(0, pos) + (pos2 != -1 ? name.substring(pos2) : name);
				
				src = new URI(src).normalize().toString();
				
			} catch (Exception ex) {}
		}
		
		
		this.src = src;
		this.dest = dest;
	}

	private static boolean isUri(String src) {
		try {
			new URI(src);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean start() {
		_logger.info("DOWNLOAD start" + ", src|" + src + "|dest|" + dest);

		start = WebUtil.time(0);
		boolean success = false;

		try {
			initializeDest();
			check();

			int blocks = 1;
			// The largest size whose 200-blocks-per-thread total is still below the length wins.
			// With 5 threads (1000 blocks) and a length of 104857600, 0x20000 needs more than
			// 131072000 and fails, while 0x18000 needs more than 98304000 and fits, so blockSize
			// is 98304 and blocks rounds up to 1067.
			if (srcLength > 0) {
				long max_blocks = threads * 200;

				for (int i = BLOCK_SIZE.length - 1; i > 0; i--) {
					if (srcLength > BLOCK_SIZE[i] * max_blocks) {
						blockSize = BLOCK_SIZE[i];
						break;
					}
				}

				int i = (int) (srcLength / blockSize);
				blocks = (srcLength % blockSize) > 0 ? (i + 1) : i;
			}

			// Flags loaded from a lock file with a different block count are dropped, so
			// everything is fetched again.
			if (blockSet != null && blockSet.length != blocks) {
				blockSet = null;
			}

			if (blockSet == null) {
				blockSet = BitUtil.createBit(blocks);
			}

			// Every thread but the last takes blockPage blocks, and the last also takes the
			// remainder; 1067 blocks on 5 threads give 0-213, 213-426, 426-639, 639-852 and
			// 852-1067.
			int blockPage = blocks / threads;
			if (blockPage == 0) {
				threads = blocks;
			}

			List<Thread> list = new ArrayList<Thread>();
			for (int i = 0; i < threads; i++) {
				int begin = i * blockPage;
				int end = (i + 1) * blockPage;

				if (i == threads - 1) {
					end = blocks;
				}

				DownloadThread thread = new DownloadThread(begin, end);
				thread.start();

				list.add(thread);
			}
			_logger.info("Dispatch threads" + ", length|" + srcLength + "|blocksize|" + blockSize + "|threads|" + threads + "|blocks|" + blocks);

			MonitorThread monitorThread = new MonitorThread();
			monitorThread.setStop(false);
			monitorThread.start();

			for (Thread t : list) {
				t.join();
			}
			monitorThread.setStop(true);
			monitorThread.join();

			// A failed download thread fails the whole download, even when a later thread has
			// already written up to the full length; an unknown source length is not compared.
			File destFile = new File(dest);
			if (failed) {
				throw new Exception("a download thread failed.");
			}
			if (srcLength > 0 && srcLength != destFile.length()) {
				throw new Exception("download length: " + destFile.length() + ", source length: " + srcLength + ".");
			}

			success = true;
			_logger.info("DOWNLOAD success" + ", time|" + WebUtil.time2str(start));

		} catch (Exception e) {
			_logger.error("DOWNLOAD ERROR" + ", message|" + e.getMessage());
		}

		FileUtil.delete(lockFile.getAbsolutePath());
		return success;
	}

	/**
	 * Creates missing parent directories and rejects unwritable targets. If dest and a lock file
	 * both exist, the saved flags are read back to resume; dest without a lock leaves blockSet
	 * null, so start begins with all-zero flags; a missing dest gets an empty lock file.
	 */
	private void initializeDest() throws Exception {
		File destFile = new File(dest);
		lockFile = new File(dest + ".lck");

		if (lockFile.exists()) {
			if (!lockFile.canWrite()) {
				throw new Exception("lock file can not be written.");
			}
		}

		File parent = destFile.getParentFile();
		if(!parent.exists()){
		    parent.mkdirs();
		}
		
		if (!parent.canWrite()) {
			throw new Exception("parent directory can not be written");
		}

		if (destFile.exists()) {
			if (!destFile.canWrite()) {
				throw new Exception("dest file can not be written.");
			}

			if (!lockFile.exists()) {
				return;
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileInputStream in = new FileInputStream(lockFile);

			byte[] buffer = new byte[4096];
			int n = 0;
			while (-1 != (n = in.read(buffer))) {
				out.write(buffer, 0, n);
			}
			blockSet = out.toByteArray();

			WebUtil.closeOut(out);
			WebUtil.closeIn(in);
		} else {
			lockFile.createNewFile();
		}
	}

	/**
	 * A Content-Length that converts to 1 or less, or a response without Content-Range, forces a
	 * single thread. An existing dest longer than the source is deleted, and free space is checked
	 * only when the length is known.
	 */
	private void check() throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		HttpUtil.headers(src, "application/x-www-form-urlencoded", headers);
		
		srcLength = WebUtil.str2long(headers.get("Content-Length"));
		if (srcLength <= 1) {
			threads = 1;
		}

		File destFile = new File(dest);
		File parent = destFile.getParentFile();
		
		if (destFile.exists() && destFile.length() > srcLength) {
			if (!destFile.delete()) {
				throw new Exception("existed dest file can not be deleted.");
			}
		}

		if (srcLength > 0 && parent.getFreeSpace() < srcLength) {
			throw new Exception("free space is not enough.");
		}

		if (headers.get("Content-Range") == null) {
			threads = 1;
		}
	}

	/**
	 * Requests everything from pos to the end; any 2xx or 3xx code is accepted.
	 */
	private HttpURLConnection getHttpConnection(long pos) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setRequestProperty("RANGE", "bytes=" + pos + "-");

		int code = connection.getResponseCode();
		if (code >= 200 && code < 400) {
			return connection;
		}
		throw new IOException("connection response code " + code);
	}

	private class DownloadThread extends Thread {
		private RandomAccessFile destFile;
		private int              blockBegin = 0;
		private int              blockEnd   = 0;
		private long             pos;

		public DownloadThread(int blockBegin, int blockEnd) throws Exception {
			this.blockBegin = blockBegin;
			this.blockEnd = blockEnd;
			// The 1l widens before multiplying, so an offset such as block 30000 of 0x80000 bytes,
			// 15728640000, does not overflow int.
			this.pos = 1l * blockBegin * blockSize;

			destFile = new RandomAccessFile(dest, "rw");
		}

		public void run() {
			BufferedInputStream in = null;

			try {
				// Only the leading run of flagged blocks is skipped, so a flagged block after an
				// unflagged one is fetched again.
				destFile.seek(pos);
				_logger.debug("DOWNLOAD begin" + ", start|" + blockBegin + "|end|" + blockEnd);
				// skip blocks already completed by an earlier run
				while (blockBegin < blockEnd && BitUtil.getBit(blockSet, blockBegin)) {
					destFile.skipBytes(blockSize);
					pos += blockSize;

					downloaded.addAndGet(blockSize);
					blockBegin++;
				}

				if (blockBegin < blockEnd) {
					HttpURLConnection connection = getHttpConnection(pos);
					in = new BufferedInputStream(connection.getInputStream(), blockSize);

					byte[] buffer = new byte[blockSize];
					// The last thread's range may extend past the end of the file; end of stream
					// stops it there. With no known length the single thread reads to the end.
					long needRead = srcLength > 0 ? (long) (blockEnd - blockBegin) * blockSize : Long.MAX_VALUE;

					int read = 0;
					long lastRead = 0;
					long hasRead = 0;

					// The read runs before the share test, so once needRead is reached, the last
					// buffer fetched is dropped unwritten.
					while (-1 != (read = in.read(buffer)) && hasRead < needRead) {
						destFile.write(buffer, 0, read);

						lastRead = lastRead + read;
						hasRead = hasRead + read;

						// The test is strictly greater, so with blockSize 32768 and exactly 32768
						// bytes read, no flag is set until the next read.
						while (lastRead > blockSize) {
							// Past the flags, as with an unknown length, a block is only counted.
							if (blockBegin < blockSet.length) BitUtil.setBit(blockSet, blockBegin, true);
							lastRead = lastRead - blockSize;
							blockBegin++;

							downloaded.addAndGet(blockSize);
						}
					}

					// The trailing part of a block is counted but not flagged, so a resumed run
					// fetches that block again.
					if (lastRead > 0) {
						blockBegin++;
						downloaded.addAndGet(lastRead);
					}

					try {
						if (connection != null) {
							connection.disconnect();
						}
					} catch (Exception e) {
					}

					_logger.info("DOWNLOAD" + ", length|" + hasRead);
					// A stream that ended before this thread's share and before the end of the
					// source leaves a hole.
					if (hasRead < needRead && pos + hasRead < srcLength) {
						throw new IOException("stream ended at " + (pos + hasRead));
					}
				}
			} catch (Exception ex) {
				failed = true;
				_logger.error("DOWNLOAD ERROR" + ", message|" + ex);
			} finally {
				WebUtil.closeIn(in);
				try {
					if (destFile != null) {
						destFile.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	private class MonitorThread extends Thread {
		private volatile boolean stop = false;

		public void setStop(boolean stop) {
			this.stop = stop;
		}

		public void run() {
			FileOutputStream out = null;

			try {
				// persist the block state to the lock file once a second
				while (!stop) {
					if (needMonitor) {
						_logger.info(getDesc());
					}

					out = new FileOutputStream(lockFile);
					out.write(blockSet, 0, blockSet.length);
					WebUtil.closeOut(out);

					sleep(1000);
				}
			} catch (Exception e) {
			} finally {
				WebUtil.closeOut(out);
			}
		}
	}

	/**
	 * Adding one keeps the speed divisor above zero while WebUtil.time(start)/1000 is still zero.
	 */
	private String getDesc() {
		long downloadBytes = downloaded.longValue();
		return String.format("download/total=%s/%s(%s), remaind:%d, speed:%s, time:%s", getFileSize(downloadBytes), getFileSize(srcLength), getProgress(
		        srcLength, downloadBytes), (srcLength - downloadBytes), getFileSize(downloadBytes / (WebUtil.time(start) / 1000 + 1)),
		        WebUtil.time2str(start));
	}

	/**
	 * Divides by 1024 while the value is above 1024 and picks the unit by the number of divisions:
	 * 1536 gives "1.50K", while 1024 stays "1024.00B".
	 */
	private String getFileSize(long totals) {
		int index = 0;
		String units = "BKMGT";
		float size = totals;
		
		while (size > 1024) {
			size = size/1024;
			index++;
		}
		
		return String.format("%.2f", size) + units.charAt(index);
	}

	/**
	 * Truncated whole percent, so 1 of 3 gives 33%; a zero total avoids the division.
	 */
	private String getProgress(long totals, long read) {
		if (totals == 0) {
			return "0%";
		}

		return String.format("%d", (read * 100 / totals)) + "%";
	}

	public boolean isNeedMonitor() {
		return needMonitor;
	}

	public void setNeedMonitor(boolean needMonitor) {
		this.needMonitor = needMonitor;
	}

	/**
	 * Values outside 1 to 10 are ignored, and check and start can still lower the count.
	 */
	public void setThreads(int threads) {
		if (threads > 0 && threads <= 10) {
			this.threads = threads;
		}
	}
}
