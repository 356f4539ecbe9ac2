package com.callazo.green.web.util;

/**
 * Implementations return their own JSON text; no escaping is done for them.
 */
public interface JSONFormatter
{
    /**
     * Method for returning a String that is in accepted JSON format that represents
     * the object whose Class implements JSONFormatter.
     *
     * @return a String of the object in JSON format
     */
    public String toJSON();
}
