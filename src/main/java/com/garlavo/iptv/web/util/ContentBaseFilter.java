/*
 * Reads a text file line by line, skipping blank lines and lines that start with "#", and hands
 * each remaining line with its counter to the subclass's filter. Each non-null result is added to
 * the list supplied by the caller. handle reads only the byte window that handleRange sets, so
 * handleRange or timeRange must run first when only part of the file is wanted. timeRange computes
 * that window by splitting the file into equal byte chunks through shard. It then compares a
 * fixed-length prefix of each chunk's first data line, such as a timestamp, as text against min
 * and max.
 */
package com.garlavo.iptv.web.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 按行读取文本文件，筛选后加入列表
 */
public abstract class ContentBaseFilter<T> {
	
	/**
	 * Byte offsets for handle; a value below 1 means the start of the file for min and the end of
	 * the file for max.
	 */
	private long min;
	private long max;
	private boolean log;
	private File file;
	private List<T> list;
	
	private static final Log _logger = LogFactory.getLog("web.ContentBaseFilter");
	
	public ContentBaseFilter(boolean log, File file, List<T> list) {
		this.log = log;
		this.file = file;
		this.list = list;
	}
	
	/**
	 * 处理字节范围
	 * @param min
	 * @param max
	 */
	public void handleRange(long min, long max) {
		this.min = min;
		this.max = max;
	}
	
	/**
	 * 按照时间范围分段取字节范围
	 * @param shards
	 * @param tlen
	 * @param min
	 * @param max
	 */
	public final void timeRange(int shards, int tlen, String min, String max) {
		// Holds one extra slot, which shard fills with the file size and an empty line.
		long[] arr = new long[shards + 1];
		String[] lines = new String[shards + 1];
		if (shard(shards, arr, lines)) {
			long l = -1;
			long r = -1;
			// The loop stops once both bounds are found. Example: with boundary prefixes
			// "08","10","12","14" and min "11", the first prefix not below min is "12" at i=2, so
			// l starts one boundary earlier at arr[1]. A prefix equal to max takes the next
			// boundary so lines equal to max are read.
			for (int i = 0, len = arr.length; i < len && (l == -1 || r == -1); i++) {
				String line = lines[i];
				if (line == null || line.length() < tlen) {
					continue;
				}
				int ret;
				String lt = line.substring(0, tlen);
				if (l == -1 && (ret = min.compareTo(lt)) <= 0) {
					// 前一个进行处理
					l = arr[ret == 0 ? i : Math.max(0, i - 1)];
				}
				if (r == -1 && (ret = max.compareTo(lt)) <= 0) {
					// 后一个进行处理
					r = arr[ret == 0 ? Math.min(shards, i + 1) : i];
				}
			}
			// A bound that was never found stays -1, which handle treats as start or end of file.
			handleRange(l, r);
		}
	}

	/**
	 * 分片
	 * @param shards
	 * @param arr
	 * @param lines
	 * @return
	 */
	public final boolean shard(int shards, long[] arr, String[] lines) {
		if (file.isDirectory() || shards < 2 || arr == null || arr.length != shards + 1 || lines == null || lines.length != shards + 1) {
			// 不能同步分段
			return false;
		}
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
			String line;
			long size = raf.length();
			// Example: a 1000-byte file with 4 shards gives len 250, so the reads seek to 0, 250,
			// 500 and 750.
			long len = size / shards;
			if (len < 1) {
				// 文件长度不足
				return false;
			}
			long point;
			int i = 0;
			for (; i < shards; i++) {
				raf.seek(i * len);
				if (i != 0) {
					// A seek usually lands inside a line, so the partial line is discarded.
					raf.readLine();// 除第一行以外，都从下一行开始
				}
				// 确保读完一行
				point = raf.getFilePointer();
				line = raf.readLine();
				// 可能中间有空行
				while (raf.getFilePointer() < size && (line.startsWith("#") || line.length() < 1)) {
					point = raf.getFilePointer();
					line = raf.readLine();
				}
				// If the chunk has no data line before the end of the file, the loop breaks and
				// the i != shards check returns false.
				if (!line.startsWith("#") && line.length() >= 1) {
					// the start of this line
					arr[i] = point;
					lines[i] = line;
					continue;
				}
				break;
			}
			if (i != shards) {
				return false;
			}
			arr[i] = size;
			lines[i] = "";
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * 执行
	 */
	public final int handle() {
		int i = 0;
		if (log) {
			_logger.info(" ==== file ==== " + WebUtil.pathf(file));
		}
		if (file.isDirectory() || list == null) {
			return i;
		}
		RandomAccessFile raf = null;
		try {
			String line = "";
			raf = new RandomAccessFile(file, "r");
			// 读文件，筛选，加入列表
			long n = 0;
			// A line that straddles max_point is still read whole, because the test uses the
			// pointer before each read.
			long point = min < 1 ? 0 : min;
			long max_point = max < 1 ? raf.length() : max;
			if (point >= max_point) {
				return i;
			}
			raf.seek(point);
			T obj;
			while (point < max_point) {
				// n counts every line read from the start position, including skipped ones, so it
				// is a 1-based line number relative to min.
				n++;
				line = raf.readLine();
				point = raf.getFilePointer();
				// RandomAccessFile.readLine maps each byte to one char, so multi-byte text reaches
				// filter undecoded.
				if (line.startsWith("#") || line.length() < 1) {// 空白行和注释行
					continue;
				}
				obj = filter(n, line);
				if (obj == null) {
					continue;
				}
				//加入列表
				i++;
				list.add(obj);
				if (log) {
					_logger.info(" ==== match ==== " + n + ", " + line);
				}
			}
			return i;
		} catch (Exception e) {
			// Objects added before the exception stay in the list, and the count so far is
			// returned.
			return i;
		} finally {
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * 过滤
	 * @param n
	 * @param line
	 * @return
	 */
	public abstract T filter(long n, String line);
	
	/**
	 * 是否打印日志
	 * @return
	 */
	public boolean isLog() {
		return log;
	}

}
