/*
 * Keeps one working data session for a properties editor across save attempts: a successful save
 * commits it, and after a failed one the next aboutToSave closes it and takes a new node and
 * session from the subclass's createNewSession.
 */
package com.callazo.green.config.foundation.properties;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

public abstract class CloseOnFailedSaveSessionManager implements PropertiesEditorSessionManager
{
	protected CoreDataSession workingSession;
	protected CoreNode node;
	/**
	 * Set by a failed save and cleared by the next aboutToSave, so each failure causes one
	 * replacement.
	 */
	private boolean createNewSessionBeforeSave = false;

	protected CloseOnFailedSaveSessionManager()
	{
	}

	public CoreNode getNode()
	{
		return node;
	}

	public CoreNode createInitialSessionAndNode()
	{
		CoreNode coreNode = createNewSession();
		// createNewSession gives null on failure; the caller then finds no node.
		if (coreNode != null)
			workingSession = coreNode.getSession();
		return coreNode;
	}

	protected abstract CoreNode createNewSession();

	public CoreNode aboutToSave()
	{
		if (createNewSessionBeforeSave)
		{
			createNewSessionBeforeSave = false;
			workingSession.close(); //close old session - we need to create a new one
			workingSession = null;
			// The new node, possibly null, replaces any earlier one.
			node = createNewSession();
			if (node != null)
			{
				workingSession = node.getSession();
			}
		}
		return node;
	}

	public void saveAttempted(boolean saveSuccessful)
	{
		if (saveSuccessful)
		{
			workingSession.commit();
		}
		else
		{
			createNewSessionBeforeSave = true;
		}
	}

	public void cleanup()
	{
		workingSession.close();
	}
}
