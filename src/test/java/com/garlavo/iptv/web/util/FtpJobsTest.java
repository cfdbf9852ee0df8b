package com.garlavo.iptv.web.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FtpUtil and TransferUtil against Apache FtpServer started in this JVM.
 */
public class FtpJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static FtpServer server;
    static int port;
    static File home;

    @BeforeClass
    public static void start() throws Exception {
        home = java.nio.file.Files.createTempDirectory("ftphome").toFile();
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(0);
        sf.addListener("default", lf.createListener());
        PropertiesUserManagerFactory umf = new PropertiesUserManagerFactory();
        umf.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        sf.setUserManager(umf.createUserManager());
        BaseUser user = new BaseUser();
        user.setName("tv");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        List<Authority> auths = new ArrayList<>();
        auths.add(new WritePermission());
        user.setAuthorities(auths);
        sf.getUserManager().save(user);
        server = sf.createServer();
        server.start();
        port = ((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop();
        FileUtils.deleteQuietly(home);
    }

    FTPClient login() {
        FTPClient ftp = FtpUtil.connect(port, "127.0.0.1");
        assertNotNull(ftp);
        assertTrue(FtpUtil.login("tv", "secret", ftp));
        return ftp;
    }

    File local(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        FileUtils.writeStringToFile(f, text, "UTF-8");
        return f;
    }

    @Test
    public void uploadDownloadAndManageFolders() throws Exception {
        File src = local("movie.ts", "0123456789");
        FTPClient ftp = login();
        assertTrue(FtpUtil.ftpUpload(true, src.getAbsolutePath(), "/up/a/b/", ftp, null));
        assertEquals("0123456789", FileUtils.readFileToString(new File(home, "up/a/b/movie.ts"), "UTF-8"));
        assertEquals(10, FtpUtil.size("/up/a/b/movie.ts", ftp));
        assertEquals(-1, FtpUtil.size("/up/a/b", ftp));
        assertEquals(-1, FtpUtil.size("/up/none.ts", ftp));

        File dir = tmp.newFolder("down");
        TransferProcess process = new TransferProcess(10);
        assertTrue(FtpUtil.ftpDownload(true, "up/a/b/movie.ts", dir.getAbsolutePath() + File.separator, ftp, process));
        assertEquals("0123456789", FileUtils.readFileToString(new File(dir, "movie.ts"), "UTF-8"));
        assertEquals(100, process.getPrecent());
        assertFalse(FtpUtil.ftpDownload(true, "/up/none.ts", dir.getAbsolutePath() + "/none.ts", ftp, null));
        assertFalse(new File(dir, "none.ts").exists());
        // names outside ASCII go over the UTF-8 control channel as they are
        assertTrue(FtpUtil.ftpUpload(true, src.getAbsolutePath(), "/节目/电影.ts", ftp, null));
        assertTrue(new File(home, "节目/电影.ts").isFile());
        assertTrue(FtpUtil.ftpDownload(true, "/节目/电影.ts", dir.getAbsolutePath() + "/电影.ts", ftp, null));

        assertTrue(FtpUtil.mkdir("/up/c/d", ftp));
        assertTrue(new File(home, "up/c/d").isDirectory());
        // mkdir leaves the session in the folder it made, which the server will not remove
        assertTrue(FtpUtil.mkdir("/up/e", ftp));
        assertEquals(List.of("a", "c", "e"), names(FtpUtil.list(true, "/up", ftp)));
        assertTrue(FtpUtil.rmdir("/up/c/d", ftp));
        assertFalse(new File(home, "up/c/d").exists());
        assertTrue(FtpUtil.delete("/up/a/b/movie.ts", ftp));
        assertFalse(FtpUtil.delete("/up/a/b/movie.ts", ftp));

        FtpUtil.ftpUpload(true, src.getAbsolutePath(), "/tree/x/one.ts", ftp, null);
        FtpUtil.ftpUpload(true, src.getAbsolutePath(), "/tree/two.ts", ftp, null);
        assertTrue(FtpUtil.del(true, "/tree", ftp));
        assertFalse(new File(home, "tree/x").exists());
        assertTrue(new File(home, "tree/two.ts").exists());
        assertTrue(FtpUtil.del(false, "/tree", ftp));
        assertFalse(new File(home, "tree").exists());

        // keepalive false ends the session after the transfer
        assertTrue(FtpUtil.ftpUpload(false, src.getAbsolutePath(), "last.ts", ftp, null));
        assertFalse(ftp.isConnected());
        assertFalse(FtpUtil.mkdir("/z", ftp));
        FtpUtil.close(ftp);
    }

    static List<String> names(FTPFile[] files) {
        List<String> list = new ArrayList<>();
        for (FTPFile f : files) list.add(f.getName());
        list.sort(null);
        return list;
    }

    @Test
    public void refusedLoginAndNoServer() throws Exception {
        FTPClient ftp = FtpUtil.connect(port, "127.0.0.1");
        assertFalse(FtpUtil.login("tv", "wrong", ftp));
        assertFalse(FtpUtil.login("", "", ftp));
        File src = local("x.ts", "x");
        assertFalse(FtpUtil.ftpUpload(true, src.getAbsolutePath(), "/x.ts", ftp, null));
        FtpUtil.close(ftp);
        FtpUtil.close(null);
        java.net.ServerSocket free = new java.net.ServerSocket(0);
        int closed = free.getLocalPort();
        free.close();
        assertNull(FtpUtil.connect(closed, "127.0.0.1"));
        assertNull(FtpUtil.connect(0, ""));
    }

    @Test
    public void parseFtpUrlGivesItsFiveParts() {
        assertArrayEquals(new String[]{"2121", "host", "user", "pa:ss", "/dir/file.ts"},
                FtpUtil.parseFtpUrl("ftp://user:pa:ss@host:2121/dir/file.ts"));
        assertEquals(Arrays.asList(null, "host", null, null, null), Arrays.asList(FtpUtil.parseFtpUrl("FTP://host")));
        assertArrayEquals(new String[5], FtpUtil.parseFtpUrl("http://host/a"));
    }

    @Test
    public void transferUtilMovesFilesOverFtp() throws Exception {
        String base = "ftp://tv:secret@127.0.0.1:" + port;
        File src = local("clip.ts", "clip-bytes");
        assertTrue(new TransferUtil(false, src.getAbsolutePath(), base + "/in/").upload(0));
        assertEquals("clip-bytes", FileUtils.readFileToString(new File(home, "in/clip.ts"), "UTF-8"));

        File dest = new File(tmp.getRoot(), "got/clip.ts");
        dest.getParentFile().mkdirs();
        TransferUtil down = new TransferUtil(false, base + "/in/clip.ts", dest.getAbsolutePath());
        assertTrue(down.download(2));
        assertEquals("clip-bytes", FileUtils.readFileToString(dest, "UTF-8"));
        assertFalse(down._time.isEmpty());

        assertFalse(new TransferUtil(false, "ftp://tv:wrong@127.0.0.1:" + port + "/in/clip.ts", dest.getAbsolutePath()).download(0));
        assertFalse(new TransferUtil(false, src.getAbsolutePath(), "").upload(0));
    }
}
