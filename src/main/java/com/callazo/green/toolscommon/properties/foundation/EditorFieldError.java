package com.callazo.green.toolscommon.properties.foundation;

/**
 * A problem with the value of an editor field: its message for the user, how severe it is, and
 * optionally a code telling which problem it is.
 */
public interface EditorFieldError
{
    String getMessage();

    /**
     * ErrorLevel.getMostSevereErrorLevel counts a null level as None when combining levels.
     */
    ErrorLevel getErrorLevel();

    /**
     * @return the code of the error, or null if it has none
     */
    ErrorCode getErrorCode();
}
