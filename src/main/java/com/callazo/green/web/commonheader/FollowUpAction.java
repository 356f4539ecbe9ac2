package com.callazo.green.web.commonheader;

/**
 * To be implemented by actions that require further processing
 * once a button in the header has been pressed.
 *
 */
public interface FollowUpAction
{

	/**
	 * Returns a script string for the client to run.
	 */
	public String execute();

}
