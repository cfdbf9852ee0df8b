/*
 * Exercises the one GlobalCache of the JVM in name order. load writes a Spring file defining an H2
 * in-memory data source and a BaseDaoService, loads it once, and keeps the dao for all tests. c_
 * creates and fills the game table that d_ renders, b_ starts the thread pools and e_ schedules
 * Quartz jobs on the cache's scheduler. z_ shuts the pools and scheduler down, so its name must
 * keep it last; renaming a test changes the order.
 */
package com.garlavo.iptv.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garlavo.iptv.web.service.BaseDaoService;
import com.garlavo.iptv.web.util.SkyUtil;
import com.garlavo.iptv.web.util.timer.MethodJob;
import com.garlavo.iptv.web.util.timer.QuartzHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.listeners.JobListenerSupport;

/**
 * GlobalCache with the beans of a Spring file, the BaseDaoService it holds on H2, the admin pages
 * over it, and Quartz jobs on its scheduler. The cache is one per JVM, so release comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static instance shared by every test, carrying whatever state earlier tests left in it.
     */
    static GlobalCache cache = GlobalCache.getInstance();
    static BaseDaoService dao;

    @BeforeClass
    public static void load() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the table
        // made in one test is still there in the next.
        File config = tmp.newFile("config.xml");
        FileUtils.writeStringToFile(config, "<beans xmlns=\"http://www.springframework.org/schema/beans\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.springframework.org/schema/beans "
                + "http://www.springframework.org/schema/beans/spring-beans-3.2.xsd\">"
                + "<bean id=\"ds\" class=\"org.h2.jdbcx.JdbcDataSource\"><property name=\"URL\" value=\"jdbc:h2:mem:svc;DB_CLOSE_DELAY=-1\"/></bean>"
                + "<bean id=\"dao\" class=\"com.garlavo.iptv.web.service.BaseDaoService\"><property name=\"dataSource\" ref=\"ds\"/></bean>"
                + "</beans>", "UTF-8");
        cache.loadBeans(config.getPath());
        dao = (BaseDaoService) cache.getBean("dao");
    }

    @Test
    public void a_cacheServesBeansIdentitiesAndCaches() throws Exception {
        // Lookup by type finds the same bean as lookup by id, and an unknown id gives null rather
        // than an exception.
        assertSame(dao, cache.getBean(BaseDaoService.class));
        assertNull(cache.getBean("none"));
        // A second loadBeans with another path leaves the beans already loaded in place.
        cache.loadBeans("does-not-matter.xml");
        assertSame(dao, cache.getBean("dao"));

        // Identities count per name from 1. Setting -5 does not make the next one -4 but restarts
        // at 1, while setting 41 makes the next 42.
        assertEquals(1, cache.getIdentity("task"));
        assertEquals(2, cache.getIdentity("task"));
        cache.setIdentity("task", -5);
        assertEquals(1, cache.getIdentity("task"));
        cache.setIdentity("job", 41);
        assertEquals(42, cache.getIdentity("job"));
        // threads that ask at once each get their own
        List<Integer> ids = Collections.synchronizedList(new ArrayList<>());
        // Two threads draw 20000 identities each from one name; 40000 distinct values mean none
        // was handed out twice.
        Runnable ask = () -> {
            for (int i = 0; i < 20000; i++) ids.add(cache.getIdentity("shared"));
        };
        Thread other = new Thread(ask);
        other.start();
        ask.run();
        other.join();
        assertEquals(40000, new java.util.HashSet<>(ids).size());

        // Keys ignore case: a value set under Key is found under KEY, and storing null under kEy
        // leaves key reading null.
        cache.setCache("Key", "v");
        assertEquals("v", cache.getCache("KEY"));
        cache.setCache("kEy", null);
        assertNull(cache.getCache("key"));
        cache.setRemoteCache("svc", new ArrayList<>());
        assertNotNull(cache.getRemoteCache("svc"));
        // Resets the remote cache as a whole, so svc reads null afterwards.
        cache.resetRemoteCache();
        assertNull(cache.getRemoteCache("svc"));
    }

    @Test
    public void b_delayStartRunsOncePerMarkPerDelay() throws Exception {
        cache.initThreadPools(2);
        AtomicInteger runs = new AtomicInteger();
        // Three starts under mark within its 300 ms delay run once, and other with no delay runs
        // once, giving 2 after 500 ms. Once mark has run, a new start under it runs again, giving
        // 3.
        for (int i = 0; i < 3; i++) cache.delayStart(300, "mark", runs::incrementAndGet);
        cache.delayStart(0, "other", runs::incrementAndGet);
        Thread.sleep(500);
        assertEquals(2, runs.get());
        cache.delayStart(100, "mark", runs::incrementAndGet);
        Thread.sleep(300);
        assertEquals(3, runs.get());
    }

    @Test
    public void c_daoUpdatesAndQueries() {
        // batchUpdate returns per-statement counts and getCount sums them: the create counts 0,
        // the three-row insert 3 and the one-row update 1.
        assertEquals(0, dao.getCount(dao.batchUpdate("create table game (id int primary key, name varchar(20), task_param varchar(200))", null)));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            Map<String, Object> row = new HashMap<>();
            row.put("id", i);
            row.put("name", "g" + i);
            rows.add(row);
        }
        assertEquals(3, dao.getCount(dao.batchUpdate("insert into game (id, name) values (:id, :name)", rows)));
        assertEquals(1, dao.getCount(dao.batchUpdate("update game set task_param = '<?xml version=\"1.0\"?><a/>' where id = 2", null)));
        List<Map<String, Object>> list = dao.query("select id, name from game order by id");
        assertEquals(3, list.size());
        // H2 reports unquoted column names in upper case, so the row key is NAME.
        assertEquals("g2", list.get(1).get("NAME"));
        assertEquals(List.of("g1", "g2", "g3"), dao.query("select name from game order by id", (rs, n) -> rs.getString(1)));

        // Failures come back as null instead of exceptions: the repeated insert breaks the primary
        // key, and the later calls name a missing table.
        assertNull(dao.batchUpdate("insert into game (id, name) values (:id, :name)", rows));
        assertNull(dao.batchUpdate("update nothing set a = 1", null));
        assertNull(dao.query("select * from nothing"));
        assertNull(dao.query("select x from nothing", (rs, n) -> "x"));
        // The -2 entry adds nothing, so the sum stays 0.
        assertEquals(0, dao.getCount(new int[]{-2, 0}));
    }

    /**
     * A page counts as complete when the doctype comes first, </html> with CRLF comes last, and no
     * ${ placeholder is left unfilled.
     */
    static void complete(String html) {
        assertTrue(html.startsWith("<!DOCTYPE html"));
        assertTrue(html.endsWith("</html>\r\n"));
        assertFalse(html, html.contains("${"));
    }

    @Test
    public void d_adminPagesAreCompleteHtml() throws Exception {
        // A name with markup checks that cell text is escaped, as g3&lt;b&gt;.
        dao.batchUpdate("update game set name = 'g3<b>' where id = 3", null);
        // The result page carries the client IP and upper-case column headers, and it shows the
        // XML value of task_param escaped in a textarea.
        String sql = SkyUtil.getHtml4SqlContent("select * from game order by id", "10.0.0.9", dao);
        complete(sql);
        assertTrue(sql.contains("Client IP: 10.0.0.9"));
        assertTrue(sql.contains(">TASK_PARAM</td>") && sql.contains(">g3&lt;b&gt;</td>"));
        assertTrue(sql.contains("<textarea class=\"small italic\" style=\"width:720px;height:240px;\">&lt;?xml version=&quot;1.0&quot;?&gt;&lt;a/&gt;</textarea>"));
        // A delete yields no result set, so the page has no table.
        assertFalse(SkyUtil.getHtml4SqlContent("delete from game", "ip", dao).contains("<table"));

        complete(SkyUtil.getHtml4SqlPage("ip"));
        complete(SkyUtil.getHtml4FilePage("ip"));
        // The no-access text page has no ClearCache link, while the cleared page has the admin
        // link for type cache.
        String noAccess = SkyUtil.getHtml4Text("ip", "no access");
        complete(noAccess);
        assertFalse(noAccess.contains("ClearCache"));
        assertTrue(SkyUtil.getHtml4Text("ip", "cleared").contains("skyadmin?admin=ADMIN_KEY_PLACEHOLDER&type=cache"));
        File f = tmp.newFile("shown.txt");
        FileUtils.writeStringToFile(f, "file text", "UTF-8");
        String content = SkyUtil.getHtml4FileContent(true, f.getPath(), "ip", null);
        complete(content);
        assertTrue(content.contains(">file text</textarea>"));

        List<Map<String, Object>> list = new ArrayList<>();
        // tr starts a row with name at width 300, and td adds id to it. The id header comes first
        // although it was added last, and the table width is 300 + 599 + 2 pixels.
        Map<String, Object> tr = SkyUtil.tr(1, 300, "name", "first");
        SkyUtil.td(0, 0, "id", 7, tr);
        list.add(tr);
        String page = SkyUtil.getHtml4List("Tasks", "ip", list);
        complete(page);
        assertTrue(page.indexOf(">ID</td>") < page.indexOf(">NAME</td>"));
        assertTrue(page.contains("style=\"width:300px;\">NAME</td>") && page.contains(">first</td>"));
        assertTrue(page.contains("style=\"width:" + (300 + 599 + 2) + "px;"));
    }

    /** A job with one method for the schedule to call. */
    public static class Hits extends MethodJob {
        /**
         * Static and synchronized because Quartz makes a new job instance for each run and calls
         * it from its worker threads.
         */
        static final List<Object> seen = Collections.synchronizedList(new ArrayList<>());

        /**
         * Called through the method name stored in the job data; it records that job's n.
         */
        public void hit(JobExecutionContext context) {
            seen.add(context.getJobDetail().getJobDataMap().get("n"));
        }
    }

    @Test
    public void e_quartzRunsTheNamedMethodOnScheduleAndAtOnce() throws Exception {
        assertNotNull(cache.getScheduler());
        List<String> failed = Collections.synchronizedList(new ArrayList<>());
        // Records jobs whose run ended in a JobExecutionException. Only q3 should land here, since
        // its method nothing is not on Hits.
        cache.getScheduler().getListenerManager().addJobListener(new JobListenerSupport() {
            public String getName() {
                return "failures";
            }

            public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
                if (e != null) failed.add(context.getJobDetail().getKey().getName());
            }
        });
        Map<String, Object> data = new HashMap<>();
        data.put(QuartzHelper.METHOD, "hit");
        data.put("n", 1);
        // q1 repeats every 100 ms with n 1. The map is changed after each start, so the expected
        // counts for n 1 and n 2 rely on each job keeping the values it was given at its start.
        QuartzHelper.start("q1", data, Hits.class, SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(100).repeatForever());
        data.put("n", 2);
        // No name and no schedule: the job runs once, right away.
        QuartzHelper.start(null, data, Hits.class, null);
        data.put(QuartzHelper.METHOD, "nothing");
        QuartzHelper.start("q3", data, Hits.class, null);
        Thread.sleep(700);
        // Waits 200 ms for a run already in progress after stop, then checks that no run is added
        // in the next 300 ms.
        QuartzHelper.stop("q1");
        Thread.sleep(200);
        int count = Hits.seen.size();
        Thread.sleep(300);
        assertEquals(count, Hits.seen.size());
        assertEquals(1, Collections.frequency(Hits.seen, 2));
        // At one run per 100 ms over about 700 ms, q1 should have run at least 4 times.
        assertTrue(Collections.frequency(Hits.seen, 1) >= 4);
        assertEquals(List.of("q3"), failed);
        // The id is the class's binary name, with $ for the nested class, followed by a dot and
        // the method.
        assertEquals("com.garlavo.iptv.web.ServicesTest$Hits.hit", QuartzHelper.getId("hit", Hits.class));
    }

    @Test
    public void z_releaseShutsThePoolsDown() throws Exception {
        // Must follow every other test, since shut-down pools and a shut-down scheduler cannot be
        // started again.
        cache.release();
        assertTrue(cache.getSchedules().isShutdown());
        assertTrue(cache.getScheduler().isShutdown());
    }
}
