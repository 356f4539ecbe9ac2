package com.callazo.green.web.cjx.xml;

import com.callazo.green.web.cjx.CjxException;

/**
 * Error indicating the content of the Xml data view definition was sufficiently bad that even parsing failed.
 */
public class XmlTemplateParseFailedException extends CjxException
{
    /**
     * Thrown when the definition is not well-formed XML and cannot be parsed at all.
     */
    public XmlTemplateParseFailedException(String msg)
    {
        super(msg);
    }

    public XmlTemplateParseFailedException(String reason, Throwable cause)
    {
        super(reason, cause);
    }
}
