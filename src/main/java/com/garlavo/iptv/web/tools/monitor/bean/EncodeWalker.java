/*
 * Walks one monitored directory, groups its files into encode entries and compares them with a
 * task record kept in a hidden per-directory .mnt file under the mirror root. Listeners hear about
 * new, changed and vanished tasks before the walk recurses into subdirectories. scan lists files,
 * builds entries via addEntry, drops those whose normalize fails, then calls notify. notify loads
 * the record into a key to [id, files...] map, lets notifyEntry consume the matched keys, reports
 * leftover keys as deleted, and rewrites the record only when something changed. Each subdirectory
 * gets a fresh walker with the same settings and inherited template.
 */
package com.garlavo.iptv.web.tools.monitor.bean;

import static com.garlavo.iptv.web.util.WebUtil.empty;
import static com.garlavo.iptv.web.util.WebUtil.str2int;
import static com.garlavo.iptv.web.util.WebUtil.unull;

import com.garlavo.iptv.web.tools.monitor.EncodeListener;
import com.garlavo.iptv.web.tools.monitor.MonitorHelper;
import com.garlavo.iptv.web.vos.util.VosParseUtil;
import com.garlavo.iptv.web.util.WebUtil;
import com.garlavo.iptv.web.util.XmlOutput4j;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Node;

/**
 *
 * 单次编码任务匹配过程
 *
 */
public class EncodeWalker {

	private File            tpl;
	private File            dir;
	private File            root;
	private File            rootMnt;

	private int             cloudKeyLen;
	private String          key;
	private String          validation;
	private String[]        videoExts;

	private boolean         cloud;

	private static final Logger _logger = Logger.getLogger(EncodeWalker.class);

	/**
	 * 构造单次编码任务匹配器
	 * @param cloudKeyLen   应用形态。<0表示local模式，>=0表示云模式
	 * @param key           校验secret
	 * @param validation    合成成品时对校验文件的校验
	 * @param videoExts     需要进行格式转换的素材文件后缀名
	 * @param tpl           配套模版文件
	 * @param dir           待扫描目录
	 * @param root          监管目录
	 * @param rootMnt       监管目录阵列映射目录
	 */
	public EncodeWalker(int cloudKeyLen, String key, String validation, String[] videoExts, File tpl, File dir, File root, File rootMnt){
		// Cloud mode is decided by sign alone: -1 gives local mode, while 0 or more gives cloud
		// mode.
		this.cloud = cloudKeyLen >= 0;
		this.dir = dir;
		this.root = root;
		this.rootMnt = rootMnt;
		this.cloudKeyLen = cloudKeyLen;
		this.key = key;
		// The suffix is normalised to start with exactly one dot, so "chk" and ".chk" both become
		// ".chk", and empty input yields "".
		this.validation = empty(validation) ? "" : (validation.startsWith(".") ? "" : ".") + validation;
		this.videoExts = videoExts;

		// In local mode tpl stays null. In cloud mode a template in the scanned directory
		// overrides the inherited one, and a template whose parsed file is empty is dropped, so
		// the directory counts as having none.
		if (cloud) {
			File f = new File(dir, MonitorHelper.encode_template_name);
			if (!f.exists()) f = tpl;
			if (f != null) {
				String file = f.getAbsolutePath();
				EncodeTemplate encode_tpl = MonitorHelper.tpl(file);
				if (empty(encode_tpl.getFile())) {
					f = null;
					String rootPath = root.getAbsolutePath();
					_logger.info("template file is invalid, file|" + file.substring(rootPath.length() + 1));
				}
			}

			this.tpl = f;
		}
	}

