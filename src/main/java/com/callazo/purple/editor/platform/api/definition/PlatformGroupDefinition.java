package com.callazo.purple.editor.platform.api.definition;

import com.callazo.purple.editor.platform.api.validation.PlatformGroupValidator;

import java.util.Optional;

/**
 * A group of fields may be validated. The group validator may be used to disable entire groups if a condition is not met.
 */
public interface PlatformGroupDefinition {
    /**
     * The group [optional] validator.
     *
     * @return optional group validator
     */
    Optional<PlatformGroupValidator> getValidator();
}
