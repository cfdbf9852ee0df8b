/*
 * Tests ContentBaseFilter reading a log file line by line through a subclass's filter. Lines keeps
 * every line that does not end in "x" and adds it to the given list. The tests check the counts
 * from handle, byte ranges set by handleRange, splitting the file into whole-line shards, and
 * narrowing by time with timeRange.
 */
package com.garlavo.iptv.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContentBaseFilterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Eleven lines: two start with '#' and one is empty, leaving eight timed lines. The text is
     * ASCII, so indexOf positions equal byte offsets.
     */
    static final String TEXT = "# log\n10:00 a\n\n10:05 b\n10:15 c\n10:20 d\n10:30 e\n# mark\n10:45 f\n11:00 g\n11:10 h\n";

    static class Lines extends ContentBaseFilter<String> {
        Lines(File file, List<String> list) {
            super(false, file, list);
        }

        @Override
        public String filter(long n, String line) {
            // Returning null drops the line from the list.
            return line.endsWith("x") ? null : line;
        }
    }

    File log() throws Exception {
        File f = tmp.newFile("a.log");
        FileUtils.writeStringToFile(f, TEXT, "UTF-8");
        return f;
    }

    @Test
    public void handleFiltersLinesWithinTheRange() throws Exception {
        File f = log();
        List<String> list = new ArrayList<>();
        Lines filter = new Lines(f, list);
        // The count of 8 matches the timed lines only, so comment and empty lines are neither
        // counted nor passed on.
        assertEquals(8, filter.handle());
        assertEquals("10:00 a", list.get(0));
        assertEquals("11:10 h", list.get(7));

        list.clear();
        // The range runs from the start of "10:15" up to the start of "10:30", so only c and d
        // come back; the end line is not included.
        filter.handleRange(TEXT.indexOf("10:15"), TEXT.indexOf("10:30"));
        assertEquals(2, filter.handle());
        assertEquals(List.of("10:15 c", "10:20 d"), list);

        list.clear();
        // A reversed range yields nothing, and a folder instead of a file gives 0.
        filter.handleRange(TEXT.indexOf("10:30"), TEXT.indexOf("10:15"));
        assertEquals(0, filter.handle());
        assertEquals(0, new Lines(tmp.getRoot(), list).handle());
    }

    @Test
    public void shardFindsWholeLinesAndTimeRangeNarrowsToThem() throws Exception {
        File f = log();
        long[] arr = new long[4];
        String[] lines = new String[4];
        // For three shards, arr[i] is the offset where lines[i] starts and arr[3] is the file
        // length. Asking for one shard, or passing arrays of other sizes, returns false.
        assertTrue(new Lines(f, null).shard(3, arr, lines));
        for (int i = 0; i < 3; i++) assertEquals(TEXT.indexOf(lines[i] + "\n"), arr[i]);
        assertEquals(f.length(), arr[3]);
        assertFalse(new Lines(f, null).shard(1, new long[2], new String[2]));
        assertFalse(new Lines(f, null).shard(3, new long[3], new String[4]));

        List<String> list = new ArrayList<>();
        Lines filter = new Lines(f, list);
        // Lines from 10:20 through 10:45 must all be present. Extra neighbouring lines may come
        // too, but only whole lines and fewer than nine in total.
        filter.timeRange(3, 5, "10:20", "10:45");
        filter.handle();
        assertTrue(list.toString(), list.containsAll(List.of("10:20 d", "10:30 e", "10:45 f")));
        for (String line : list) assertTrue(line, TEXT.contains("\n" + line + "\n"));
        assertTrue(list.size() < 9);
    }
}
