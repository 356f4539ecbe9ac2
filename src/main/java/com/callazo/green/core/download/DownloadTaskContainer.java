/*
 * Bundles a download's target path and requested task mask with the user session and operator it
 * runs under.
 */
package com.callazo.green.core.download;

import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.ui.UserSession;

public class DownloadTaskContainer
{
	String path;
	DownloadTaskMasker requestedTaskToDo;
	UserSession userSession;
	Operator operator;

	public DownloadTaskContainer(String path, DownloadTaskMasker requestedTaskToDo, UserSession userSession)
	{
		this.path = path;
		this.requestedTaskToDo = requestedTaskToDo;
		initOperatorAndUserSession(userSession);
	}

	public DownloadTaskMasker getRequestedTaskToDo()
	{
		return requestedTaskToDo;
	}

	public UserSession getUserSession()
	{
		return userSession;
	}

	/**
	 * A null session is replaced by a ServiceUserSession named "ParDownloadService", so
	 * getUserSession is non-null after construction. The operator is read from whichever session
	 * is kept.
	 */
	private void initOperatorAndUserSession(UserSession userSession)
	{
		if (userSession == null)
		{
			this.userSession = new ServiceUserSession("ParDownloadService");
		}
		else
		{
			this.userSession = userSession;
		}
		this.operator = this.userSession.getOperator();
	}
}
