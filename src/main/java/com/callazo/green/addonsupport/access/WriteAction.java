package com.callazo.green.addonsupport.access;

import org.jetbrains.annotations.NotNull;

/**
 * An action that changes system data, run through {@link SystemConnection#runWriteAction}.
 * The changes are committed when it returns normally.
 */
public interface WriteAction {
    /**
     * Makes the changes of the action.
     *
     * @param access writable access to the system for the duration of the action
     * @throws Exception any failure; nothing is committed and it reaches the caller wrapped in an
     *                   {@link ActionExecutionException}
     */
    void execute(@NotNull WritableSystemAccess access) throws Exception;
}
