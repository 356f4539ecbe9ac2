package com.callazo.green.config.controller;

import com.callazo.green.config.foundation.ConfigUserSession;

/**
 * ErrorLogBridge provides a central place from which an error message can be shown to the user.
 * <p>
 * Messages are passed on to the user session once one has been set; before that they are dropped.
 */

public enum ErrorLogBridge
{
	/**
	 * A single enum constant makes this a process-wide singleton.
	 */
	INSTANCE;

	private ConfigUserSession userSession;

	/**
	 * Passing null stops delivery again.
	 */
	public void setUserSession(ConfigUserSession userSession)
	{
		this.userSession = userSession;
	}

	/**
	 * Any error reported while no session is set is discarded silently. The first argument is
	 * passed as a fixed value of 1.
	 */
	public void notifyUserOfError(String errorMessage)
	{
		if(userSession != null)
		{
			userSession.notifyUserOfError(1, errorMessage);
		}
	}
}
