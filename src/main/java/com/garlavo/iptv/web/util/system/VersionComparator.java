/*
 * Sorts File arrays in ReleaseUtil's version order by delegating to its compare.
 */
package com.garlavo.iptv.web.util.system;

import java.io.File;
import java.util.Comparator;

class VersionComparator implements Comparator<File> {

	@Override
	public int compare(File f1, File f2) {
		return ReleaseUtil.compare(f1,f2);
	}
	
}
