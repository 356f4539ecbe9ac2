package com.callazo.purple.editor.platform.api;

/**
 * This exception has all the same behaviors as {@link EditorPlatformException}. It provides a way to communicate
 * more specific errors that a default localized message may not provide. Like {@link EditorPlatformException}
 * the "user friendly" message may be provided to the users in some views.
 */
public class EditorPlatformLocalizedException extends EditorPlatformException {
    /**
     * Create a localizable editor platform exception
     *
     * @param message user friendly message
     * @param throwable the cause
     */
    public EditorPlatformLocalizedException(String message, Throwable throwable) {
        // Adds no state, so callers catching EditorPlatformException also receive this type; only
        // the type signals a specific message.
        super(message, throwable);
    }

    /**
     * Create a localizable editor platform exception.
     * @param message user friendly message
     */
    public EditorPlatformLocalizedException(String message) {
        // Same as the wrapping form but with no cause attached.
        super(message);
    }
}
