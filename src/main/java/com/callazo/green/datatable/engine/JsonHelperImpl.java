/*
 * Wraps one Jackson tree node and its own ObjectMapper: buildFromObject replaces the node with the
 * tree of an object, and parseAsObject converts the current node to a given type.
 */
package com.callazo.green.datatable.engine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonHelperImpl implements JsonHelper
{
    private JsonNode activeParseNode = null;
    private ObjectMapper mapper;

    public JsonHelperImpl()
    {
        this(null);
    }

    public JsonHelperImpl(JsonNode node)
    {
        activeParseNode = node;
        mapper = new ObjectMapper();
    }

    public JsonNode getNode()
    {
        return activeParseNode;
    }


    public <T> T parseAsObject(Class<T> asType)
    {
        return mapper.convertValue(activeParseNode, asType);
    }

    public void buildFromObject(Object o)
    {
        activeParseNode = mapper.valueToTree(o);
    }

    public String toString()
    {
        // With no node set, the text is an empty JSON object.
        return activeParseNode == null ? "{}" : activeParseNode.toString();
    }

}
