/*
 * Tests three helpers: ClassPathLoader's classpath loading and argument parsing,
 * LogsUtil.println's pairing of start and end calls, and BaseConfigBean.validateArray. The
 * classpath test builds a jar on disk and checks that the system class loader can find its entry
 * only after loading. The logging test attaches a capturing appender to the "web.LogsUtil" logger,
 * makes five calls, and then polls for a closing marker before it checks the captured lines.
 */
package com.garlavo.iptv.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garlavo.iptv.web.BaseConfigBean;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoaderAndLogsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadClasspathMakesAFoldersJarsLoadable() throws Exception {
        // The jar sits two folders below the temporary root, so loading from the root must search
        // nested folders to find it.
        File dir = tmp.newFolder("lib", "nested");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "probe.jar")))) {
            jar.putNextEntry(new ZipEntry("cpl-probe.txt"));
            jar.write("here".getBytes());
        }
        // The entry must be absent beforehand, or the later assertNotNull would prove nothing.
        assertNull(ClassLoader.getSystemClassLoader().getResource("cpl-probe.txt"));
        ClassPathLoader.loadClasspath(tmp.getRoot().getPath());
        assertNotNull(ClassLoader.getSystemClassLoader().getResource("cpl-probe.txt"));

        // The value is either the next argument after "-port" or the text after "-port=". A bare
        // flag or a null argument array gives an empty string.
        assertEquals("8080", ClassPathLoader.getArgValue("port", new String[]{"-x", "-port", "8080"}));
        assertEquals("9", ClassPathLoader.getArgValue("port", new String[]{"-port=9"}));
        assertEquals("", ClassPathLoader.getArgValue("port", new String[]{"-port"}));
        assertEquals("", ClassPathLoader.getArgValue("port", null));
        assertEquals(System.getProperty("user.dir") + File.separator, ClassPathLoader.getRoot());
    }

    @Test
    public void printlnPairsStartsAndEndsAndLogsOverlaps() throws Exception {
        List<String> logged = Collections.synchronizedList(new ArrayList<>());
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                logged.add(event.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        Logger.getLogger("web.LogsUtil").addAppender(appender);
        try {
            long now = System.currentTimeMillis();
            LogsUtil.println(now - 5000, "a", null);
            LogsUtil.println(now - 4000, "b", null);
            LogsUtil.println(now - 3000, "b", "done b");
            LogsUtil.println(now - 2000, "a", "done a");
            LogsUtil.println(now, "zz", "lost");
            // Waits at most 150 × 100 ms, about 15 s, for the marker.
            for (int i = 0; i < 150 && !logged.contains(" ==== all lines printed ==== "); i++) Thread.sleep(100);
            assertTrue(logged.contains(" ==== print line error ==== miss zz"));
            // Expected line format is the start time, " ~ ", the end time, then the end message
            // and a threads count. Each end matches the start that shares its key, even though "b"
            // started and ended between a's two calls.
            String a = DateUtil.strlz(now - 5000) + " ~ " + DateUtil.strlz(now - 2000) + ", done a, threads 1";
            String b = DateUtil.strlz(now - 4000) + " ~ " + DateUtil.strlz(now - 3000) + ", done b, threads 2";
            assertTrue(logged.toString(), logged.contains(a) && logged.contains(b));
            // The line for "a" is expected before the one for "b", although "b" ended first.
            assertTrue(logged.indexOf(a) < logged.indexOf(b));
            assertTrue(logged.contains(" ==== all lines printed ==== "));
        } finally {
            // Removing the appender keeps it from capturing other tests' logging.
            Logger.getLogger("web.LogsUtil").removeAppender(appender);
        }
    }

    static class Conf extends BaseConfigBean {
        final boolean ok;

        Conf(boolean ok) {
            this.ok = ok;
        }

        public boolean validate() {
            return ok;
        }

        /**
         * Lets the test call validateArray with a varargs list.
         */
        boolean all(Conf... confs) {
            return validateArray(confs);
        }
    }

    @Test
    public void validateArrayNeedsEveryElementValid() {
        Conf c = new Conf(true);
        assertTrue(c.all(new Conf(true), new Conf(true)));
        assertFalse(c.all(new Conf(true), new Conf(false)));
        // Both an empty array and a null array count as invalid.
        assertFalse(c.all());
        assertFalse(c.all((Conf[]) null));
    }
}
