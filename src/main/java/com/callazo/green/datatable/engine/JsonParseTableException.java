/*
 * Table exception for content that cannot be parsed as JSON, optionally wrapping a cause.
 */
package com.callazo.green.datatable.engine;

public class JsonParseTableException extends TableException
{
    public JsonParseTableException(String message)
    {
        super(message);
    }

    public JsonParseTableException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
