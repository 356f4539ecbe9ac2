package com.callazo.green.common;

/**
 * Base checked exception of the product. Besides a message and a cause it may carry an error
 * number (the key of a text in the error number resources, see {@link ErrorNumber}) and the
 * arguments substituted into that text.
 */
public class CJException extends Exception
{
    /** 0 when the exception was made without an error number. */
    private int errorNumber;

    /** Arguments for the error number text; null when there are none. */
    private final Object[] args;

    /** Text put before the message by {@link #prependToMessage}. */
    private String prefix = "";

    /** Texts added after the message by {@link #addInfo}. */
    private final StringBuilder info = new StringBuilder();

    public CJException()
    {
        this(0, null, null, null);
    }

    public CJException(String message)
    {
        this(0, message, null, null);
    }

    public CJException(String message, Throwable cause)
    {
        this(0, message, cause, null);
    }

    public CJException(Throwable cause)
    {
        // The cause's message becomes this one's; a null cause leaves the message null.
        this(0, cause == null ? null : cause.getMessage(), cause, null);
    }

    public CJException(int errorNumber)
    {
        this(errorNumber, null, null, null);
    }

    public CJException(int errorNumber, String message)
    {
        this(errorNumber, message, null, null);
    }

    public CJException(int errorNumber, String message, Throwable cause)
    {
        this(errorNumber, message, cause, null);
    }

    public CJException(int errorNumber, Throwable cause)
    {
        this(errorNumber, cause == null ? null : cause.getMessage(), cause, null);
    }

    public CJException(int errorNumber, Object[] args)
    {
        this(errorNumber, null, null, args);
    }

    public CJException(int errorNumber, String message, Object[] args)
    {
        this(errorNumber, message, null, args);
    }

    public CJException(int errorNumber, String message, Throwable cause, Object[] args)
    {
        super(message, cause);
        this.errorNumber = errorNumber;
        // The array is kept as given, so later changes by the caller show up in getMessage.
        this.args = args;
    }

    public void setErrorNumber(int errorNumber)
    {
        this.errorNumber = errorNumber;
    }

    public int getErrorNumber()
    {
        return errorNumber;
    }

    public Object[] getArgs()
    {
        return args;
    }

    /**
     * Adds a text about the circumstances (e.g. what was being tried) to the end of the message,
     * as the exception passes up through the callers.
     */
    public synchronized void addInfo(String text)
    {
        // Null or empty text is ignored; each text is preceded by "; ", e.g. "open failed; reading
        // config".
        if (text != null && text.length() > 0)
            info.append("; ").append(text);
    }

    /** Adds a text to the end of the message, as {@link #addInfo} does. */
    public void appendToMessage(String text)
    {
        addInfo(text);
    }

    /** Puts a text before the message. */
    public synchronized void prependToMessage(String text)
    {
        if (text != null)
            prefix = text + prefix;
    }

    /**
     * The message given at construction; without one, an exception with an error number reads
     * "Error #&lt;number&gt;" followed by its arguments, if any. Texts added with
     * {@link #prependToMessage} and {@link #addInfo} come before and after it.
     */
    @Override
    public String getMessage()
    {
        String message = super.getMessage();
        if (message == null && errorNumber != 0)
        {
            StringBuilder sb = new StringBuilder("Error #").append(errorNumber);
            if (args != null && args.length > 0)
            {
                sb.append(':');
                for (Object arg : args)
                    sb.append(' ').append(arg);
            }
            message = sb.toString();
        }
        // Locked because addInfo and prependToMessage change prefix and info under the same lock.
        synchronized (this)
        {
            if (prefix.length() == 0 && info.length() == 0)
                return message;
            // When texts were added, a null message counts as empty.
            return prefix + (message == null ? "" : message) + info;
        }
    }
}
