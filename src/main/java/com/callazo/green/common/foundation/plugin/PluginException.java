package com.callazo.green.common.foundation.plugin;

/**
 * A plugin or its jar could not be loaded or started.
 */
public class PluginException extends Exception
{
    /**
     * Code of an exception that carries none.
     */
    public static final int UNSPECIFIED = 0;

    /**
     * UNSPECIFIED unless a code is given.
     */
    private final int errorCode;

    /**
     * @param cause what went wrong underneath, may be null
     * @param message what could not be done
     */
    public PluginException(Throwable cause, String message)
    {
        this(cause, message, UNSPECIFIED);
    }

    /**
     * @param cause what went wrong underneath, may be null
     * @param message what could not be done
     * @param errorCode which failure it is, e.g. PluginLoader.DEPENDANCY_JAR_NOT_FOUND
     */
    public PluginException(Throwable cause, String message, int errorCode)
    {
        // Exception takes the message first, so the arguments swap here; cause may be null.
        super(message, cause);
        this.errorCode = errorCode;
    }

    public PluginException(String message)
    {
        this(null, message, UNSPECIFIED);
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
