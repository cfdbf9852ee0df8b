/*
 * Runs the build's version, diff and diffbuilds targets as Ant does, each through a Project that
 * reads build.xml from the working folder with user properties given in pairs and basedir set to
 * the test's temporary folder; one test instead configures a PatchDiff task by hand. Counters and
 * listings are written to the working folder under MODULE. The version test depends on the counter
 * file surviving between its own Projects, so clean deletes both files only after each test.
 */
package com.garlavo.iptv.ant.taskdefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tasks as Ant runs them: build.xml loaded into a Project, targets executed.
 * The version and default patch files land in the working folder, under a module name of the test's.
 */
public class PatchTasksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String MODULE = "tasktest";

    /**
     * Without this the counter file would carry into the next test, and the first expected build
     * number, 1001, would no longer hold.
     */
    @After
    public void clean() {
        new File("ant.version." + MODULE + ".txt").delete();
        new File("ant.patch." + MODULE + ".txt").delete();
    }

    /**
     * Arguments alternate name and value, e.g. "name", "app" sets name=app. basedir is set before
     * configureProject so that relative folders such as b, c and d resolve inside the temporary
     * folder.
     */
    Project project(String... props) {
        Project p = new Project();
        p.init();
        for (int i = 0; i < props.length; i += 2) p.setUserProperty(props[i], props[i + 1]);
        p.setUserProperty("basedir", tmp.getRoot().getAbsolutePath());
        ProjectHelper.configureProject(p, new File("build.xml"));
        return p;
    }

    /**
     * Missing parent folders are created, and the file is returned so a test can change its
     * timestamp.
     */
    File file(String path, String text) throws IOException {
        File f = new File(tmp.getRoot(), path);
        FileUtils.writeStringToFile(f, text, "UTF-8");
        return f;
    }

    @Test
    public void patchversionCountsAndSetsProperties() throws Exception {
        // With no counter file, the first run yields build 1001, patch SP1 and the default version
        // 1.0.
        Project p = project("name", "app", "module", MODULE);
        p.executeTarget("version");
        assertEquals("1.0 build 1001", p.getProperty("version"));
        assertTrue(p.getProperty("build-name").startsWith("app_v1.0.1001_"));
        assertTrue(p.getProperty("patch-name").startsWith("app_v1.0.SP1_"));
        assertEquals(MODULE, p.getProperty("module"));
        assertEquals("Example Corp.", p.getProperty("company"));

        // Each run adds one to both counters, and the build.version given here replaces the stored
        // version.
        Project p2 = project("name", "app", "module", MODULE, "build.version", "2.3");
        p2.executeTarget("version");
        assertEquals("2.3 build 1002", p2.getProperty("version"));
        assertTrue(p2.getProperty("version-impl").startsWith("2.3 build 1002 "));
        assertTrue(p2.getProperty("patch-name").startsWith("app_v2.3.SP2_"));

        // No build.version this time, so 2.3 is read back from the counter file, which now holds
        // buildnumber 1003, patchnumber 3 and buildversion 2.3.
        Project p3 = project("name", "app", "module", MODULE);
        p3.executeTarget("version");
        assertEquals("2.3 build 1003", p3.getProperty("version"));
        String text = FileUtils.readFileToString(new File("ant.version." + MODULE + ".txt"), "UTF-8");
        assertTrue(text.contains("buildnumber=1003") && text.contains("patchnumber=3") && text.contains("buildversion=2.3"));
    }

    @Test
    public void patchversionWithoutModuleChangesNothing() {
        // Without a module the target sets no version and writes no counter file, neither under
        // the unexpanded name nor under an empty one.
        Project p = project("name", "app");
        p.executeTarget("version");
        assertNull(p.getProperty("version"));
        assertFalse(new File("ant.version.${module}.txt").exists());
        assertFalse(new File("ant.version..txt").exists());
    }

    @Test
    public void patchdiffListsAndCopiesChanges() throws Exception {
        // same.txt is equal in both trees and app.log exists only in c, yet neither is listed or
        // copied, which leaves three changes.
        file("b/same.txt", "1");
        file("c/same.txt", "1");
        file("b/x/mod.txt", "old");
        file("c/x/mod.txt", "new");
        file("c/x/new.txt", "n");
        file("b/gone.txt", "g");
        file("c/app.log", "skipped");
        Project p = project("base", "b", "cur", "c", "dest", "d", "module", MODULE);
        p.executeTarget("diff");

        // Three header lines come first, then three lines not checked here, then the changes in
        // the order deleted, modified, created, then a blank line and the total.
        List<String> lines = FileUtils.readLines(new File("ant.patch." + MODULE + ".txt"), "UTF-8");
        assertTrue(lines.get(0).startsWith("BuildTime: "));
        assertEquals("CurPatch: c", lines.get(1));
        assertEquals("BasePatch: b", lines.get(2));
        // Listed paths use the platform separator.
        String x = "x" + File.separator;
        assertEquals(List.of("Deleted: gone.txt", "Modified: " + x + "mod.txt", "Created: " + x + "new.txt", "", "Total Items: 3"),
                lines.subList(6, 11));
        assertEquals("new", FileUtils.readFileToString(new File(tmp.getRoot(), "d/x/mod.txt"), "UTF-8"));
        assertTrue(new File(tmp.getRoot(), "d/x/new.txt").exists());
        assertFalse(new File(tmp.getRoot(), "d/same.txt").exists());
    }

    @Test
    public void patchdiffFindsTheTwoNewestBuildsUnderBuildpath() throws Exception {
        // The two newest builds are chosen by number, app_1000 over app_999, although app_1000
        // sorts before app_999 as text. app_998 and other are left out, so only a.txt (2 to 3) and
        // b.txt count.
        file("builds/app_998/app/a.txt", "1");
        file("builds/app_999/app/a.txt", "2");
        file("builds/app_1000/app/a.txt", "3");
        file("builds/app_1000/app/b.txt", "b");
        file("builds/other/app/c.txt", "c");
        Project p = project("buildpath", "builds", "name", "app", "dest", "d", "module", MODULE);
        p.executeTarget("diffbuilds");
        String text = FileUtils.readFileToString(new File("ant.patch." + MODULE + ".txt"), "UTF-8");
        assertTrue(text.contains("CurPatch: app\n".replace("\n", System.lineSeparator())));
        assertTrue(text.contains("Modified: a.txt") && text.contains("Created: b.txt") && text.contains("Total Items: 2"));
        assertEquals("3", FileUtils.readFileToString(new File(tmp.getRoot(), "d/a.txt"), "UTF-8"));
    }

    @Test
    public void patchdiffByTimestampAndDefaultFileName() throws Exception {
        File old = file("b/t.txt", "same");
        File cur = file("c/t.txt", "same");
        // The content is equal, but the current file is 500000 ms newer, so comparing by time
        // lists t.txt as modified.
        old.setLastModified(1000000000000L);
        cur.setLastModified(1000000500000L);
        // No build.xml and no listing name are given here, yet the listing still appears as
        // ant.patch.<module>.txt in the working folder.
        PatchDiff task = new PatchDiff();
        Project p = new Project();
        p.setBasedir(tmp.getRoot().getAbsolutePath());
        p.setProperty("module", MODULE);
        task.setProject(p);
        task.setBasebuild(new File(tmp.getRoot(), "b"));
        task.setCurbuild(new File(tmp.getRoot(), "c"));
        task.setDestpath(new File(tmp.getRoot(), "d"));
        task.setBycontent(false);
        task.execute();
        assertTrue(FileUtils.readFileToString(new File("ant.patch." + MODULE + ".txt"), "UTF-8").contains("Modified: t.txt"));

        // Compared by content the two files are equal, so the rewritten listing has no t.txt.
        task.setBycontent(true);
        task.execute();
        assertFalse(FileUtils.readFileToString(new File("ant.patch." + MODULE + ".txt"), "UTF-8").contains("t.txt"));

        // a change with nowhere to copy it fails the task
        task.setBycontent(false);
        task.setDestpath(null);
        assertThrows(BuildException.class, task::execute);
    }
}
