/*
 * Tests ZipUtil, FileUtil and FileUtil2 on files in a temporary folder. It covers packing single
 * files, trees and several sources; unpacking, including entries that name paths outside the
 * target and damaged data; stream-based entries; and the read, write, copy, compare, list and
 * age-based delete helpers. entries gives an archive's names sorted, so assertions do not depend
 * on the order in the archive.
 */
package com.garlavo.iptv.web.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File file(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        FileUtils.writeStringToFile(f, text, "UTF-8");
        return f;
    }

    String path(String name) {
        return new File(tmp.getRoot(), name).getAbsolutePath();
    }

    static List<String> entries(String zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            z.stream().forEach(e -> names.add(e.getName()));
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void zipAndUnzipFilesTreesAndStreams() throws Exception {
        File one = file("src/a.txt", "a");
        file("src/sub/b.txt", "b");
        new File(tmp.getRoot(), "src/empty").mkdirs();
        // With no target, the archive goes beside the file with its extension replaced, so
        // src/a.txt gives src/a.zip.
        assertEquals(path("src/a.zip"), ZipUtil.zip(one.getPath()));
        assertEquals(List.of("a.txt"), entries(path("src/a.zip")));
        new File(path("src/a.zip")).delete();

        // A target without ".zip" gets the suffix. Names are relative to the packed folder, and
        // the empty folder is kept as "empty/".
        String tree = ZipUtil.zip(path("src"), path("out/tree"));
        assertEquals(path("out/tree.zip"), tree);
        assertEquals(List.of("a.txt", "empty/", "sub/b.txt"), entries(tree));

        // several sources share their common root
        file("other/c.txt", "c");
        // The common root of src/sub, src/a.txt and other/c.txt is the temporary root, so every
        // name keeps its src/ or other/ prefix.
        String many = ZipUtil.zips(new File[]{new File(path("src/sub")), one, new File(path("other/c.txt"))}, path("out/many.zip"));
        assertEquals(List.of("other/c.txt", "src/a.txt", "src/sub/b.txt"), entries(many));

        String unzipped = ZipUtil.unzip(tree, path("un"));
        assertEquals("b", FileUtils.readFileToString(new File(unzipped, "sub/b.txt"), "UTF-8"));
        assertTrue(new File(unzipped, "empty").isDirectory());
        // Without a target, the archive unpacks beside itself into a folder named after it, minus
        // ".zip".
        assertEquals(path("out/tree"), ZipUtil.unzip(tree));
        assertTrue(new File(path("out/tree/a.txt")).exists());

        File zos = new File(path("out/streams.zip"));
        org.apache.tools.zip.ZipOutputStream out = ZipUtil.zos(zos.getPath());
        // A directory entry gets a trailing "/", and a file with a null stream adds no entry, so
        // only dir/ and dir/e.txt appear.
        ZipUtil.compress(-1, true, 0, "dir", null, out);
        ZipUtil.compress(-1, false, 0, "dir/e.txt", new ByteArrayInputStream("entry".getBytes()), out);
        ZipUtil.compress(-1, false, 0, "skipped.txt", null, out);
        out.close();
        assertEquals(List.of("dir/", "dir/e.txt"), entries(zos.getPath()));
        // an entry that cannot be read whole is not passed over
        InputStream failing = new InputStream() {
            public int read() throws IOException {
                throw new IOException("read error");
            }
        };
        // A read error while copying the entry surfaces as IllegalStateException.
        assertThrows(IllegalStateException.class, () -> ZipUtil.compress(-1, false, 0, "f.txt", failing, ZipUtil.zos(new ByteArrayOutputStream())));

        File evil = new File(path("evil.zip"));
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(evil))) {
            // The first entry's name climbs out of the target folder. The assertions below show it
            // is not written there, while inside.txt still is.
            z.putNextEntry(new ZipEntry("../outside.txt"));
            z.write(1);
            z.putNextEntry(new ZipEntry("inside.txt"));
            z.write(2);
        }
        ZipUtil.unzip(evil.getPath(), path("safe"));
        assertTrue(new File(path("safe/inside.txt")).exists());
        assertFalse(new File(path("outside.txt")).exists());
        // A missing archive returns an empty string.
        assertEquals("", ZipUtil.unzip(path("none.zip"), path("none")));

        // an entry whose data is damaged fails the unzip and leaves no part of itself
        File bad = new File(path("bad.zip"));
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(bad))) {
            z.putNextEntry(new ZipEntry("big.txt"));
            z.write("line of text\n".repeat(20000).getBytes());
        }
        byte[] bytes = FileUtils.readFileToByteArray(bad);
        // The local header for "big.txt" takes 37 bytes, so bytes 60 to 79 land inside the
        // compressed data and break inflation of that entry.
        java.util.Arrays.fill(bytes, 60, 80, (byte) 0xFF);
        FileUtils.writeByteArrayToFile(bad, bytes);
        assertEquals("", ZipUtil.unzip(bad.getPath(), path("bad")));
        assertFalse(new File(path("bad/big.txt")).exists());
    }

    @Test
    public void zipMainRunsOnItsFolders() throws Exception {
        File base = new File("C:/test/zip");
        FileUtils.writeStringToFile(new File(base, "src/subfolder/234.txt"), "234", "UTF-8");
        FileUtils.writeStringToFile(new File(base, "src/123.txt"), "123", "UTF-8");
        new File(base, "src/subfolder/subfolder").mkdirs();
        FileUtils.writeStringToFile(new File(base, "src2/345.txt"), "345", "UTF-8");
        new File(base, "srcempty").mkdirs();
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // main's output is captured by replacing System.out and restoring it in the finally block.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            ZipUtil.main(new String[0]);
            // sources given by a relative path, as main gives them here, keep their entry names
            assertEquals(List.of("234.txt"), entries(ZipUtil.zip(base + "/src/subfolder/234.txt", "C:/rel.zip")));
            assertEquals(List.of("src/123.txt", "src2/345.txt"),
                    entries(ZipUtil.zips(new File[]{new File(base, "src/123.txt"), new File(base, "src2/345.txt")}, "C:/rels.zip")));
        } finally {
            System.setOut(old);
            String[] left = base.list();
            FileUtils.deleteDirectory(new File("C:"));
            assertEquals(3, left.length);
        }
        String text = buf.toString("UTF-8");
        assertTrue(text.contains("zip: dir -> zip " + new File(base, "zip_").getAbsolutePath()));
        assertTrue(text.contains("unzip: zip_time.zip -> dir C:/test/zip/unzip_"));
        assertEquals(10, text.split("\\R").length);
    }

    @Test
    public void fileUtilReadsWritesCopiesAndLists() throws Exception {
        String f = path("w/x/a.txt");
        // writeFile creates missing parent folders; the true flag appends instead of replacing.
        assertTrue(FileUtil.writeFile("one", f));
        assertTrue(FileUtil.writeFile(true, "+two", f));
        assertEquals("one+two", FileUtil.readFile(f));
        // A missing file reads as an empty string, unlike FileUtil2.read, which returns null.
        assertEquals("", FileUtil.readFile(path("none.txt")));
        assertTrue(FileUtil.copyFile(f, path("c/a.txt")));
        assertTrue(FileUtil.compareFile(f, path("c/a.txt"), false));
        assertFalse(FileUtil.copyFile(path("none.txt"), path("c/b.txt")));
        file("w/x/app.log", "log");
        file("w/y/b.txt", "b");
        FileUtil.copyDirectory(path("w"), path("w2"));
        assertTrue(new File(path("w2/y/b.txt")).exists());
        assertFalse("default excludes", new File(path("w2/x/app.log")).exists());
        String[] listed = FileUtil.listFiles(false, path("w"));
        assertEquals(3, listed.length);
        // Only names starting with "x" match, and the result holds full paths.
        assertArrayEquals(new String[]{path("w/x")}, FileUtil.listFilesByPrefix("x", new File(path("w"))));
        // With mode 0 the existing folder is returned, with mode 1 null.
        assertEquals(new File(path("w")), FileUtil.exist(0, path("w")));
        assertNull(FileUtil.exist(1, path("w")));
        // "*.log" matches "a/b.log", so the wildcard crosses folder separators.
        assertTrue(FileUtil.wildcard("a/b.log", new String[]{"*.txt", "*.log"}));
        FileUtil.delete(path("w"));
        assertFalse(new File(path("w")).exists());
    }

    @Test
    public void compareDirectoryAndScanExcludes() throws Exception {
        file("base/same.txt", "s");
        file("comp/same.txt", "s");
        file("base/mod.txt", "1");
        file("comp/mod.txt", "2");
        file("comp/new.txt", "n");
        file("comp/newdir/x.txt", "x");
        file("base/gone.txt", "g");
        file("base/sub/del.txt", "d");
        file("comp/sub/keep.txt", "k");
        file("base/.svn/entries", "1");
        file("comp/.svn/entries", "2");
        List<String> extra = new ArrayList<>(), modified = new ArrayList<>(), deleted = new ArrayList<>();
        // Compares comp against base while skipping .svn. extra lists paths only in comp, with a
        // wholly new folder reported once as "newdir/". modified lists paths whose files differ,
        // and deleted lists paths only in base, all relative and using "/".
        FileUtil.compareDirectory(false, path("comp"), path("base"), new String[]{"*/.svn/", ".svn/"}, extra, modified, deleted);
        assertEquals(List.of("new.txt", "newdir/", "sub/keep.txt"), extra);
        assertEquals(List.of("mod.txt"), modified);
        assertEquals(List.of("gone.txt", "sub/del.txt"), deleted);

        new File(path("comp/new.txt")).setLastModified(1000000000000L);
        new File(path("comp/sub/keep.txt")).setLastModified(900000000000L);
        extra.clear();
        // With true, extra is ordered by modification time, so keep.txt, the oldest at
        // 900000000000 ms, comes first. The null lists are accepted when only extra is wanted.
        FileUtil.compareDirectory(true, path("comp"), path("base"), null, extra, null, null);
        assertEquals("sub/keep.txt", extra.get(0));

        List<String> found = new ArrayList<>();
        FileUtil.scanExcludes(false, path("comp"), new String[]{"*.txt", ".svn/"}, found);
        // Matching files are listed sorted, and an excluded folder is reported once as ".svn/"
        // rather than by its contents.
        assertEquals(List.of(".svn/", "mod.txt", "new.txt", "newdir/x.txt", "same.txt", "sub/keep.txt"), found);
    }

    @Test
    public void fileUtil2DeletesByAgeKeepsHeldFilesAndMoves() throws Exception {
        File old = file("d/old.txt", "o");
        File held = file("d/held.txt", "h");
        File fresh = file("d/sub/fresh.txt", "f");
        old.setLastModified(1000);
        held.setLastModified(1000);
        // Files older than a day are deleted. held.txt survives though it is listed as HELD.txt,
        // so the keep list matches regardless of case, and fresh.txt is too new.
        FileUtil2.delete(true, System.currentTimeMillis() - 86400000L, new File[]{new File(path("d/HELD.txt"))}, new File(path("d")));
        assertFalse(old.exists());
        assertTrue(held.exists() && fresh.exists());
        // With false and 0, everything inside d is removed but d itself remains.
        FileUtil2.delete(false, 0, new File(path("d")));
        assertTrue(new File(path("d")).isDirectory());
        assertEquals(0, new File(path("d")).list().length);

        File src = file("m/a.txt", "a");
        File dest = file("m2/deep/a.txt", "old");
        // Moving onto an existing file replaces it, and the source is gone afterwards.
        FileUtil2.move(src, dest);
        assertFalse(src.exists());
        assertEquals("a", FileUtil2.read("m2/deep/a.txt", null, tmp.getRoot()));
        // A target that resolves to the same file leaves it in place.
        FileUtil2.move(dest, new File(path("m2/../m2/deep/a.txt")));
        assertTrue(dest.exists());
        FileUtil2.write("l1\nl2", "lines.txt", null, tmp.getRoot());
        assertEquals(List.of("l1", "l2"), FileUtil2.readLines("lines.txt", null, tmp.getRoot()));
        assertNull(FileUtil2.read("none.txt", null, tmp.getRoot()));
        // Without its parent folder, the file is not created.
        assertFalse(FileUtil2.createFile(path("no/parent.txt")));
        assertTrue(FileUtil2.wildcard("x.log", new String[]{"*.log"}));
        // The source moved away above, so the existence check gives null.
        assertNull(FileUtil2.exist(0, src.getPath()));
    }
}
