/*
 * Runs a Quartz job by reflection: execute reads the method name stored under METHOD in the job
 * data map, then calls the public method of that name on this instance. A subclass supplies each
 * task as a public method that takes a JobExecutionContext.
 */
package com.garlavo.iptv.web.util.timer;

import com.garlavo.iptv.web.util.WebUtil;

import java.lang.reflect.Method;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.util.ReflectionUtils;

/**
 * Job调用方法
 */
public class MethodJob implements Job {

    public final static String METHOD = "_method_";

    public MethodJob() {
    }

    @SuppressWarnings("unchecked")
	public final void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        JobDataMap data_map = jobExecutionContext.getJobDetail().getJobDataMap();
        String method = data_map.getString(METHOD);
        if (WebUtil.empty(method)) {
            return;
        }
        //反射调用
        try {
            // getMethod searches the runtime subclass and its public inherited methods; an unknown
            // name throws NoSuchMethodException, which the catch below wraps.
            Method method_obj = this.getClass().getMethod(method, JobExecutionContext.class);
            if (method_obj == null) {
                return;
            }
            ReflectionUtils.makeAccessible(method_obj);
            method_obj.invoke(this, jobExecutionContext);
        } catch (Exception e) {
            // Quartz logs the failed run and hands it to its job listeners.
            throw new JobExecutionException(e);
        }
    }
}
