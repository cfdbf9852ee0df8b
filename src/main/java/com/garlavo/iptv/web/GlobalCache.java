package com.garlavo.iptv.web;

import com.garlavo.iptv.web.util.WebUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.dom4j.Node;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.FileSystemResource;

/**
 * <p>
 * This class wraps some caches, and the method is thread safe. for identity, caches, object, thread pools, various
 * variables.
 * </p>
 */
public class GlobalCache
{
	//unique identity
	private Map<String, String> identitys_ = new ConcurrentHashMap<String, String>();

	// for getting services
	private Map<String, List<Node>> remotes_ = new ConcurrentHashMap<String, List<Node>>();

	// for common cache
	private Map<String, Object> caches_ = new ConcurrentHashMap<String, Object>();

	// spring identity
	private BeanFactory ctx_;

	// scheduler instance
	private Scheduler sched_;

	// Singleton instance
	private static GlobalCache cache_;

	// thread pool instance.
	public ScheduledExecutorService schedules;

	public static String _config_root = "";//存放所有配置文件的根路径，一般等同于 home/config ，因为有些配置文件用java代码进行了直接装载，而不是xml文件指定，所以程序里拼装不出路径来，故用此变量

	private GlobalCache()
	{
	}

	/**
	 * return global cache instance.
	 * 
	 * @return global cache object
	 */
	public static synchronized GlobalCache getInstance()
	{
		if (cache_ == null)
		{
			cache_ = new GlobalCache();
		}

		return cache_;
	}

	/**
	 * set the global spring BeanFactory.
	 * 
	 * @param ctx
	 */
	public void setBeanFactory(BeanFactory ctx)
	{
		ctx_ = ctx;
	}

	/**
	 * directly load and init beans from a spring config file. this call goes around {@link #setBeanFactory(BeanFactory)}.
	 * if there is already a BeanFactory object in this class, it does nothing.
	 * 
	 * @param path
	 *            the full path of the spring config. if it is empty, it will use "config/config.xml"
	 */
	public void loadBeans(String path)
	{
		if (ctx_ != null)
		{
			return;
		}

		if (WebUtil.empty(path))
		{
			path = "config/config.xml";
		}

		// load the bean definitions from the spring config file.
		FileSystemResource res = new FileSystemResource(path);
		DefaultListableBeanFactory ctx = new DefaultListableBeanFactory();
		XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(ctx);
		reader.loadBeanDefinitions(res);
		ctx_ = ctx;
	}

	/**
	 * get one spring bean object from BeanFactory.
	 * 
	 * @param <T>
	 * @param cls
	 * @return
	 */
	public <T> T getBean(Class<T> cls)
	{
		return ctx_ == null || cls == null ? null : ctx_.getBean(cls);
	}

	/**
	 * get one spring bean object from BeanFactory.
	 * 
	 * @param bean
	 * @return the bean, or null if it does not exist.
	 */
	public Object getBean(String bean)
	{
		// from Application Context
		if (ctx_ != null && !WebUtil.empty(bean))
		{
			return ctx_.containsBean(bean) ? ctx_.getBean(bean) : null;
		}

		return null;
	}

	/**
	 * init the thread pool. it will invoke many times, so it needs to shut down the old pool, and create a new one.
	 * 
	 * @param pool_size
	 */
	public void initThreadPools(int pool_size)
	{
		if (schedules != null)
		{
			schedules.shutdown();// close the old thread pool.
		}

		// create a new schedule thread pool.
		if (pool_size <= 0)
		{
			pool_size = 50;
		}
		schedules = Executors.newScheduledThreadPool(pool_size);
	}

	/**
	 * release the object, shutting down the thread pool and the scheduler.
	 * 
	 */
	public void release()
	{
		schedules.shutdown();

		try
		{
			// shutdown scheduler
			if (sched_ != null)
			{
				sched_.shutdown();
			}
		}
		catch (Exception ex)
		{
		}
	}

	/****************** for remote cache. ******************/

	/**
	 * reset remote result cache.
	 * 
	 */
	public void resetRemoteCache()
	{
		remotes_.clear();
	}

