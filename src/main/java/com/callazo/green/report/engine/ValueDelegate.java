package com.callazo.green.report.engine;

/**
 * Supplies the raw value of a field for a target object; the field formats it.
 */
public interface ValueDelegate
{
    /**
     * Exceptions pass to the caller; ReflectionDelegate rethrows the request method's own
     * exception.
     */
    Object fetchData(Object obj) throws Exception;
}
