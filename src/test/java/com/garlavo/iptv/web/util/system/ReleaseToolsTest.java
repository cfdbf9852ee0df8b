/*
 * Drives ReleaseUtil and ImportUtil through their main methods and checks the files they leave
 * behind. Each ReleaseUtil test lays out a release folder under a JUnit temporary folder, with
 * Build and Patch subfolders whose names are product_version.number_date_time. It then runs the
 * tool with command-line flags and reads the resulting tree, and run captures what main prints so
 * that help output can be checked too. The import test instead writes a SQL Server insert script
 * to a fixed path and runs ImportUtil on it. It then checks the per-season MySQL, SQL Server, XML
 * and curl batch files the tool writes.
 */
package com.garlavo.iptv.web.util.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReleaseToolsTest {

    /**
     * Each test gets a fresh folder that is deleted afterwards, so tests never see each other's
     * trees.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * FileUtils creates missing parent folders, so deep paths need no mkdirs here.
     */
    File file(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        FileUtils.writeStringToFile(f, text, "UTF-8");
        return f;
    }

    File dir(String path) {
        return new File(tmp.getRoot(), path);
    }

    /**
     * The arguments alternate entry name and entry text; an odd count throws when i + 1 runs past
     * the end.
     */
    static void zip(File zip, String... namesAndTexts) throws Exception {
        // FileOutputStream does not create parent folders, unlike FileUtils in file.
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
    }

    static String run(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush and UTF-8 on both the writing and the reading side keep every printed line in
        // the buffer as written.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            ReleaseUtil.main(args);
        } finally {
            // Restoring in finally keeps System.out from staying captured for later tests when
            // main throws.
            System.setOut(old);
        }
        return buf.toString("UTF-8");
    }

    String path(String name) {
        return dir(name).getAbsolutePath();
    }

    @Test
    public void releaseAssemblesABuildWithItsConfigMovedOut() throws Exception {
        String target = "vos_2.1.1005_20150301_1200";
        file("rel/Build/" + target + "/vos/index.html", "home");
        file("rel/Build/" + target + "/vos/WEB-INF/config/app.xml", "<app/>");
        // An older build sits beside the target to show that only the named build is copied.
        file("rel/Build/vos_2.1.1004_20150228_1200/vos/old.html", "old");
        run("-target", target, "-release", path("rel"), "-dest", path("out"));
        File out = dir("out/" + target);
        assertEquals("home", FileUtils.readFileToString(new File(out, "vos/index.html"), "UTF-8"));
        assertFalse(new File(out, "vos/old.html").exists());
        // WEB-INF/config is expected to move out of the webapp to a top-level config folder next
        // to vos.
        assertEquals("<app/>", FileUtils.readFileToString(new File(out, "config/app.xml"), "UTF-8"));
        assertFalse(new File(out, "vos/WEB-INF/config").exists());
        assertTrue(new File(out, "vos/WEB-INF/release").isDirectory());
        // The tool is also expected to add a release folder, a script folder and install.txt.
        assertTrue(new File(out, "script").isDirectory() && new File(out, "install.txt").exists());

        String tool = "tool_1.0.1002_20150301_1200";
        // A build that ships as a zip is expected to be unpacked into a folder named after it,
        // tool, with its config moved out the same way.
        zip(dir("rel/Build/" + tool + "/tool.zip"), "bin/run.sh", "run", "config/tool.properties", "a=1");
        run("-target", tool, "-release", path("rel"), "-dest", path("out"));
        assertEquals("run", FileUtils.readFileToString(dir("out/" + tool + "/tool/bin/run.sh"), "UTF-8"));
        assertEquals("a=1", FileUtils.readFileToString(dir("out/" + tool + "/config/tool.properties"), "UTF-8"));
        assertFalse(dir("out/" + tool + "/tool/config").exists());
    }

    @Test
    public void patchStacksThePatchesAfterBaseUpToTarget() throws Exception {
        // Patch names carry SPn. As plain text SP10 sorts before SP9, so the tool must compare
        // these numbers as numbers.
        file("rel/Patch/vos_2.1.SP8_20150227_1200/vos/a.txt", "8");
        file("rel/Patch/vos_2.1.SP9_20150228_1200/vos/a.txt", "9");
        file("rel/Patch/vos_2.1.SP10_20150301_1200/vos/a.txt", "10");
        zip(dir("rel/Patch/vos_2.1.SP11_20150302_1200/vos.zip"), "b.txt", "11");
        file("rel/Patch/vos_2.1.SP12_20150303_1200/vos/a.txt", "12");
        // From base SP9 to target SP11 the expected layers are SP10 and then SP11. a.txt ends as
        // 10 because SP12, past the target, is not applied, and b.txt comes from the SP11 zip.
        run("-patch", "-base", "vos_2.1.SP9_20150228_1200", "-target", "vos_2.1.SP11_20150302_1200", "-release", path("rel"), "-dest", path("out"));
        File out = dir("out/vos_2.1.SP11_20150302_1200");
        assertEquals("10", FileUtils.readFileToString(new File(out, "vos/a.txt"), "UTF-8"));
        assertEquals("11", FileUtils.readFileToString(new File(out, "vos/b.txt"), "UTF-8"));
        // config_changes.txt is expected to read "no changed" here, and an empty config/common
        // folder and feature.txt are expected to be added.
        assertEquals("no changed", FileUtils.readFileToString(new File(out, "config_changes.txt"), "UTF-8"));
        assertTrue(new File(out, "config/common").isDirectory() && new File(out, "feature.txt").exists());

        run("-patch", "-base", "vos_2.1.SP12_20150303_1200", "-target", "vos_2.1.SP10_20150301_1200", "-release", path("rel"), "-dest", path("out2"));
        // With the base after the target nothing is written, not even the dest folder.
        assertFalse("base after target", dir("out2").exists());
    }

    @Test
    public void cleanRollsTheVersionBackAndDeletesTargetAndLater() throws Exception {
        // The version file starts at build 1010 and patch 20, so the rollback below shows in both
        // numbers.
        file("proj/vos/version/ant.version.vos.txt", "buildversion=2.1\nbuildnumber=1010\npatchnumber=20\n");
        String[] builds = {"vos_2.1.1004_20150228_1200", "vos_2.1.1005_20150301_1200", "vos_2.1.1006_20150302_1200"};
        for (String b : builds) {
            file("rel/Build/" + b + "/vos/x.txt", b);
            file("proj/vos/WebContent/WEB-INF/release/" + b + ".zip", b);
        }
        for (String p : new String[]{"vos_2.1.SP14_20150228_1200", "vos_2.1.SP15_20150301_1200", "vos_2.1.SP16_20150302_1200"}) {
            file("rel/Patch/" + p + "/vos/x.txt", p);
        }
        for (String z : new String[]{"vos_src_15.02.28.1200.zip", "vos_src_15.03.01.1200.zip", "vos_src_15.03.02.1200.zip", "web_src_15.03.02.1200.zip"}) {
            file("rel/" + z, z);
        }
        // Cleaning target build 1005, dated 20150301_1200, is expected to remove it and everything
        // after it.
        run("-clean", "-target", builds[1], "-release", path("rel"), "-project", path("proj"));

        String version = FileUtils.readFileToString(dir("proj/vos/version/ant.version.vos.txt"), "UTF-8");
        // Build is expected to fall to one below the target, 1005 - 1 = 1004. Patch is expected to
        // fall to 14, one below SP15, the first patch dated at or after the target's date and
        // time.
        assertTrue(version, version.contains("buildnumber=1004") && version.contains("patchnumber=14"));
        assertEquals(List.of(builds[0]), names("rel/Build"));
        assertEquals(List.of(builds[0] + ".zip"), names("proj/vos/WebContent/WEB-INF/release"));
        assertEquals(List.of("vos_2.1.SP14_20150228_1200"), names("rel/Patch"));
        // Source zips are matched by product and time. vos_src from 15.03.01.1200 on is removed
        // while the earlier one stays, and web_src belongs to another product, so it stays.
        assertEquals(List.of("Build", "Patch", "vos_src_15.02.28.1200.zip", "web_src_15.03.02.1200.zip"), names("rel"));

        // a target that does not parse, or without a version file, cleans nothing
        run("-clean", "-target", "vos_2.1_2015_1200", "-release", path("rel"), "-project", path("proj"));
        run("-clean", "-target", "app_1.0.1001_20150228_1200", "-release", path("rel"), "-project", path("proj"));
        // The first clean left only builds[0], so an unchanged listing shows that neither run
        // removed anything.
        assertEquals(List.of(builds[0]), names("rel/Build"));
    }

    List<String> names(String path) {
        // File.list gives no fixed order, so the names are sorted before comparing; a missing
        // folder gives null and fails in the sort.
        String[] names = dir(path).list();
        Arrays.sort(names);
        return new ArrayList<>(Arrays.asList(names));
    }

    @Test
    public void helpIsPrintedForHAndForAMissingTarget() throws Exception {
        // Usage is printed for -h, and the help text is printed for a run without -target.
        assertTrue(run("-h").contains("usage: ReleaseUtil -target -release"));
        assertTrue(run("-release", "r").contains("print help for the command."));
        // VersionComparator compares the SP numbers in file names as numbers: SP9 against SP10
        // gives -1, where String order would put SP10 first.
        assertEquals(-1, new VersionComparator().compare(new File("a.SP9_x"), new File("a.SP10_x")));
    }

    @Test
    public void importWritesSeasonScriptsXmlAndCurlBatch() throws Exception {
        // The rows mimic a SQL Server script, with bracketed names, N'' strings and CAST dates,
        // all of which the MySQL output must rewrite.
        String head = "INSERT [dbo].[GAME] ([id], [name], [external_id], [season], [game_date], [game_end_date], [game_type], "
                + "[home_team], [away_team], [home_id], [away_id], [league], [league_id], [sport_id], [program_id], [home_score], "
                + "[away_score], [result], [c18], [c19], [playback_url], [edl_live], [edl_prefix], [profile], [cams], [status], "
                + "[game_id], [c27], [live_info]) VALUES (";
        // Row 1 has season 2012, both dates, and every field that feeds the XML extras.
        String row = head + "1, N'Lakers vs Heat', N'G100', 2012, CAST(0x0000A007014159A0 AS DateTime), "
                + "CAST(0x0000A007016A8C80 AS DateTime), N'REG', N'Lakers', N'Heat', 11, 12, N'NBA', 3, 1, 55, 101, 99, N'W', "
                + "NULL, NULL, N'http://p/1.m3u8', NULL, N'edl/', N'', N'cam1', 1, 7001, NULL, N'live info')";
        // Row 2 has season 9, no dates, and NULL league, scores and extras.
        String row2 = head + "2, N'B', N'G200', 9, NULL, NULL, N'REG', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, "
                + "NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 0, 7002, NULL, NULL)";
        // ImportUtil.main takes no arguments, so the test writes its input under this fixed path
        // and expects the outputs there too.
        File base = new File("d:/works/vos");
        // The lines are a comment, row 1, an indented copy of row 2, and row 2.
        FileUtils.writeLines(new File(base, "0 game.sql"), List.of("-- games", row, "  " + row2, row2));
        TimeZone zone = TimeZone.getDefault();
        // GMT+8 fixes the zone in which the CAST dates become the +0800 times expected below; the
        // old default is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        try {
            ImportUtil.main(new String[0]);
            // XML is expected under games, then the lowercased league, then the season, named by
            // the external id.
            String xml = FileUtils.readFileToString(new File(base, "games/nba/2012/G100.xml"), "UTF-8");
            assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
            for (String tag : new String[]{"<externalId>G100</externalId>", "<gameDate>2012-03-01T19:30:00+0800</gameDate>",
                    "<gameEndDate>2012-03-01T22:00:00+0800</gameEndDate>", "<score>101:99</score>", "<status>1</status>",
                    "<extData>|playbackUrl=http://p/1.m3u8|edlPrefix=edl/|hd=true|multicam=true</extData>", "<liveInfo>live info</liveInfo>"}) {
                assertTrue(tag, xml.contains(tag));
            }
            assertTrue(xml.trim().endsWith("</game>\n</updateGame>"));
            List<String> mysql = FileUtils.readLines(new File(base, "1 game.mysql.2012.sql"), "UTF-8");
            // One line: the 2012 MySQL file holds only row 1, with nothing before or after it.
            assertEquals(1, mysql.size());
            assertTrue(mysql.get(0).startsWith("insert into `game` (`id`, `name`,"));
            // Rewritten for MySQL: backtick names, N'' strings turned into '' strings, dates as
            // 'yyyy-MM-dd HH:mm:ss', NULL kept, and a trailing semicolon.
            assertTrue(mysql.get(0).endsWith("VALUES (1, 'Lakers vs Heat', 'G100', 2012, '2012-03-01 19:30:00', '2012-03-01 22:00:00', "
                    + "'REG', 'Lakers', 'Heat', 11, 12, 'NBA', 3, 1, 55, 101, 99, 'W', NULL, NULL, 'http://p/1.m3u8', NULL, 'edl/', '', "
                    + "'cam1', 1, 7001, NULL, 'live info');"));
            // The SQL Server file keeps the row unchanged between IDENTITY_INSERT ON and OFF,
            // which lets SQL Server accept the explicit id.
            assertEquals(List.of("SET IDENTITY_INSERT [dbo].[GAME] ON", row, "SET IDENTITY_INSERT [dbo].[GAME] OFF"),
                    FileUtils.readLines(new File(base, "1 game.mssql.2012.sql"), "UTF-8"));
            // One curl line per XML file, posting it by a Windows relative path to the local
            // updateGame endpoint.
            assertEquals(List.of("curl -H \"Content-Type: text/xml\" -X POST -d @.\\games\\nba\\2012\\G100.xml "
                    + "http://127.0.0.1/vos/resources/GameRS/updateGame"), FileUtils.readLines(new File(base, "1 game.xml.2012.bat"), "UTF-8"));
            // a row without a date goes to season 0, once: the indented copy is skipped
            assertEquals(3, FileUtils.readLines(new File(base, "1 game.mssql.0.sql"), "UTF-8").size());
            // The XML path uses the row's own season 9 and, with no league, no league folder, even
            // though the SQL files put the row under season 0.
            String xml2 = FileUtils.readFileToString(new File(base, "games/9/G200.xml"), "UTF-8");
            assertFalse(xml2.contains("<score>") || xml2.contains("<extData>") || xml2.contains("<liveInfo>"));
        } finally {
            TimeZone.setDefault(zone);
            FileUtils.deleteDirectory(new File("d:"));
        }
    }
}
