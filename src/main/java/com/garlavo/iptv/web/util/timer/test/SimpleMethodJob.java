/*
 * Sample MethodJob subclass whose public abc and def methods match the
 * name-plus-JobExecutionContext signature that MethodJob looks up. Each reads count from the job
 * data map and logs it incremented along with the call counter. It then waits half a second and
 * stores the new count back.
 */
package com.garlavo.iptv.web.util.timer.test;

import com.garlavo.iptv.web.util.WebUtil;
import com.garlavo.iptv.web.util.timer.MethodJob;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

public class SimpleMethodJob extends MethodJob {

    /**
     * Instance field, so the value logged depends on whether the scheduler reuses job instances
     * between runs.
     */
    private int _calls = 1;

    private final static Log _logger = LogFactory.getLog("web.SimpleMethodJob");

    public void abc(JobExecutionContext jobExecutionContext) {
        JobDataMap data_map = jobExecutionContext.getJobDetail().getJobDataMap();
        int count = WebUtil.obj2int(data_map.get("count"));
        _calls++;
        count++;
        _logger.info("abc: time|" + new Date() + "|count|" + count + "|int|" + _calls);
        WebUtil.sleep(500);
        data_map.put("count", count);//保存参数数据
    }

    public void def(JobExecutionContext jobExecutionContext) {
        JobDataMap data_map = jobExecutionContext.getJobDetail().getJobDataMap();
        int count = WebUtil.obj2int(data_map.get("count"));
        _calls++;
        count++;
        _logger.info("def: time|" + new Date() + "|count|" + count + "|int|" + _calls);
        WebUtil.sleep(500);
        data_map.put("count", count);
    }
}
