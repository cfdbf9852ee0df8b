package com.garlavo.iptv.web.service;

import java.util.Map;

public abstract class BaseDaoBean
{
	/**
	 * collect all values to map.
	 * 
	 * @return collected value map.
	 */
	public abstract Map<String, Object> toDbMap();

	/**
	 * fill the bean from map data.
	 * 
	 * @param <T>
	 * @param cls
	 * @param row
	 *            the fill data.
	 * @return bean object.
	 */
	public abstract <T> T fromDbMap(Class<T> cls, Map<String, Object> row);

	public abstract String toText();
}
