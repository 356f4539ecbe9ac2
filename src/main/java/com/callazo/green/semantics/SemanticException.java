/*
 * Checked exception that stores a message key and optional parameters instead of final text, and
 * resolves them through a PropertyResource over the "semantics" property file only when a message
 * is requested. Constructors that take an array clone it, single-parameter constructors wrap the
 * value in a one-element array, and constructors without parameters record that none exist. A
 * resource injected with setPropertyResource is used for the next lookup only.
 */
package com.callazo.green.semantics;

import com.callazo.green.common.PropertyResource;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public class SemanticException extends Exception {

    private final String             messageKey;
    private final Object[]           messageParameters;
    private final boolean            messageHasParameters;
    final static  String             PROPERTY_FILENAME = "semantics";
    private       PropertyResource   propertyResource;

    private SemanticException(@NotNull String key, boolean hasParams, @Nullable Object[] params, @Nullable Throwable t) {
        super(t);
        messageKey =  key;
        messageHasParameters = hasParams;
        messageParameters = params;
    }

    void setPropertyResource(PropertyResource pr) {
        propertyResource = pr;
    }

    public SemanticException(@NotNull String key, @NotNull Object[] params, @Nullable Throwable t) {
        // Cloning keeps later changes to the caller's array from altering the stored parameters.
        this(key, true, params.clone(), t);
    }

    public SemanticException(@NotNull String key, @NotNull Object[] params) {
        this(key, true, params.clone(), null);
    }

    public SemanticException(@NotNull String key, @NotNull Object param, @Nullable Throwable t) {
        this(key, true, new Object[]{param}, t);
    }

    public SemanticException(@NotNull String key, @NotNull Object param) {
        this(key, true, new Object[]{param}, null);
    }

    public SemanticException(@NotNull String key, @Nullable Throwable t) {
        this(key, false, null, t);
    }

    public SemanticException(@NotNull String key) {
        this(key, false, null, null);
    }

    @Override
    public String getMessage() {
        // Falls back to English so callers that only know Throwable.getMessage still get resolved
        // text.
        return getMessage(Locale.ENGLISH);
    }

    public String getMessage(@NotNull Locale locale) {
        String message;
        propertyResource = propertyResource == null ? new PropertyResource(locale, PROPERTY_FILENAME) : propertyResource;
        // The stored flag, not a null check on the array, chooses the lookup overload.
        if (messageHasParameters) {
            message = propertyResource.lookup(messageKey, messageParameters);
        } else
            message = propertyResource.lookup(messageKey);
        // Clearing the field makes the next call build a new resource for its own locale instead
        // of reusing one built for an earlier locale or injected earlier.
        propertyResource = null;
        return message;
    }

    @NotNull String getMessageKey() {
        return messageKey;
    }

    @Nullable Object[] getMessageParameters() {
        return messageParameters;
    }

    boolean getMessageHasParameters() {
        return messageHasParameters;
    }
}
