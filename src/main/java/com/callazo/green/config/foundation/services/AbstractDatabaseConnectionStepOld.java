/*
 * Provides the earlier form of the connection step, which works on a ConnectionInfo holding plain
 * strings rather than editor fields. Every accessor forwards to that object, with server, port and
 * instance values and their validity checks kept per database type, and login and password shared.
 * Next is enabled only when ConnectionInfo reports no errors, and subclasses supply navigation and
 * the database type name.
 */
package com.callazo.green.config.foundation.services;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.config.foundation.services.opendatabase.ConnectionInfo;
import com.callazo.green.core.database.DBInfo;

public abstract class AbstractDatabaseConnectionStepOld implements WizardFoundationStep
{
	/**
	 * The step holds no state of its own; reads and writes all go to this object, so values set
	 * here are visible to anyone sharing it.
	 */
	protected ConnectionInfo connectionInfo;

	public AbstractDatabaseConnectionStepOld(ConnectionInfo connectionInfo)
	{
		this.connectionInfo = connectionInfo;
	}

	public void beginStep()
	{
	}

	public ConnectionInfo getConnectionInfo()
	{
		return connectionInfo;
	}
	/**
	 * Returns the stored text for the given type, not a parsed value; isServerFieldValid and its
	 * siblings report whether that text is acceptable.
	 */
	public String getServerField(DBInfo.Set.DBType dbType)
	{
		return connectionInfo.getServerField(dbType);
	}
	public String getPortField(DBInfo.Set.DBType dbType)
	{
		return connectionInfo.getPortField(dbType);
	}
	public String getInstanceField(DBInfo.Set.DBType dbType)
	{
		return connectionInfo.getInstanceField(dbType);
	}
	public boolean isServerFieldValid(DBInfo.Set.DBType dbType)
	{
		return connectionInfo.isServerFieldValid(dbType);
	}
	public boolean isPortFieldValid(DBInfo.Set.DBType dbType)
	{
		return connectionInfo.isPortFieldValid(dbType);
	}
	public boolean isInstanceFieldValid(DBInfo.Set.DBType dbType)
	{
		return connectionInfo.isInstanceFieldValid(dbType);
	}

	public String getDatabaseLogin()
	{
		return connectionInfo.getDatabaseLogin();
	}

	public void setDatabaseLogin(String databaseLogin)
	{
		connectionInfo.setDatabaseLogin(databaseLogin);
	}

	public String getDatabasePassword()
	{
		return connectionInfo.getDatabasePassword();
	}

	public void setDatabasePassword(String databasePassword)
	{
		connectionInfo.setDatabasePassword(databasePassword);
	}

	/**
	 * Setting a field for one database type leaves the same field of the other types unchanged.
	 */
	public void setServerField(DBInfo.Set.DBType dbType, String newValue)
	{
		connectionInfo.setServerField(dbType, newValue);
	}
	public void setPortField(DBInfo.Set.DBType dbType, String newValue)
	{
		connectionInfo.setPortField(dbType, newValue);
	}
	public void setInstanceField(DBInfo.Set.DBType dbType, String newValue)
	{
		connectionInfo.setInstanceField(dbType, newValue);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// WizardPanel buttons
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	public abstract void next();
	public abstract void previous();
	public abstract void cancel();
	/**
	 * Next is disabled while ConnectionInfo reports errors, whatever the individual valid checks
	 * above return.
	 */
	public boolean isNextEnabled()
	{
		return !connectionInfo.hasErrors();
	}
	public boolean isPreviousEnabled()
	{
		return true;
	}
	public boolean isCancelEnabled()
	{
		return true;
	}
	/**
	 * Each concrete step reports which database type it configures.
	 */
	public abstract String getDatabaseType();
}
