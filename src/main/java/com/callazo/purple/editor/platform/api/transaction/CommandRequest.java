package com.callazo.purple.editor.platform.api.transaction;

/**
 * Arguments are the current form of the request data; getParameters remains only for older
 * callers.
 */
public interface CommandRequest {
    /**
     * @return the name of the command
     */
    String getName();

    /**
     * @return the arguments of the request. The array does not have a fixed length.
     */
    String[] getArguments();

    /**
     * @return the parameters of the request. Retain for compatibility. Use getArguments()
     * @see #getArguments()
     */
    @Deprecated
    String getParameters();
}
