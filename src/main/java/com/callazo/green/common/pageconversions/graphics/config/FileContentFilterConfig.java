package com.callazo.green.common.pageconversions.graphics.config;

/**
 * A filter entry of transformations.xml: name, class and init parameters of one file content filter.
 */
public class FileContentFilterConfig extends InitParameters
{
	private final String filterName;
	private final String filterClass;

	/**
	 * filterName may be null, because the handler reads the name attribute as optional. The class
	 * is required and trimmed.
	 */
	public FileContentFilterConfig(String filterName, String filterClass)
	{
		this.filterName = filterName;
		this.filterClass = filterClass;
	}

	public String getFilterName()
	{
		return filterName;
	}

	public String getFilterClass()
	{
		return filterClass;
	}
}
