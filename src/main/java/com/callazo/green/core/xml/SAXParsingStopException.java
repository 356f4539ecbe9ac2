package com.callazo.green.core.xml;

import org.xml.sax.SAXException;

/**
 * Thrown by a SAX handler to stop parsing early once it has what it needs; not an error.
 */
public class SAXParsingStopException extends SAXException
{
    /**
     * Extends SAXException so it can be thrown from any SAX callback, since those may only throw
     * SAXException.
     */
    public SAXParsingStopException()
    {
        super();
    }

    public SAXParsingStopException(String message)
    {
        super(message);
    }
}
