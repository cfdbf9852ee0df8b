/*
 * Compares two build directory trees file by file and writes a text change list of created,
 * modified, deleted or unreadable files, copying changed files from the new tree into a
 * destination tree. execute first resolves the two trees, either from the basebuild and curbuild
 * attributes or from the two highest-numbered subdirectories of buildpath. It then scans both
 * trees with the inherited include/exclude patterns plus a fixed set of excludes. handleFile
 * classifies each relative path into the shared _list, where setFileStatus keeps one entry per
 * path, and writePatchFile sorts that list, writes the report and copies the files.
 */
package com.garlavo.iptv.ant.taskdefs;

import com.garlavo.iptv.ant.taskdefs.bean.FileEntry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.resources.FileResource;
import org.apache.tools.ant.util.FileUtils;
import org.apache.tools.ant.util.ResourceUtils;

public class PatchDiff extends MatchingTask {
	/**
	 * When this is null or true, file contents are compared byte for byte; only an explicit false
	 * switches to comparing modification times.
	 */
	protected Boolean bycontent = null;

	protected File basebuild = null;
	protected File curbuild = null;
	protected File buildpath = null;
	protected File destpath = null;

	protected File patchfile = null;
	private FileUtils _utils = FileUtils.getFileUtils();
	/**
	 * Holds one FileEntry per relative path for the current run; findFileStatus searches it
	 * linearly, so the total work grows with the square of the file count.
	 */
	private List<FileEntry> _list = new ArrayList<FileEntry>();

	@Override
	public void execute() throws BuildException {
		// Clearing at the start keeps entries from an earlier execution of the same task instance
		// out of this report.
		_list.clear();
		try {
			// Attribute problems are logged as errors and end the task without failing the build.
			validateAttributes();
		} catch (BuildException e) {
			log("Exception: " + e.getMessage(), Project.MSG_ERR);
			return;
		}

		// validateAttributes returns without setting the trees when buildpath holds fewer than two
		// matching directories, so this check ends the run quietly in that case.
		if ((basebuild == null) || (curbuild == null))
			return;

		DirectoryScanner ds_old = getDirectoryScanner(basebuild);
		DirectoryScanner ds_new = getDirectoryScanner(curbuild);
		String[] files_old = ds_old.getIncludedFiles();
		String[] files_new = ds_new.getIncludedFiles();

		// Each new file is paired with the old file of the same relative path, if there is one; a
		// new file without a match is recorded as Created.
		for (int i = 0; i < files_new.length; i++) {
			String fo = null;
			String fn = files_new[i];
			for (int j = 0; j < files_old.length; j++) {
				if (files_old[j].equals(fn)) {
					fo = files_old[j];
					break;
				}
			}
			handleFile(fn, fo);
		}

		// Every old path is then passed as a deletion, but handleFile marks it Deleted only when
		// the first loop did not already record that path, so files present in both trees keep
		// their status.
		for (int i = 0; i < files_old.length; i++) {
			String fn = files_old[i];
			handleFile(null, fn);
		}

		writePatchFile();
	}

	@Override
	protected DirectoryScanner getDirectoryScanner(File baseDir) {
		DirectoryScanner ds = super.getDirectoryScanner(baseDir);
		// These patterns are added to whatever the task's own include and exclude settings already
		// select.
		String[] excludes = { "**/.settings/**", "**/META-INF/**", "**/*.log", "**/.project", "**/.classpath", };
		ds.addExcludes(excludes);
		// The fileset has already scanned, so the scan runs again with these excludes.
		ds.scan();
		return ds;
	}

	protected void writePatchFile() {
		String module = getProject().getProperty("module");
		// Without a patchfile attribute the report goes to a relative file name, for example
		// ant.patch.core.txt when the module property is "core", or ant.patch.txt when it is unset
		// or empty.
		if (patchfile == null)
			patchfile = new File("ant.patch" + ((module == null) || (module.length() == 0) ? "" : ("." + module)) + ".txt");

		// Sorting by relative path gives the report a stable alphabetical order.
		Collections.sort(_list, new Comparator<FileEntry>() {
			public int compare(FileEntry obj1, FileEntry obj2) {
				if (obj1 == null)
					return -1;
				else
					return obj1.getPath().compareTo(obj2.getPath());
			}
		});

		BufferedWriter out = null;
		try {
			OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(patchfile));
			out = new BufferedWriter(osw);
			out.write("BuildTime: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			out.newLine();
			out.write("CurPatch: " + curbuild.getName());
			out.newLine();
			out.write("BasePatch: " + basebuild.getName());
			out.newLine();
			out.newLine();
			out.write("################################# Change List ######################################");
			out.newLine();
			out.newLine();
			int count = 0;
			for (FileEntry entry : _list) {
				// Unchanged files are left out of both the report and the copy.
				if (entry.isNormal()) continue;

				String path = entry.getPath();
				// The copy takes the file from the current tree to the same relative path under
				// destpath, overwriting any existing file and keeping the source's modification
				// time.
				if (entry.needCopy()) {
					String path_src = curbuild.getAbsolutePath() + File.separator + path;
					String path_dest = destpath.getAbsolutePath() + File.separator + path;
					_utils.copyFile(path_src, path_dest, null, true, true);
				}

				String line = entry.getStatus().name() + ": " + path;
				out.write(line);
				out.newLine();
				count++;
				log(line, Project.MSG_INFO);
			}

			// The total line is written only when at least one changed entry was listed.
			if (count > 0) {
				out.newLine();
				out.write("Total Items: " + count);
				out.newLine();
			}
			out.newLine();
		} catch (Exception e) {
			throw new BuildException("patch file not written: " + e, e);
		} finally {
			FileUtils.close(out);
		}
	}

