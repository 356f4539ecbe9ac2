package com.callazo.purple.editor.platform.api;

/**
 * An EditorPlatformException may be used to indicate errors encountered during edit proxy operations. The message
 * may be presented to the user as an error. If it is important to present a specific message to the user, consider
 * EditorPlatformLocalizedException.
 */
public class EditorPlatformException extends Exception {
    /**
     * Keeps the cause so the underlying failure stays in the chain while the message may still be
     * shown to the user.
     */
    public EditorPlatformException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * Use when there is no underlying exception to wrap.
     */
    public EditorPlatformException(String message) {
        super(message);
    }
}
