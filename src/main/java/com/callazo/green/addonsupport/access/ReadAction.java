package com.callazo.green.addonsupport.access;

import org.jetbrains.annotations.NotNull;

/**
 * An action that reads system data, run through {@link SystemConnection#runReadAction}.
 */
public interface ReadAction {
    /**
     * Reads what the action needs.
     *
     * @param access access to the system for the duration of the action
     * @throws Exception any failure; it reaches the caller wrapped in an {@link ActionExecutionException}
     */
    void execute(@NotNull SystemAccess access) throws Exception;
}
