/*
 * Keeps a per-module counter file and publishes version strings as project properties. execute
 * reads buildversion, buildnumber and patchnumber from ant.version.<module>.txt in the working
 * directory, increments both numbers and writes them back. It then sets version, version-impl,
 * build-name, patch-name, name and module for later targets; PatchDiff reads the name and module
 * properties set here.
 */
package com.garlavo.iptv.ant.taskdefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class PatchVersion extends Task {
	protected String version;
	protected String name;
	protected String module;

	@Override
	public void execute() throws BuildException {
		try {
			validateAttributes();
		} catch (BuildException e) {
			log("Warning: " + e, Project.MSG_ERR);
			return;
		}

		File file;
		// These defaults apply when the counter file is missing or a key is absent.
		int build_number = 0;
		int patch_number = 0;

	    file = new File("ant.version."+module+".txt");
		String build_version = "";
	    Properties prop = new Properties();
		String now = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(new Date());
	    InputStream is = null;
	    try {
	        if (file.exists()) {
	            is = new FileInputStream(file);
	            prop.load(is);
	            if (prop.containsKey("buildversion"))
	            	build_version = (String) prop.get("buildversion");
	            if (prop.containsKey("buildnumber"))
	            	build_number = Integer.parseInt((String) prop.get("buildnumber"));
	            if (prop.containsKey("patchnumber"))
	            	patch_number = Integer.parseInt((String) prop.get("patchnumber"));
	        }
	    } catch (Exception e) {
	    } finally {
            if (is != null)
            	try { is.close(); } catch(Exception e) {}
        }
        // A first run yields build 1001 and patch 1; after that each run adds one, so a stored
        // buildnumber of 1005 becomes 1006.
        if (++build_number <= 1)
        	build_number = 1001;
        if (++patch_number <= 1)
        	patch_number = 1;
        // A non-empty version attribute replaces the stored version and is saved; otherwise the
        // stored value is kept, falling back to 1.0.
        if ((version != null) && (version.length() > 0))
        	build_version = version;
		else if ((build_version == null) || (build_version.length() == 0))
			build_version = "1.0";
        prop.put("buildversion", build_version);
        prop.put("buildnumber", ""+build_number);
        prop.put("patchnumber", ""+patch_number);

	    OutputStream os = null;
	    try {
            os = new FileOutputStream(file);
            prop.store(os, null);
	    } catch (Exception e) {
	    	throw new BuildException("version file not written: " + e, e);
	    } finally {
	        if (os != null)
	        	try { os.close(); } catch(Exception e) {}
	    }

        // With name app, version 1.0, build 1006 and patch 6, build-name becomes app_v1.0.1006_
        // followed by the yyyyMMdd_HHmm stamp, and patch-name becomes app_v1.0.SP6_ followed by
        // the same stamp.
        getProject().setProperty("version", build_version+" build "+build_number);
        getProject().setProperty("version-impl", build_version+" build "+build_number+" "+now);
        getProject().setProperty("build-name", name+"_v"+build_version+"."+build_number+"_"+now);
        getProject().setProperty("patch-name", name+"_v"+build_version+".SP"+patch_number+"_"+now);
        getProject().setProperty("name", name);
        getProject().setProperty("module", module);
        getProject().setProperty("company", "Example Corp.");
	}

	/**
	 * Both name and module must be non-empty; if either is missing the problem is logged and the
	 * task does nothing, so no counter advances and no property is set.
	 */
	protected void validateAttributes() throws BuildException {
		if ((name == null) || (name.length() == 0))
			throw new BuildException("name must be set.");
		if ((module == null) || (module.length() == 0))
			throw new BuildException("module must be set.");
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}
}
