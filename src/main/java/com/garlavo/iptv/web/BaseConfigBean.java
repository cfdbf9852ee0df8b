package com.garlavo.iptv.web;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * i have some config key/bean, and need read attributes from the xml file, so i wrote this class to help. please
 * sub-class it.
 * </p>
 */
public abstract class BaseConfigBean
{

	protected static Log _logger = LogFactory.getLog("web.BaseConfigBean");

	/**
	 * validate one config key. it will call validate() method in each element.
	 * 
	 * @see #validate()
	 * @param cfgs
	 * @return false if the array is null or empty, or any element is invalid.
	 */
	protected boolean validateArray(BaseConfigBean[] cfgs)
	{
		if (cfgs == null || cfgs.length == 0)
		{
			return false;
		}

		for (BaseConfigBean c : cfgs)
		{
			if (!c.validate())
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * call this method to validate the config bean.
	 * 
	 * @return true if the config is valid, otherwise false
	 */
	public abstract boolean validate();
}
