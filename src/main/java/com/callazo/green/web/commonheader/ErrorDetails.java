package com.callazo.green.web.commonheader;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ui.UserSession;

/**
 * A ErrorDetails object
 * The class for presenting the details behind an error in a popup.
 *
 */
public class ErrorDetails implements FollowUpAction {

	private static final CJTrace trace = new CJTrace(ErrorDetails.class);

	String details;

	/**
	 * Construct a ErrorDetails
	 *
	 * @param us - the user session 
	 * @param details - the error details to display
	 */
	public ErrorDetails(UserSession us, String details)
	{
		this.details  = details;
	}


	public String execute()
	{
		if (trace.verbose)
			trace.info("Executing ErrorDetails action: Error Details will appear on page");

		// The details are passed through CJIO.js before being placed inside the quoted script
		// argument.
		return "top.popup('" +CJIO.js(details)+"' )";
	}
}
