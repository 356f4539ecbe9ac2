/*
 * Unchecked exception for semantic failures that carries either plain message text or a wrapped
 * cause, not a message key.
 */
package com.callazo.green.semantics;

import org.jetbrains.annotations.Nullable;

public class SemanticRuntimeException extends RuntimeException {
    public SemanticRuntimeException(@Nullable String message) {
        super(message);
    }

    public SemanticRuntimeException(@Nullable Throwable cause) {
        super(cause);
    }
}
