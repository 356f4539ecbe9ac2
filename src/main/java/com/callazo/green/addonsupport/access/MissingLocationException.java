package com.callazo.green.addonsupport.access;

import org.jetbrains.annotations.NotNull;

/**
 * Thrown when a location named by a path or expression does not exist.
 */
public class MissingLocationException extends UnresolvableException {
    @NotNull
    private final String missingLocationDescription;

    /**
     * The description is kept apart from the message, so callers can show the missing location
     * without parsing the message.
     */
    public MissingLocationException(@NotNull String missingLocationDescription, String message, Throwable cause) {
        super(message, cause);
        this.missingLocationDescription = missingLocationDescription;
    }

    /**
     * @return a description (usually a path) of the location that could not be found.
     */
    @NotNull
    public String getMissingLocationDescription() {
        return missingLocationDescription;
    }
}
