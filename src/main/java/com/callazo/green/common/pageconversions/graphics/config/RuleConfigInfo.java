package com.callazo.green.common.pageconversions.graphics.config;

/**
 * One configured rule: a condition and the response run when it is met.
 */
public class RuleConfigInfo
{
	/**
	 * Both parts stay null until set. The handler rejects a rule missing either part when the rule
	 * ends.
	 */
	private RulePartConfigInfo condition;
	private RulePartConfigInfo response;

	public RulePartConfigInfo getCondition()
	{
		return condition;
	}

	public void setCondition(RulePartConfigInfo condition)
	{
		this.condition = condition;
	}

	public RulePartConfigInfo getResponse()
	{
		return response;
	}

	public void setResponse(RulePartConfigInfo response)
	{
		this.response = response;
	}
}
