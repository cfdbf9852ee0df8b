/*
 * Tests the folder monitor that turns video files into encode tasks. On each checkAndNotify,
 * EncodeObserver scans its root and calls its listeners in order: scan start, a check per
 * candidate, ready for new or changed tasks, delete for tasks whose files went or changed, and
 * finish. pass resets MonitorHelper's cache before a scan, and Recorder logs events as strings.
 * Tests compare these logs across passes and after a restart to check what the observer keeps in
 * its record file between scans. Further tests exercise MonitorHelper.scan, EncodeEntry grouping
 * and EncodeTemplate placeholder counting directly.
 */
package com.garlavo.iptv.web.tools.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garlavo.iptv.web.tools.monitor.bean.EncodeEntry;
import com.garlavo.iptv.web.tools.monitor.bean.EncodeTask;
import com.garlavo.iptv.web.tools.monitor.bean.EncodeTemplate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncodeMonitorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The template's placeholders cover two videos, three subtitle slots, a logo, names and keys.
     * cloudModeFillsTheTemplateForCompleteGroups shows which value each one receives.
     */
    static final String TPL = "<smil><head/><body><par>"
            + "<ref src=\"${video1}\"><subtitle src=\"${sub_chn}\"/><logo src=\"${logo}\"/></ref>"
            + "<ref src=\"${video2}\"/></par></body>"
            + "<job name=\"${name_video1}|${sname_video2}|${video_key}|${video_skey}|${subtitle}|${sub_eng}\"/></smil>";

    /** Records every event as "type:videoFile-or-videoName:id". */
    static class Recorder implements EncodeListener {
        final List<String> events = new ArrayList<>();
        final List<EncodeTask> ready = new ArrayList<>();
        /**
         * volatile so waitScans, polling on the test thread, sees the count raised by the monitor
         * thread.
         */
        volatile int finished;

        public void onScanStart(EncodeObserver source) {
            events.add("start");
        }

        public void onScanFinish(EncodeObserver source) {
            events.add("finish");
            finished++;
        }

        public boolean onEncodeTaskCheck(EncodeTask task) {
            events.add("check:" + name(task));
            // Accepts every task; rejectedTaskStaysOutOfARewrittenRecord overrides this to refuse
            // some.
            return true;
        }

        public void onEncodeTaskReady(EncodeTask task) {
            events.add("ready:" + name(task) + ":" + task.getId());
            ready.add(task);
        }

        public void onEncodeTaskDelete(EncodeTask task) {
            events.add("delete:" + name(task) + ":" + task.getId());
        }

        String name(EncodeTask task) {
            // Local-mode tasks carry a videoFile and template tasks a videoName, so one event
            // format serves both.
            return task.getVideoFile() != null ? task.getVideoFile() : task.getVideoName();
        }

        /**
         * Returns and clears the log, so each assertion sees only the events since the previous
         * take.
         */
        List<String> take() {
            List<String> list = new ArrayList<>(events);
            events.clear();
            return list;
        }

        void waitScans(int n) throws InterruptedException {
            // Polls up to 100 times at 50 ms, about five seconds, before asserting the count.
            for (int i = 0; i < 100 && finished < n; i++) Thread.sleep(50);
            assertTrue("scans finished: " + finished, finished >= n);
        }
    }

    File file(String path, String text) throws IOException {
        File f = new File(tmp.getRoot(), path);
        FileUtils.writeStringToFile(f, text, "UTF-8");
        return f;
    }

    /** One pass, as MonitorThread runs it. */
    static void pass(EncodeObserver observer) {
        MonitorHelper.resetCache();
        observer.checkAndNotify();
    }

    @Test
    public void localModeReportsRecordsAndSurvivesRestart() throws Exception {
        file("a.mp4", "a");
        file("sub/b.mkv", "b");
        file("c.txt", "c");
        String root = tmp.getRoot().getAbsolutePath();

        Recorder rec = new Recorder();
        // The first argument -1 keeps the whole file name as the key, as scan(-1, "show01.mp4",
        // null) shows. "abc" is the key that names the record file.
        EncodeObserver observer = new EncodeObserver(-1, "abc", null, root, null, null);
        observer.addListener(rec);
        MonitorThread thread = new MonitorThread(300, observer);
        thread.start();
        rec.waitScans(1);
        // Copies events only up to the first finish, because the thread keeps scanning and
        // appending.
        List<String> first = new ArrayList<>(rec.events.subList(0, rec.events.indexOf("finish") + 1));
        assertEquals("start", first.get(0));
        assertTrue(first.contains("check:a.mp4"));
        // Files in subfolders are reported by their path relative to the root, with the platform
        // separator. c.txt yields no task, which is why ready holds exactly two.
        assertTrue(first.contains("check:sub" + File.separator + "b.mkv"));
        assertEquals(2, rec.ready.size());
        String idA = rec.ready.get(0).getId();
        assertTrue(first.contains("ready:a.mp4:" + idA));
        // The record file sits in the root, named from WebUtil.md5 of a string built from the key
        // "abc".
        assertTrue(new File(root, ".encode." + com.garlavo.iptv.web.util.WebUtil.md5("abc_.") + ".mnt").exists());

        new File(root, "a.mp4").delete();
        int seen = rec.finished;
        // Waiting for two more finishes guarantees at least one complete scan after the deletion.
        rec.waitScans(seen + 2);
        // The thread is stopped before events is read, so the list is no longer being written.
        thread.terminate(2000);
        assertTrue(rec.events.contains("delete:a.mp4:" + idA));
        // The deletion reports delete only; no new ready task appears.
        assertEquals(2, rec.ready.size());

        // a restart reads the records back and reports nothing again
        Recorder again = new Recorder();
        // A new observer with the same key and root reads the record file back, so its first pass
        // reports only start and finish.
        EncodeObserver restarted = new EncodeObserver(-1, "abc", null, root, null, null);
        restarted.addListener(again);
        pass(restarted);
        assertEquals(List.of("start", "finish"), again.take());
    }

    @Test
    public void cloudModeFillsTheTemplateForCompleteGroups() throws Exception {
        file(".encode.tpl", TPL);
        File v1 = file("show01.mp4", "1");
        file("show02.mp4", "2");
        File srt = file("show.srt", "s");
        File logo = file("show.png", "l");
        // lone01 has no second video to complete a two-video group, and bare's own template is not
        // XML. Only the show and inner groups become tasks.
        file("lone01.mp4", "x");
        File v3 = file("inner/ep01.mp4", "1");
        file("inner/ep02.mp4", "2");
        file("inner/ep.sub", "s");
        file("inner/ep.jpg", "l");
        file("bare/.encode.tpl", "not xml");
        file("bare/x01.mp4", "1");

        Recorder rec = new Recorder();
        // With 2, two trailing characters are stripped from the base name to form the group key.
        // Trace: scan(2, "show01.mp4") gives key "show", so show01 and show02 join one group.
        EncodeObserver observer = new EncodeObserver(2, tmp.getRoot().getAbsolutePath());
        observer.addListener(rec);
        pass(observer);

        assertEquals(2, rec.ready.size());
        EncodeTask task = rec.ready.get(0);
        assertEquals("show01.mp4", task.getVideoName());
        assertEquals(".encode.tpl", task.getTemplateFile());
        // With one subtitle file present, all three subtitle placeholders get show.srt. Names drop
        // the extension, and both keys are "show".
        String expected = TPL.replace("${video1}", v1.getAbsolutePath())
                .replace("${video2}", new File(tmp.getRoot(), "show02.mp4").getAbsolutePath())
                .replace("${sub_chn}", srt.getAbsolutePath()).replace("${logo}", logo.getAbsolutePath())
                .replace("${name_video1}", "show01").replace("${sname_video2}", "show02")
                .replace("${video_key}", "show").replace("${video_skey}", "show")
                .replace("${subtitle}", srt.getAbsolutePath()).replace("${sub_eng}", srt.getAbsolutePath());
        assertEquals(expected, task.getJobDetail());

        // the subfolder inherits the template, and its names carry the relative folder
        EncodeTask inner = rec.ready.get(1);
        assertEquals("ep01.mp4", inner.getVideoName());
        assertTrue(inner.getJobDetail().contains("src=\"" + v3.getAbsolutePath() + "\""));
        // The inner group uses ep.sub and ep.jpg as its subtitle and logo. Its names and keys
        // carry "inner" plus the separator.
        assertTrue(inner.getJobDetail().contains("name=\"inner" + File.separator + "ep01|ep02|inner" + File.separator + "ep|ep|"));
    }

    @Test
    public void changedGroupIsDeletedThenReadyUnderItsId() throws Exception {
        // A one-video template with a subtitle. With strip count 1, "film0" gives key "film", so
        // film.srt joins the group.
        file(".encode.tpl", "<smil><body><ref src=\"${video1}\"><subtitle src=\"${subtitle}\"/></ref></body></smil>");
        file("film0.mp4", "v");
        file("film.srt", "s");
        Recorder rec = new Recorder();
        EncodeObserver observer = new EncodeObserver(1, tmp.getRoot().getAbsolutePath());
        observer.addListener(rec);
        pass(observer);
        String id = rec.ready.get(0).getId();
        rec.take();

        file("film.idx", "i");
        // The new film.idx changes the group's files, so the same id is reported as deleted and
        // then ready again.
        pass(observer);
        assertEquals(List.of("start", "delete:film0.mp4:" + id, "ready:film0.mp4:" + id, "finish"), rec.take());

        // A pass with nothing changed reports only start and finish.
        pass(observer);
        assertEquals(List.of("start", "finish"), rec.take());

        new File(tmp.getRoot(), "film.srt").delete();
        new File(tmp.getRoot(), "film.idx").delete();
        // Without a subtitle the group no longer fills its template, so the task is only deleted.
        pass(observer);
        assertEquals(List.of("start", "delete:film0.mp4:" + id, "finish"), rec.take());
    }

    @Test
    public void validationSuffixIgnoresRecordsWithoutTheirCheckFile() throws Exception {
        file("a.mp4", "a");
        Recorder rec = new Recorder();
        EncodeObserver observer = new EncodeObserver(-1, "k", "ok", tmp.getRoot().getAbsolutePath(), null, null);
        observer.addListener(rec);
        pass(observer);
        // The second pass repeats the ready because the record is not honoured without the check
        // file.
        pass(observer);
        // no a.mp4.ok beside the working folder, so the record never counts and the task comes again
        assertEquals(2, rec.ready.size());
    }

    @Test
    public void rejectedTaskStaysOutOfARewrittenRecord() throws Exception {
        file("a.mp4", "a");
        boolean[] accept = {true};
        // Still logs the check through super, but returns the shared flag.
        Recorder rec = new Recorder() {
            public boolean onEncodeTaskCheck(EncodeTask task) {
                super.onEncodeTaskCheck(task);
                return accept[0];
            }
        };
        EncodeObserver observer = new EncodeObserver(-1, tmp.getRoot().getAbsolutePath());
        observer.addListener(rec);
        pass(observer);
        rec.take();

        // a.mp4 goes, so the record is rewritten in the scan that rejects b.mp4
        new File(tmp.getRoot(), "a.mp4").delete();
        file("b.mp4", "b");
        accept[0] = false;
        // b.mp4 is refused in the same pass in which a.mp4's deletion rewrites the record. The
        // next pass reports b as ready, so the refused task was not stored as done.
        pass(observer);
        accept[0] = true;
        pass(observer);
        List<String> events = rec.take();
        assertEquals(2, rec.ready.size());
        // ready for b is second to last because finish always closes the pass.
        assertEquals("ready:b.mp4:" + rec.ready.get(1).getId(), events.get(events.size() - 2));
    }

    @Test
    public void scanGivesTypeAndKey() {
        // scan returns {type, key}. Video gives type 1, subtitle 2, logo 3, and anything unmatched
        // -1 with an empty key. The extension check is case-sensitive (.MP4 fails). A strip count
        // longer than the base name, as 4 for "ab", fails. A given extension list replaces the
        // video defaults, so avi passes and mp4 fails.
        assertEquals(List.of("1", "show"), List.of(MonitorHelper.scan(2, "show01.mp4", null)));
        assertEquals(List.of("1", "show01.mp4"), List.of(MonitorHelper.scan(-1, "show01.mp4", null)));
        assertEquals(List.of("-1", ""), List.of(MonitorHelper.scan(-1, "show.srt", null)));
        assertEquals(List.of("2", "show"), List.of(MonitorHelper.scan(3, "show.srt", null)));
        assertEquals(List.of("3", "show"), List.of(MonitorHelper.scan(0, "show.png", null)));
        assertEquals(List.of("-1", ""), List.of(MonitorHelper.scan(0, "show.MP4", null)));
        assertEquals(List.of("-1", ""), List.of(MonitorHelper.scan(4, "ab.mp4", null)));
        assertEquals(List.of("1", "x"), List.of(MonitorHelper.scan(0, "x.avi", new String[]{"avi"})));
        assertEquals(List.of("-1", ""), List.of(MonitorHelper.scan(0, "x.mp4", new String[]{"avi"})));
    }

    @Test
    public void normalizeTrimsExtraVideosAndRefusesMissingParts() throws Exception {
        File tpl = file(".encode.tpl", "<smil><body><ref src=\"${video1}\"><logo src=\"${logo}\"/></ref></body></smil>");
        MonitorHelper.resetCache();
        // true with a template builds a templated entry; the local one below passes false and no
        // template.
        EncodeEntry entry = new EncodeEntry(true, tpl);
        assertTrue(entry.accept(1, "k", file("k1.mp4", "")));
        assertTrue(entry.accept(1, "k", file("k2.mp4", "")));
        // An entry takes only files of the key it started with, so "other" is refused.
        assertFalse(entry.accept(1, "other", file("o1.mp4", "")));
        // Still false here because the template needs a logo and none has been added.
        assertFalse(entry.normalize());
        entry.accept(3, "k", file("k.png", ""));
        // Once the logo arrives, normalize succeeds and trims the group to the template's single
        // video, so the task uses k1.mp4 and sameas lists only k1.mp4 and k.png.
        assertTrue(entry.normalize());
        EncodeTask task = entry.buildTask(tmp.getRoot());
        assertEquals("k1.mp4", task.getVideoName());
        assertTrue(entry.sameas(new ArrayList<>(List.of("k1.mp4", "k.png"))));

        EncodeEntry local = new EncodeEntry(false, null);
        // A local entry refuses subtitle files, and with two videos it does not normalize.
        assertFalse(local.accept(2, "k", file("k.srt", "")));
        local.accept(1, "k", file("k.mp4", ""));
        local.accept(1, "k", file("k.ts", ""));
        assertFalse(local.normalize());
        // A templated entry without a template file never normalizes.
        assertFalse(new EncodeEntry(true, null).normalize());
    }

    @Test
    public void templateCountsDistinctPlaceholders() throws Exception {
        File tpl = file("t.tpl", "<smil><body><ref src=\"${video1}\"/><ref src=\"${video1}\"/>"
                + "<ref src=\"${video2}\"><subtitle src=\"${sub_chn}\"/><subtitle src=\"${sub_eng}\"/></ref></body></smil>");
        EncodeTemplate t = new EncodeTemplate().load(tpl.getAbsolutePath());
        // ${video1} appears twice but counts once, because only distinct placeholders are counted.
        assertEquals(2, t.getVideos());
        assertEquals(2, t.getSubtitles());
        assertEquals(0, t.getLogos());
        assertEquals(tpl.getAbsolutePath(), t.getFile());

        File none = file("n.tpl", "<smil><body><ref src=\"plain.mp4\"/></body></smil>");
        // getFile is null both for a template without placeholders and for one that does not
        // parse.
        assertEquals(null, new EncodeTemplate().load(none.getAbsolutePath()).getFile());
        assertEquals(null, new EncodeTemplate().load(file("bad.tpl", "<smil>").getAbsolutePath()).getFile());
    }
}
