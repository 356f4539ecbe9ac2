package com.callazo.green.addonsupport.access;

import org.jetbrains.annotations.NotNull;

/**
 * A read action that returns a result, run through {@link SystemConnection#runReadAction}.
 */
public interface ReadActionResult<T> {
    /**
     * Reads what the action needs and returns its result.
     *
     * @param access access to the system for the duration of the action
     * @return the result handed back by runReadAction
     * @throws Exception any failure; it reaches the caller wrapped in an {@link ActionExecutionException}
     */
    T execute(@NotNull SystemAccess access) throws Exception;
}
