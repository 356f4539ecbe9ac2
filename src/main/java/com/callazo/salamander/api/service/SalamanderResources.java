package com.callazo.salamander.api.service;

/**
 * The user-interface texts available to the equipment (Salamander) code, in the current
 * language.
 */
public interface SalamanderResources
{
    /**
     * For texts with {0}-style placeholders, use the varargs overload.
     */
    String getText(String resourceKey);

    /** The text with its {0}, {1}, ... placeholders filled in. */
    String getText(String resourceKey, Object... arguments);
}
