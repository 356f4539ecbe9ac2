package com.callazo.green.addonsupport.access.value;

import java.util.Collections;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thrown when a value cannot be read or is rejected on write; carries the validation errors, if any.
 */
public class InvalidValueException extends Exception {
    /**
     * This is null when no errors were given, and getErrors turns that into an empty list.
     */
    @Nullable
    private final List<ErrorMessage> errors;

    public InvalidValueException(String message, @Nullable List<ErrorMessage> errors) {
        super(message);
        this.errors = errors;
    }

    public InvalidValueException(String message, @Nullable List<ErrorMessage> errors, Throwable cause) {
        super(message, cause);
        this.errors = errors;
    }

    /**
     * Wraps a cause only and carries no validation errors.
     */
    public InvalidValueException(Throwable cause) {
        super(cause);
        this.errors = null;
    }

    /**
     * @return the validation errors that rejected the value, or an empty list when there were none.
     */
    @NotNull
    public List<ErrorMessage> getErrors() {
        // Returns a read-only view of the list passed in, not a copy. Later changes the creator
        // makes to that list still show through.
        return errors == null ? Collections.<ErrorMessage>emptyList() : Collections.unmodifiableList(errors);
    }
}
