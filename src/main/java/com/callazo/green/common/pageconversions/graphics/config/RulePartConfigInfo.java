package com.callazo.green.common.pageconversions.graphics.config;

/**
 * The condition or the response of a configured rule: its class and init parameters.
 */
public class RulePartConfigInfo extends InitParameters
{
	private final String partClass;

	/**
	 * When built by the handler, partClass is trimmed and never blank.
	 */
	public RulePartConfigInfo(String partClass)
	{
		this.partClass = partClass;
	}

	public String getPartClass()
	{
		return partClass;
	}
}
