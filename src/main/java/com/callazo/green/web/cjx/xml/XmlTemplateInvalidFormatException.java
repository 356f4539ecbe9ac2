package com.callazo.green.web.cjx.xml;

import com.callazo.green.web.cjx.CjxException;

/**
 * Error that describes inability to interpret the data view definition parsed from the Xml.
 */
public class XmlTemplateInvalidFormatException extends CjxException
{
    /**
     * Thrown when the definition parses but its root element is not DATA.
     */
    public XmlTemplateInvalidFormatException(String msg)
    {
        super(msg);
    }

    public XmlTemplateInvalidFormatException(String reason, Throwable cause)
    {
        super(reason, cause);
    }
}
