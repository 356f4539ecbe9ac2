package com.callazo.green.builder.foundation;

/**
 * Holds a system's name and its base path.
 */
public class SystemBaseInfo
{
	/**
	 * Both values are stored as given and never changed, so this object is immutable.
	 */
	private String systemName;
	private String basePath;

	public SystemBaseInfo(String systemName, String basePath)
	{
		this.systemName = systemName;
		this.basePath = basePath;
	}

	public String getSystemName()
	{
		return this.systemName;
	}

	public String getBasePath()
	{
		return this.basePath;
	}
}
