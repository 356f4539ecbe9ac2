/*
 * Provides the base for a wizard step that edits database connection settings through a
 * ConnectionInfoEditorFields bundle. The constructor registers every field with a private error
 * observer, and the getters pass through to the bundle. Server, port and instance fields are
 * chosen by database type, while login and password are shared. The Next button tracks the
 * bundle's error state, and subclasses supply what next, previous and cancel do.
 */
package com.callazo.green.config.foundation.services;

import com.callazo.green.common.foundation.WizardFoundationStep;
import com.callazo.green.config.foundation.properties.fields.EditorFieldErrorObserverLord;
import com.callazo.green.config.foundation.services.newdatabase.fields.ConnectionInfoEditorFields;
import com.callazo.green.config.foundation.services.newdatabase.fields.DatabaseInstanceEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.DatabaseLoginEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.DatabasePasswordEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.DatabasePortEditorField;
import com.callazo.green.config.foundation.services.newdatabase.fields.DatabaseServerEditorField;
import com.callazo.green.core.database.DBInfo;

public abstract class AbstractDatabaseConnectionStep implements WizardFoundationStep
{
	protected ConnectionInfoEditorFields connectionInfoEditorFields;
	/**
	 * Created at field initialization, which runs before the constructor body, so the observer
	 * already exists when the fields are registered with it.
	 */
	private EditorFieldErrorObserverLord errorObserverLord = new EditorFieldErrorObserverLord();

	public AbstractDatabaseConnectionStep(ConnectionInfoEditorFields connectionInfoEditorFields)
	{
		this.connectionInfoEditorFields = connectionInfoEditorFields;
		// Registration happens once, at construction. Fields the bundle hands out later are
		// registered only if the bundle itself handles that.
		connectionInfoEditorFields.addFieldsToErrorObserverLord(errorObserverLord);
	}

	public EditorFieldErrorObserverLord getErrorObserverLord()
	{
		return errorObserverLord;
	}

	public void beginStep()
	{
	}

	public ConnectionInfoEditorFields getConnectionInfoEditorFields()
	{
		return connectionInfoEditorFields;
	}
	/**
	 * Server, port and instance editors are looked up per database type, so each type keeps its
	 * own values. Login and password below take no type and are shared across types.
	 */
	public DatabaseServerEditorField getDatabaseServerEditorField(DBInfo.Set.DBType dbType)
	{
		return connectionInfoEditorFields.getDatabaseServerEditorField(dbType);
	}
	public DatabasePortEditorField getDatabasePortEditorField(DBInfo.Set.DBType dbType)
	{
		return connectionInfoEditorFields.getDatabasePortEditorField(dbType);
	}
	public DatabaseInstanceEditorField getDatabaseInstanceEditorField(DBInfo.Set.DBType dbType)
	{
		return connectionInfoEditorFields.getDatabaseInstanceEditorField(dbType);
	}
	public DatabaseLoginEditorField getDatabaseLoginEditorField()
	{
		return connectionInfoEditorFields.getDatabaseLoginEditorField();
	}
	public DatabasePasswordEditorField getDatabasePasswordEditorField()
	{
		return connectionInfoEditorFields.getDatabasePasswordEditorField();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// WizardPanel buttons
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	public abstract void next();
	public abstract void previous();
	public abstract void cancel();
	/**
	 * Re-evaluated on each call, so Next turns on and off as field errors appear and clear.
	 */
	public boolean isNextEnabled()
	{
		// Next is disabled while any field in the bundle reports an error.
		return !connectionInfoEditorFields.hasErrors();
	}
	public boolean isPreviousEnabled()
	{
		return true;
	}
	public boolean isCancelEnabled()
	{
		return true;
	}
}
