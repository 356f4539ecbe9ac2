package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.logicbuilder.foundation.resources.ResourceDefinitionEditor;

/**
 * Interface for asking the user to rename a display name key when it clashes with a previous
 * definition.
 */
public interface RenameInteraction {
    /**
     * Prompts the user for a new name
     *
     * @param key                              the key to rename
     * @param previousDefinition               the previous definition
     * @param previousResourceDefinitionEditor the editor
     * @return The name selected by user or previous name if user cancels.
     */
    public String promptForNewDisplayNameKey(String key, String previousDefinition, ResourceDefinitionEditor previousResourceDefinitionEditor);
}
