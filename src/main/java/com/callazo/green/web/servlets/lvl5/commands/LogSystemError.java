/*
 * Logs a client-reported error in the browser session; errornum falls back to 0 when it is missing
 * or not an integer.
 */
package com.callazo.green.web.servlets.lvl5.commands;

public class LogSystemError extends AbstractCommand
{
	public void execute()
	{
		int errornum;
		try
		{
			errornum = Integer.parseInt(request.getParameter("errornum"));
		}
		catch (Exception e)
		{
			errornum = 0;
		}
		webBrowserSession.logError(errornum, request.getParameter("detailmsg"), false);
	}

}
