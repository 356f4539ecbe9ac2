package com.callazo.green.datatable.engine;

/**
 * Reads JSON data into objects and builds JSON data from objects.
 */
public interface JsonHelper
{
    /**
     * Parses the JSON data as an object of the given type.
     *
     * @return a new object generated from the data
     */
    <T> T parseAsObject(Class<T> type);

    /**
     * Builds the JSON data from the given object.
     */
    void buildFromObject(Object object);
}
