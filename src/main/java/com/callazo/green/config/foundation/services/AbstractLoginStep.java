/*
 * Provides the base for a wizard login step. The caller fills in user and password through the
 * setters. next() passes them, with the session and run mode, to DatabaseLord.login along with a
 * callback that turns a lockout or a bad password into a message for reportError. Only a true
 * result calls loginComplete, and subclasses supply error display, completion and back and cancel.
 */
package com.callazo.green.config.foundation.services;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.config.foundation.ConfigUserSession;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PasswordPolicyManager;

import java.text.MessageFormat;
import java.util.List;

public abstract class AbstractLoginStep implements WizardFoundationStep
{
	/**
	 * Set only through the setters, so they stay null until the UI fills them in.
	 */
	private String user, password;
	private List<Operator> availableUsers;
	private DatabaseLord databaseLord;
	private ConfigUserSession userSession;
	private RunMode runMode;

	public AbstractLoginStep(List<Operator> availableUsers, DatabaseLord databaseLord, ConfigUserSession userSession, RunMode runMode)
	{
		this.availableUsers = availableUsers;
		this.databaseLord = databaseLord;
		this.userSession = userSession;
		this.runMode = runMode;
	}

	public void beginStep()
	{
	}

	public List<Operator> getAvailableUsers()
	{
		return availableUsers;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// WizardPanel buttons
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void next()
	{
		// The current user and password go in as they are, possibly null, and nothing here checks
		// them first.
		boolean loginResult = databaseLord.login(user, password, userSession, runMode,
			new DatabaseLord.LoginInteraction()
			{
				public void informUserLoginAttemptsExceeded(int minutes)
				{
					// The lockout duration shown comes from PasswordPolicyManager's setting.
					Object[] values = new Object[1];
					values[0] = Integer.valueOf(PasswordPolicyManager.getInstance().getLockoutDuration());
					String loginAttemptsExceededMessage = "Login retry attempts exceeded. Operator has been locked out for {0} minutes.";
					// MessageFormat puts the duration in place of {0}; a lockout of 15 gives
					// "Operator has been locked out for 15 minutes."
					String message = MessageFormat.format(loginAttemptsExceededMessage, values);
					reportError(message, "Error Logging In");
				}

				public void informUserInvalidUserNameAndPassword()
				{
					String message = "Invalid password entered. Passwords are case-sensitive.";
					reportError(message, "Error Logging In");
				}
			});

		// A false result leaves the wizard on this step without calling loginComplete.
		if(loginResult)
		{
			loginComplete();
		}
	}
	protected abstract void reportError(String message, String error);
	protected abstract void loginComplete();
	public abstract void previous();
	public abstract void cancel();
	public boolean isNextEnabled()
	{
		// Next is always enabled, even with an empty user or password.
		return true;
	}
	public boolean isPreviousEnabled()
	{
		return true;
	}
	public boolean isCancelEnabled()
	{
		return true;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}
}
