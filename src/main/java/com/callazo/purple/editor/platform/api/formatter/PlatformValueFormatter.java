package com.callazo.purple.editor.platform.api.formatter;

import com.callazo.purple.editor.platform.api.PlatformContext;
import com.callazo.purple.editor.platform.api.localization.LocalizationSettings;

import java.io.Serializable;

/**
 * Converts values between strings and their typed form.
 */
public interface PlatformValueFormatter<T> extends Serializable {
    /**
     * Converts from a string to a type. The LocalizationSettings and PlatformContext allow the formatter to know the
     * user specific values (localization, etc) and the platform specific values.
     *
     * @param valueStatusString - The string that represents the value in this formatter
     * @return The value as a type
     * @throws IllegalArgumentException if the string is invalid
     */
    T stringToType(String valueStatusString, LocalizationSettings settings, PlatformContext platformContext) throws IllegalArgumentException;

    /**
     * Converts a type to a string. The LocalizationSettings and PlatformContext allow the formatter to know the user
     * and platform specific values.
     * @param value The object being rendered as a String
     * @return A string representing the value
     */
    String typeToString(T value, LocalizationSettings settings, PlatformContext platformContext) throws IllegalArgumentException;
}
