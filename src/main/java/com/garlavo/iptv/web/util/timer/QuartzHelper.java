/*
 * Schedules and removes MethodJob subclasses on the scheduler held by GlobalCache, always under
 * the fixed GROUP. start builds a job whose data map carries the caller's entries, including the
 * method name MethodJob later invokes. It then either fires the job once at once or attaches a
 * trigger built from the given schedule. stop deletes a job by id. Both methods return silently
 * when inputs or the scheduler are missing, and they log scheduler errors rather than throw them.
 */
package com.garlavo.iptv.web.util.timer;

import com.garlavo.iptv.web.GlobalCache;
import com.garlavo.iptv.web.util.WebUtil;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.ScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * quartz任务线程启动器
 * 提供定时调用一种初级方案, 更深入或复杂的使用quartz
 */
public class QuartzHelper {

    private final static Log _logger = LogFactory.getLog("web.QuartzHelper");

    public final static String METHOD = MethodJob.METHOD;
    public final static String GROUP = "_common_gpnl_";

    /**
     * Default id is class name plus method, so SimpleMethodJob with "abc" gives
     * "com.garlavo.iptv.web.util.timer.test.SimpleMethodJob.abc"; it is empty if either is
     * missing.
     */
    public static String getId(String mtd, Class<? extends MethodJob> cls) {
        return WebUtil.empty(mtd) || cls == null ? "" : cls.getName() + "." + mtd;
    }

    /**
     * @param id     可以一样，不一样就可以区分启动多个相同的任务
     */
    @SuppressWarnings("unchecked")
	public static void start(String id, Map<String, Object> jdm, Class<? extends MethodJob> cls, ScheduleBuilder<? extends Trigger> sb) {
        // A missing map, class, scheduler or method name ends the call without scheduling or
        // logging anything.
        if (jdm == null
                || cls == null) {
            return;
        }
        Scheduler sched = GlobalCache.getInstance().getScheduler();
        if (sched == null) {
            return;
        }
        String mtd = WebUtil.string(METHOD, jdm);
        if (WebUtil.empty(mtd)) {
            return;
        }
        //id标识, 自动生成
        if (WebUtil.empty(id)) {
            id = getId(mtd, cls);
        }
        //builder
        JobBuilder job_builder = JobBuilder.newJob(cls).withIdentity(id, GROUP);
        if (sb == null) {
            job_builder.storeDurably(); //立即触发的任务,需要指定参数storeDurably
        }
        JobDetail job = job_builder.build();
        // Entries are copied in now, so later puts on the caller's map do not reach this job.
        job.getJobDataMap().putAll(jdm);
        //start
        try {
            if (sb == null) {
                //立即触发一次
                sched.addJob(job, true);
                WebUtil.sleep(100);
                sched.triggerJob(JobKey.jobKey(id, GROUP));
            } else {
                //定时任务
                TriggerBuilder<Trigger> trig_builder = TriggerBuilder.newTrigger().withIdentity(id, GROUP);
                trig_builder.withSchedule(sb);
                // The trigger shares the job's id, and scheduling an id that is already present
                // throws; the catch below only logs that failure.
                sched.scheduleJob(job, trig_builder.build());
            }
            _logger.info("QuartzTask start - " + id);
        } catch (Exception e) {
            _logger.error("QuartzTask start fail, id|" + id + "|" + e);
        }
    }

    public static void stop(String id) {
        if (WebUtil.empty(id)) {
            return;
        }
        Scheduler sched = GlobalCache.getInstance().getScheduler();
        if (sched == null) {
            return;
        }
        try {
            // Deleting the job also unschedules its triggers, so a repeating job started under
            // this id stops firing.
            sched.deleteJob(JobKey.jobKey(id, GROUP));
            _logger.info("QuartzTask stop - " + id);
        } catch (Exception e) {
            _logger.error("QuartzTask stop fail, id|" + id + "|" + e);
        }
    }
}
