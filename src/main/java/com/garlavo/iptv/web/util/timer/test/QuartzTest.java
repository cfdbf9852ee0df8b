/*
 * Manual demo that starts, overlaps and stops SimpleMethodJob tasks: a repeating abc job, a
 * one-shot abc job six seconds later, and a repeating def job that is stopped after eighteen
 * seconds. It then keeps the JVM alive for two minutes so the log output can be watched.
 */
package com.garlavo.iptv.web.util.timer.test;

import com.garlavo.iptv.web.util.WebUtil;
import com.garlavo.iptv.web.util.timer.MethodJob;
import com.garlavo.iptv.web.util.timer.QuartzHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.xml.DOMConfigurator;
import org.quartz.SimpleScheduleBuilder;

public class QuartzTest {

    public static void main(String[] args) throws Exception {
        QuartzTest test = new QuartzTest();
        test.run();
    }

    private void run() throws Exception {
        DOMConfigurator.configure("lib/log4j.xml");

        Map<String, Object> map = new HashMap<String, Object>();
        map.put(MethodJob.METHOD, "abc");
        map.put("count", 100);
        // A repeat count of 50 means 51 runs two seconds apart, about 100 seconds in all, so a1 is
        // still firing during the final wait.
        SimpleScheduleBuilder ssb = SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(2).withRepeatCount(50);
        QuartzHelper.start("a1", map, SimpleMethodJob.class, ssb);

        WebUtil.sleep(1000*6);

        map.put("count", 900);
        QuartzHelper.start("a2", map, SimpleMethodJob.class, null); //同样的, 为一次性任务,会马上启动

        WebUtil.sleep(1000*6);
        map.put(MethodJob.METHOD, "def");
        map.put("count", 200);
        QuartzHelper.start("a3", map, SimpleMethodJob.class, ssb);

        WebUtil.sleep(1000*18);
        QuartzHelper.stop("a3"); //可随时停止和启动

        WebUtil.sleep(1000*120);
    }
}
