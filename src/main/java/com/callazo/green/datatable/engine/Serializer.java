package com.callazo.green.datatable.engine;

import java.util.Map;

/**
 * Converts between the Component type and its stored map or JSON form.
 */
public interface Serializer<Component>
{
    /**
     * Allows the provider to validate the read data prior to exposing it as an object
     * @param data the raw data loaded from a table reference
     * @return the component
     * @throws Exception
     */
    Component read(Map<String, ? extends Object> data) throws Exception;

    /**
     * Convert the component into JSON data.
     *
     * @param component to build
     * @param jsonHelperBuilder helper object that provides buildable methods
     * @throws Exception
     */
    void buildJson(Component component, JsonHelper jsonHelperBuilder) throws Exception;

    /**
     * Parses input data and converts it to a component object.
     *
     * @param inputJson an input JSON object
     * @return the component
     * @throws Exception
     */
    Component parseJson(JsonHelper inputJson) throws Exception;

}
