package com.garlavo.iptv.ant.taskdefs.bean;

/**
 * One path of a patch compare and what happened to it.
 */
public class FileEntry {

	public enum STATUS {
		Normal, Created, Modified, Deleted, Error
	}

	private String path;
	private STATUS status;

	public FileEntry(String path, STATUS status) {
		this.path = path;
		this.status = status;
	}

	public String getPath() {
		return path;
	}

	public STATUS getStatus() {
		return status;
	}

	public void setStatus(STATUS status) {
		this.status = status;
	}

	public boolean isNormal() {
		return status == STATUS.Normal;
	}

	/** Created and modified files go into the patch. */
	public boolean needCopy() {
		return status == STATUS.Created || status == STATUS.Modified;
	}
}
