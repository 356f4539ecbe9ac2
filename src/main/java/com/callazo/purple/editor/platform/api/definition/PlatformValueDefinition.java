package com.callazo.purple.editor.platform.api.definition;

import com.callazo.purple.editor.platform.api.formatter.PlatformValueFormatter;
import com.callazo.purple.editor.platform.api.validation.PlatformValueValidator;

import java.util.Optional;

/**
 * A value definition ties a value to its validation and its formatter.
 * <p>
 * Definitions specify validators and formatters. Both are optional.
 */
public interface PlatformValueDefinition {

    /**
     * The [optional] field validator.
     *
     * @return Optional of a property validator detailing the rules for a property.
     */
    Optional<PlatformValueValidator> getValidator();

    /**
     * The [optional] object to handle string to type and type to string conversion.
     *
     * @return Optional of property formatter that converts/parse a string to a type or a type to string.
     */
    Optional<PlatformValueFormatter> getFormatter();

    /**
     * Gets the string to display for this value.
     *
     * @param invalidDefaultString - The default string to display if the value is invalid for this formatter
     * @return - The string to display
     */
    String getDisplayValue(String invalidDefaultString);
}
