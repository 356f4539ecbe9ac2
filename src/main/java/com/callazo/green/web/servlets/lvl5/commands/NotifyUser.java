/*
 * Passes a client-supplied info number and detail message to the session's user notification,
 * using 0 when infonum is missing or not an integer.
 */
package com.callazo.green.web.servlets.lvl5.commands;

public class NotifyUser extends AbstractCommand
{
	public void execute()
	{
		int infonum;
		try
		{
			infonum = Integer.parseInt(request.getParameter("infonum"));
		}
		catch (Exception e)
		{
			infonum = 0;
		}
		webBrowserSession.notifyUser(infonum, request.getParameter("detailmsg"));
	}

}
