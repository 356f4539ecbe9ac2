package com.callazo.green.config.foundation.properties;

import com.callazo.green.core.data.CoreNode;

/**
 * For sessions owned elsewhere: always saves into the given node and never commits or closes.
 */
public class ManuallyManagedSessionManager implements PropertiesEditorSessionManager
{
	private CoreNode node;

	public ManuallyManagedSessionManager(CoreNode node)
	{
		this.node = node;
	}

	public CoreNode aboutToSave()
	{
		return node;
	}

	public void saveAttempted(boolean saveSuccessful)
	{
		//do nothing - assume owner managing session will take care of things
	}

	public void cleanup()
	{
		//do nothing - assume owner managing session will take care of things
	}
}
