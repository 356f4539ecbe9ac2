package com.callazo.green.toolscommon.properties.foundation;

import java.text.MessageFormat;

/**
 * An editor field error with a fixed message, level (Fatal unless given) and optional code.
 */
public class BasicEditorFieldError implements EditorFieldError
{
    private final String message;
    private final ErrorLevel errorLevel;
    private final ErrorCode errorCode;

    public BasicEditorFieldError(String message)
    {
        // Fatal by default, so an error made with only a message blocks saving.
        this(message, ErrorLevel.Fatal, (ErrorCode)null);
    }

    public BasicEditorFieldError(String message, ErrorLevel errorLevel)
    {
        this(message, errorLevel, (ErrorCode)null);
    }

    public BasicEditorFieldError(String message, ErrorCode errorCode)
    {
        this(message, ErrorLevel.Fatal, errorCode);
    }

    public BasicEditorFieldError(String message, ErrorLevel errorLevel, ErrorCode errorCode)
    {
        this.message = message;
        // A null level is taken as Fatal, so getErrorLevel never returns null.
        this.errorLevel = errorLevel == null ? ErrorLevel.Fatal : errorLevel;
        this.errorCode = errorCode;
    }

    /**
     * @param pattern   a MessageFormat pattern, e.g. "''{0}'' is a reserved word."
     * @param arguments the values put into the pattern
     */
    public BasicEditorFieldError(String pattern, ErrorLevel errorLevel, Object... arguments)
    {
        // MessageFormat treats single quotes as escapes, so a literal quote is written ''. For
        // example, "''{0}'' is a reserved word." with "for" gives "'for' is a reserved word." A
        // call passing only an ErrorCode picks the three-argument constructor instead of this one.
        this(MessageFormat.format(pattern, arguments), errorLevel, (ErrorCode)null);
    }

    @Override
    public String getMessage()
    {
        return message;
    }

    @Override
    public ErrorLevel getErrorLevel()
    {
        return errorLevel;
    }

    @Override
    public ErrorCode getErrorCode()
    {
        return errorCode;
    }

    @Override
    public String toString()
    {
        // Uses the enum constant name, e.g. "Fatal: The File does not exist."
        return errorLevel + ": " + message;
    }
}
