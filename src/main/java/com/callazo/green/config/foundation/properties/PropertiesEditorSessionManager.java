/*
 * Hooks for getting the node to save, reporting the outcome, and releasing resources.
 */
package com.callazo.green.config.foundation.properties;

import com.callazo.green.core.data.CoreNode;

public interface PropertiesEditorSessionManager
{
	CoreNode aboutToSave();
	void saveAttempted(boolean saveSuccessful);
	void cleanup();
}