	/**
	 * 扫描目录树
	 * @param listeners 编码任务监听器列表
	 */
	public void scan(List<EncodeListener> listeners){
		// This is the path relative to root, e.g. root /a and dir /a/b give "/b", while root
		// itself gives "" and becomes ".". The same string feeds the record file name, so a moved
		// directory reads a different record.
		String dir = this.dir.getAbsolutePath().substring(root.getAbsolutePath().length());
		if(empty(dir)) dir = ".";
		if (_logger.isDebugEnabled()) {
			_logger.debug("scan begin, dir|" + dir);
		}

		List<File> subs = new ArrayList<File>();
		List<EncodeEntry> list = new ArrayList<EncodeEntry>();

		File[] files = MonitorHelper.listFiles(this.dir, null);
		// A cloud directory without a usable template collects no entries, yet notify still runs,
		// so tasks recorded there earlier are reported deleted.
		boolean no_tpl = cloud && tpl == null;
		for (File f : files) {
			if (f.isDirectory()) {
				subs.add(f);
				continue;
			}

			if (!no_tpl) addEntry(f, list);
		}

		if (no_tpl) _logger.info("template file does not exist in " + dir);

		// Walking backwards lets list.remove(i) drop unready entries without skipping the next
		// element.
		for (int i = list.size() - 1; i >= 0; i --) {
			EncodeEntry entry = list.get(i);
			if (!entry.normalize()) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("encode task is not ready, key|" + entry.getKey());
				}

				list.remove(i);
				continue;
			}
		}

		notify(dir, list, listeners);

		// Recursion is depth first, after this directory's notifications, and passes the already
		// dotted validation, which the constructor keeps as is.
		for (File f : subs) {
			new EncodeWalker(cloudKeyLen, key, validation, videoExts, tpl, f, root, rootMnt).scan(listeners);
		}

		if (_logger.isDebugEnabled()) {
			_logger.debug("scan ended, dir|" + dir);
		}
	}

	@SuppressWarnings({"unchecked" })
	private void notify(String dir, List<EncodeEntry> list, List<EncodeListener> listeners) {
		Map<String, List<String>> map = new HashMap<String, List<String>>();

		// 读取 .encode.*.mnt 文件
		String path = this.dir.getAbsolutePath();
		// The record lives in the same relative directory under rootMnt rather than under root.
		path = rootMnt.getAbsolutePath() + path.substring(root.getAbsolutePath().length());
		// The record name is the md5 of the key, an underscore and the relative dir, so each
		// secret and directory pair has its own record.
		String mnt_file = path + File.separator + ".encode." + WebUtil.md5(WebUtil.unull(key) + "_" + dir) + ".mnt";

		String mnt_text = MonitorHelper.readFile(mnt_file);
		List<Node> nodes = VosParseUtil.parseXml(mnt_text, "//tasks/task");
		if (nodes != null) {
			for (Node node : nodes) {
				String id = VosParseUtil.xpathNode("@id", node);
				String key = VosParseUtil.xpathNode("@key", node);
				List<Node> files = node.selectNodes("file");

				// Records lacking an id, a key or any file are ignored, so they are never matched
				// or reported deleted.
				if (empty(id) || empty(key) || files == null || files.size() == 0) continue;
				if (!empty(validation)) {
					File f = new File(key + validation);
					if (!f.exists()) continue;
				}

				// Value layout: index 0 is the task id and the rest are recorded file names;
				// notifyEntry and the leftover loop both strip index 0.
				List<String> arr = new ArrayList<String>();
				arr.add(id);
				for (Node f : files) {
					arr.add(unull(f.getText()));
				}

				map.put(key, arr);
			}
		}

		boolean changed = false;

		for (Iterator<EncodeEntry> it = list.iterator(); it.hasNext();) {
			EncodeEntry entry = it.next();
			// This is read before notifyEntry because notifyEntry removes matched keys from the
			// map.
			boolean recorded = map.containsKey(entry.getKey());
			if (notifyEntry(entry, map, listeners)) changed = true;
			// A new entry that was rejected stays out of the record, so the next scan checks it again.
			else if (!recorded) it.remove();
		}

		// Keys still present matched no current entry, so each one is reported as a deleted task.
		for (Map.Entry<String, List<String>> entry_map : map.entrySet()) {
			changed = true;
			List<String> arr = entry_map.getValue();
			String id = arr.size() > 0 ? arr.remove(0) : null;
			delete(id, entry_map.getKey(), arr, listeners);
		}

		// Only entries still in the list are written, and a run with no change leaves the record
		// file untouched.
		if (changed) {
			XmlOutput4j xop = new XmlOutput4j().appendHeader();
			xop.openTag("tasks", null, null);

			for (EncodeEntry ee : list) {
				ee.output(xop);
			}

			mnt_text = xop.output();
			MonitorHelper.writeFile(mnt_text, mnt_file);
		}
	}

	/**
	 * Every listener is asked even after one refuses, because the call comes before && ret, and
	 * the result is true only if all accept. A task without a root path fails outright.
	 */
	private boolean check(EncodeEntry entry, List<EncodeListener> listeners) {
		EncodeTask task = entry.buildTask(root);
		if (empty(task.getRootPath())) return false;

		boolean ret = true;
		for (EncodeListener listener : listeners) {
			ret = listener.onEncodeTaskCheck(task) && ret;
		}
		return ret;
	}

	private void ready(EncodeEntry entry, List<EncodeListener> listeners) {
		EncodeTask task = entry.buildTask(root);
		if (empty(task.getRootPath())) return;

		for (EncodeListener listener : listeners) {
			listener.onEncodeTaskReady(task);
		}
	}

	/**
	 * Rebuilds the recorded task from its stored file names, using the same scan and valid filter
	 * as addEntry and resolving names against this directory, so listeners receive the task as it
	 * was recorded.
	 */
	private void delete(String id, String key, List<String> files, List<EncodeListener> listeners){
		EncodeEntry entry = new EncodeEntry(cloud, key, tpl);
		for (String name : files) {
			String[] scan = MonitorHelper.scan(cloudKeyLen, name, videoExts);
			int type = str2int(scan[0]);
			if (!MonitorHelper.valid(cloud, type)) continue;
			entry.accept(type, scan[1], new File(dir, name));
		}

		entry.setId(id);
		EncodeTask task = entry.buildTask(root);
		if (empty(task.getRootPath())) return;

		for (EncodeListener listener : listeners) {
			listener.onEncodeTaskDelete(task);
		}
	}

	/**
	 * Returns true when the record must be rewritten: a new task that passes check, or a recorded
	 * task whose files differ, which is sent as delete then ready under the old id. An unchanged
	 * task returns false but keeps its recorded id.
	 */
	private boolean notifyEntry(EncodeEntry entry, Map<String, List<String>> map, List<EncodeListener> listeners){
		String key = entry.getKey();
		if (empty(key)) return false;

		List<String> list = map.get(key);
		if (list == null || list.size() == 0) {
			if (!check(entry, listeners)) return false;
			if (_logger.isDebugEnabled()) {
				_logger.debug("encode task is creating, key|" + key);
			}

			entry.setId(null);
			ready(entry, listeners);
			return true;
		}

		map.remove(key);
		String id = list.remove(0);
		entry.setId(id);

		if (entry.sameas(list)) return false;

		if (_logger.isDebugEnabled()) {
			_logger.debug("encode task is changed, key|" + key);
		}

		delete(id, key, list, listeners);
		ready(entry, listeners);
		return true;
	}

	/**
	 * A file joins the first existing entry that accepts it, and otherwise starts a new entry only
	 * if that entry accepts it.
	 */
	private void addEntry(File file, List<EncodeEntry> list){
		String[] scan = MonitorHelper.scan(cloudKeyLen, file.getName(), videoExts);
		int type = str2int(scan[0]);
		if (!MonitorHelper.valid(cloud, type)) return;
		for (EncodeEntry entry : list) {
			if (entry.accept(type, scan[1], file)) return;
		}

		EncodeEntry entry = new EncodeEntry(cloud, tpl);
		boolean accept = entry.accept(type, scan[1], file);
		if (accept) list.add(entry);
	}

}
