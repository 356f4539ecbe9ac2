package com.callazo.green.common.pageconversions.graphics.config;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named init parameters of a configured filter or rule part, in configuration order.
 */
abstract class InitParameters
{
	/**
	 * Insertion order is kept so names enumerate in configuration order. A value may be null.
	 */
	private final Map parameters = new LinkedHashMap();

	public String getInitParameter(String name)
	{
		return (String)parameters.get(name);
	}

	public Enumeration getInitParameterNames()
	{
		return Collections.enumeration(parameters.keySet());
	}

	public void addInitParameter(String name, String value)
	{
		// A repeated name replaces the value but keeps the position of its first insertion.
		parameters.put(name, value);
	}
}