	/**
	 * Classifies one relative path. If only str_new is given, the path is Created; if only str_old
	 * is given, it is Deleted. If both are given, the result is Modified or Normal according to
	 * isModified, or Error when either file is missing on disk.
	 */
	protected void handleFile(String str_new, String str_old) {
		if ((str_new == null) && (str_old == null))
			return;

		FileEntry.STATUS status = FileEntry.STATUS.Normal;
		if (str_new == null) { // 文件删除
			if (findFileStatus(str_old) == null) // 没有标记过,需要更新状态
				setFileStatus(str_old, FileEntry.STATUS.Deleted);
			return;
		}

		String path = curbuild.getAbsoluteFile() + File.separator + str_new;
		if (str_old == null) { // 文件新增
			status = FileEntry.STATUS.Created;
		} else { // 文件修改
			File fn = new File(path);
			File fo = new File(basebuild.getAbsoluteFile() + File.separator + str_old);
			if (fn.exists() && fo.exists()) {
				if (isModified(fn, fo))
					status = FileEntry.STATUS.Modified;
			} else // 错误: 至少有一个文件不存在
				status = FileEntry.STATUS.Error;
		}
		setFileStatus(str_new, status);
	}

	/**
	 * Adds a new entry or overwrites the status of an existing one, so each path appears at most
	 * once; null or empty paths and a null status are ignored.
	 */
	protected void setFileStatus(String path, FileEntry.STATUS status) {
		if ((path == null) || (path.length() < 1) || (status == null))
			return;

		FileEntry fe = findFileStatus(path);
		if (fe == null)
			_list.add(new FileEntry(path, status));
		else
			fe.setStatus(status);
	}

	protected FileEntry findFileStatus(String path) {
		if ((path == null) || (path.length() < 1))
			return null;

		Iterator<FileEntry> it = _list.iterator();
		while (it.hasNext()) {
			FileEntry entry = it.next();
			if (path.equals(entry.getPath()))
				return entry;
		}
		return null;
	}

	/**
	 * Returns true when the contents differ (compared as binary, not as text), or, when bycontent
	 * is false, when the new file is newer than the old one. An IOException while reading is
	 * swallowed and the timestamp rule decides instead, so under that rule a changed file with an
	 * older timestamp than its base counts as unchanged.
	 */
	protected boolean isModified(File fn, File fo) {
		try {
			if ((bycontent == null) || bycontent) {
				return (0 != ResourceUtils.compareContent(new FileResource(fn), new FileResource(fo), false));
			}
		} catch (IOException e) {
		}
		return (fn.lastModified() > fo.lastModified());
	}

	/**
	 * Explicit basebuild and curbuild take precedence; otherwise the trees are derived from
	 * buildpath and the project property "name", which PatchVersion sets.
	 */
	protected void validateAttributes() throws BuildException {
		if ((basebuild != null) && (curbuild != null))
			return;

		if (buildpath == null)
			throw new BuildException("basebuild and curbuild must be set.");

		String name = getProject().getProperty("name");
		if ((name == null) || (name.length() == 0))
			throw new BuildException("name must be set.");

		// Only subdirectories whose names start with name are candidates, and each one is expected
		// to contain a subdirectory also called name.
		File[] files = buildpath.listFiles();
		List<File> list = new ArrayList<File>();
		for (File file : files) {
			if (file.isDirectory() && file.getName().startsWith(name)) {
				list.add(file);
			}
		}
		// With fewer than two candidates both trees stay null, and execute then returns without
		// writing a report.
		if (list.size() < 2)
			return;
		// Names compare as strings with their runs of digits by value, largest first. With name
		// "app" and directories app_1000 and app_999, curbuild becomes app_1000/app and basebuild
		// becomes app_999/app.
		Collections.sort(list, new Comparator<File>() {
			@Override
			public int compare(File obj1, File obj2) {
				return padDigits(obj2.getName()).compareTo(padDigits(obj1.getName())); // 倒序排列
			}
		});

		curbuild = new File(list.get(0).getAbsolutePath() + File.separator + name);
		basebuild = new File(list.get(1).getAbsolutePath() + File.separator + name);
		log("curbuild=" + list.get(0).getName() + ", basebuild=" + list.get(1).getName(), Project.MSG_INFO);
	}

	/**
	 * Left-pads every run of digits to 20 characters with zeros, so that plain string comparison
	 * orders numbers by value. For example, app_999 becomes app_ followed by 17 zeros and 999,
	 * which sorts below app_ followed by 16 zeros and 1000. Runs longer than 20 digits are left
	 * unchanged.
	 */
	private static String padDigits(String name) {
		return Pattern.compile("\\d+").matcher(name).replaceAll(m -> String.format("%20s", m.group()).replace(' ', '0'));
	}

	public File getBasebuild() {
		return basebuild;
	}

	public void setBasebuild(File basebuild) {
		this.basebuild = basebuild;
	}

	public File getCurbuild() {
		return curbuild;
	}

	public void setCurbuild(File curbuild) {
		this.curbuild = curbuild;
	}

	public File getDestpath() {
		return destpath;
	}

	public void setDestpath(File destpath) {
		this.destpath = destpath;
	}

	public File getPatchfile() {
		return patchfile;
	}

	public void setPatchfile(File patchfile) {
		this.patchfile = patchfile;
	}

	public Boolean getBycontent() {
		return bycontent;
	}

	public void setBycontent(Boolean bycontent) {
		this.bycontent = bycontent;
	}

	public File getBuildpath() {
		return buildpath;
	}

	public void setBuildpath(File buildpath) {
		this.buildpath = buildpath;
	}

}