	/**
	 * set the remote result cache.
	 * 
	 * @param mark
	 *            the cache key. you can get it via this key.
	 * @param node
	 *            the cache object. use dom4j Node object.
	 */
	public void setRemoteCache(String mark, List<Node> node)
	{
		if (WebUtil.empty(mark) || node == null)
		{
			return;
		}

		remotes_.put(mark, node);
	}

	/**
	 * return the cached Node object.
	 * 
	 * @param mark
	 *            the cache key. you can get it via this key.
	 * @return
	 */
	public List<Node> getRemoteCache(String mark)
	{
		if (WebUtil.empty(mark))
		{
			return null;
		}

		return remotes_.get(mark);
	}

	/****************** for identity properties. ******************/

	/**
	 * reset identity cache.
	 * 
	 */
	public void resetIdentityCache()
	{
		identitys_.clear();
	}

	/**
	 * set identity cache.
	 * 
	 * @param key
	 * @param value
	 */
	public synchronized void setIdentity(String key, int value)
	{
		if (WebUtil.empty(key))
		{
			return;
		}

		if (value < 0)
		{
			value = 0;
		}
		identitys_.put(key, String.valueOf(value));
	}

	/**
	 * return the next identity via the key. it adds 1 to the stored identity value (a negative or missing value
	 * counts as 0), stores and returns it.
	 * 
	 * @param key
	 *            the identity key.
	 * @return
	 */
	public synchronized int getIdentity(String key)
	{
		int max = 0;

		if (!WebUtil.empty(key))
		{
			max = WebUtil.str2int(identitys_.get(key));
		}

		if (max < 0)
		{
			max = 0;
		}
		max += 1;

		identitys_.put(key, String.valueOf(max));

		return max;
	}

	/*************************************************************
	 ****************** General Cache ***************************
	 *************************************************************/
	/**
	 * set one general cache. if the value is null, remove the old key. keys are case-insensitive.
	 * 
	 * @param key
	 *            the cache key.
	 * @param value
	 *            the cache value.
	 */
	public void setCache(String key, Object value)
	{
		if (WebUtil.empty(key))
		{
			return;
		}

		if (value == null)
		{
			caches_.remove(key.toLowerCase());
		}
		else
		{
			caches_.put(key.toLowerCase(), value);
		}
	}

	/**
	 * return one general cache object.
	 * 
	 * @param key
	 * @return
	 */
	public Object getCache(String key)
	{
		if (WebUtil.empty(key))
		{
			return null;
		}

		return caches_.get(key.toLowerCase());
	}

	/*******************************************************************
	 *****************    QUARTZ       *********************************
	 *******************************************************************/
	/**
	 * The helper method for quartz Scheduler object. if scheduler is null, it will create a new instance using
	 * StdSchedulerFactory.
	 * 
	 * @return Scheduler object, or null if it could not be created or started.
	 */
	public Scheduler getScheduler()
	{
		boolean suc = false;
		try
		{
			if (sched_ == null)
			{
				sched_ = new StdSchedulerFactory().getScheduler();
			}

			if (!sched_.isStarted())
			{
				sched_.start();
			}

			suc = true;
		}
		catch (Exception ex)
		{
		}

		return suc ? sched_ : null;
	}

	/**
	 * schedule a job to run after the delay. for the same mark, a new job is only scheduled once the previous delay
	 * has passed.
	 * 
	 * @param delay_ms
	 * @param mark
	 * @param run
	 */
	public void delayStart(long delay_ms, String mark, Runnable run)
	{
		if (WebUtil.empty(mark) || run == null)
		{
			return;
		}

		if (delay_ms < 0)
		{
			delay_ms = 0;
		}

		boolean need_run = false;

		// only start one job per mark until its delay has passed.
		String key = "_delay_start_" + mark + "_";
		Long lv = (Long) getCache(key);

		long now = System.currentTimeMillis();
		if (lv == null || now >= lv)
		{
			need_run = true;
		}

		// only start one
		if (need_run)
		{
			// update next start time. 
			setCache(key, now + delay_ms);

			// use schedule thread pool
			getSchedules().schedule(run, delay_ms, TimeUnit.MILLISECONDS);
		}
	}

	public ScheduledExecutorService getSchedules()
	{
		return schedules;
	}

	public void setSchedules(ScheduledExecutorService schedules)
	{
		this.schedules = schedules;
	}

}
