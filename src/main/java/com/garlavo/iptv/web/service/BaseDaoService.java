package com.garlavo.iptv.web.service;

import com.garlavo.iptv.web.util.WebUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class BaseDaoService
{
	private final static Log _logger = LogFactory.getLog("web.BaseDaoService");

	/* Data Source object for spring */
	private DataSource dataSource;

	/**
	 * set data source.
	 * 
	 * @param dataSource
	 *            the dataSource to set
	 */
	public void setDataSource(DataSource dataSource)
	{
		this.dataSource = dataSource;
	}

	/**
	 * return data source.
	 * 
	 * @return the data source.
	 */
	public DataSource getDataSource()
	{
		return dataSource;
	}

	/**
	 * output all params to one string for log.
	 * 
	 * @param params
	 *            the parameters.
	 * @return the readable output string.
	 */
	protected String toText(List<Map<String, Object>> params)
	{
		String msg = "params ";

		if (params == null)
		{
			params = new ArrayList<Map<String, Object>>();
		}

		for (Map<String, Object> mm : params)
		{
			String ms = "[";

			for (Map.Entry<String, Object> ee : mm.entrySet())
			{
				ms += ee.getKey() + "(" + ee.getValue() + "), ";
			}

			ms += "]";
			msg += ms;
		}

		return msg;
	}

	/**
	 * batch update for many records.
	 * 
	 * @param sql
	 *            the SQL script. not null.
	 * @param args
	 *            the parameter list.
	 * @return the batch update count.
	 */
	public int[] batchUpdate(String sql, List<Map<String, Object>> args)
	{
		int result = 0;
		int[] results = null;
		long time = WebUtil.time(0);
		if (args != null && args.size() > 0)
		{
			SqlParameterSource[] src = SqlParameterSourceUtils.createBatch(args.toArray(new Map[args.size()]));

			try
			{
				results = new SimpleJdbcTemplate(dataSource).batchUpdate(sql, src);
			}
			catch (Exception e)
			{
				_logger.error("JDBC ERROR batchUpdate, sql|" + sql + "|params|" + toText(args) + "|message|" + e);
			}

			if (_logger.isDebugEnabled())
			{
				if (results != null)
				{
					for (int rr : results)
					{
						result += rr;
					}
				}

				_logger.debug("JDBC batchUpdate, time|" + WebUtil.time2str(time) + "|count|" + result + "|sql|" + sql
						+ "|params|" + toText(args));
			}
		}
		else
		{
			try
			{
				// use jdbc template to update directly.
				result = new JdbcTemplate(dataSource).update(sql);

				results = new int[] { result };
			}
			catch (Exception e)
			{
				_logger.error("JDBC ERROR execute, sql|" + sql + "|message|" + e);
			}

			if (_logger.isDebugEnabled())
			{
				_logger.debug("JDBC execute, time|" + WebUtil.time2str(time) + "|count|" + result + "|sql|" + sql);
			}
		}

		return results;
	}

	/**
	 * query multiple rows, each row mapped by the given row mapper.
	 * 
	 * @param sql
	 *            the SQL script. not null.
	 * @param rowMapper
	 *            the mapper for every row.
	 * @return a list contains all mapped rows, or null when the query fails.
	 */
	public <T> List<T> query(String sql, RowMapper<T> rowMapper)
	{
		List<T> result = null;
		long time = WebUtil.time(0);

		try
		{
			// use jdbc template to query directly.
			result = new JdbcTemplate(dataSource).query(sql, rowMapper);
		}
		catch (Exception e)
		{
			_logger.error("JDBC ERROR query2, sql|" + sql + "|message|" + e);
		}

		if (_logger.isDebugEnabled())
		{
			_logger.debug("JDBC query2, time|" + WebUtil.time2str(time) + "|count|"
					+ (result == null ? 0 : result.size()) + "|sql|" + sql);
		}

		return result;
	}

	/**
	 * query multiple rows into a map, the row is a map again.
	 * 
	 * @param sql
	 *            the SQL script. not null.
	 * @return a list contains all result map, or null when the query fails.
	 */
	public List<Map<String, Object>> query(String sql)
	{
		List<Map<String, Object>> result = null;
		long time = WebUtil.time(0);

		try
		{
			// use jdbc template to query directly.
			result = new JdbcTemplate(dataSource).queryForList(sql);
		}
		catch (Exception e)
		{
			_logger.error("JDBC ERROR query, sql|" + sql + "|message|" + e);
		}

		if (_logger.isDebugEnabled())
		{
			_logger.debug("JDBC query, time|" + WebUtil.time2str(time) + "|count|"
					+ (result == null ? 0 : result.size()) + "|sql|" + sql);
		}

		return result;
	}

	/**
	 * summary the total rows.
	 * 
	 * @param results
	 *            the update counts for every statements.
	 * @return the total number.
	 */
	public int getCount(int[] results)
	{
		int result = 0;

		if (results == null || results.length == 0)
		{
			return result;
		}

		for (int rr : results)
		{
			if (rr > 0)
			{
				result += rr;
			}
		}

		return result;
	}
}
