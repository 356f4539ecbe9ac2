package com.callazo.green.config.foundation.properties;

import com.callazo.green.core.data.CoreNode;

/** Session manager for read only properties editing; provides no save node and does nothing on save or cleanup. */
public class ReadOnlyPropertiesEditorSessionManager implements PropertiesEditorSessionManager {

    /**
     * Returns null, so there is no node to save into; a save through this manager has no target
     * node.
     */
    @Override
    public CoreNode aboutToSave() {
        return null;
    }

    @Override
    public void saveAttempted(boolean success) {
    }

    @Override
    public void cleanup() {
    }
}
