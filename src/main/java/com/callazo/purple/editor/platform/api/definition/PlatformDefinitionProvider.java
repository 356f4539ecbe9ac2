package com.callazo.purple.editor.platform.api.definition;

import java.util.Optional;

/**
 * The driver definition provider contains validators and formatters to manage string values from strongly typed values.
 */
public interface PlatformDefinitionProvider {

    /**
     * Retrieve a platform group definition based on the full path from the root.
     *
     * @param fieldGroupPath - path to the group from the root of the editor.
     * @return optional of a group definition.
     */
    Optional<PlatformGroupDefinition> getDefinition(String fieldGroupPath);

    /**
     * Retrieve a platform value definition.
     *
     * @param shortName - short name of the field.
     * @param path - path of the field from the root of the editor.
     * @return optional of a field definition.
     */
    Optional<PlatformValueDefinition> getDefinition(String shortName, String path);
}
