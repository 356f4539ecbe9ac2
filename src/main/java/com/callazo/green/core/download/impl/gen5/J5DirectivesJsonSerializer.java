/*
 * Writes a directive list into a Jackson ObjectNode as a "directives" array, with one object per
 * directive in list order.
 */
package com.callazo.green.core.download.impl.gen5;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * All of the directives for a download are assembled into an array in the resulting json. Each directive is
 * formatted with the name of the directive and its arguments.
 */
public class J5DirectivesJsonSerializer {

    public J5DirectivesJsonSerializer() {}

    /**
     * putArray replaces any existing "directives" field on the node.
     */
    public void format(J5DirectivesList directives, ObjectNode node) {
        fillDirectivesArrayNode(node.putArray("directives"), directives);
    }

    private void fillDirectivesArrayNode(ArrayNode parentNode, J5DirectivesList directives) {
        for (J5DirectiveInfo directive : directives) {
            // Any directive that is not a group is cast to J5DirectiveInfoImpl, so other
            // J5DirectiveInfo implementations would throw ClassCastException.
            if (directive instanceof J5DirectiveInfoGroupImpl) {
                parentNode.add(createDirectiveArrayNode((J5DirectiveInfoGroupImpl) directive));
            } else {
                parentNode.add(createDirectiveNode((J5DirectiveInfoImpl) directive));
            }
        }
    }

    /**
     * A group becomes an object whose "arguments" is an array, for example
     * {"name":"deployResourceFiles","arguments":[{"fileName":"a"},{"fileName":"b"}]}.
     */
    private JsonNode createDirectiveArrayNode(J5DirectiveInfoGroupImpl directiveInfoGroup) {

        ObjectNode directiveInfoGroupNode = JsonNodeFactory.instance.objectNode();
        directiveInfoGroupNode.put("name", directiveInfoGroup.getName());
        ArrayNode argumentsNode = directiveInfoGroupNode.putArray("arguments");

        for (J5SubDirectiveInfo subDirectiveInfo : directiveInfoGroup.getSubDirectivesInfo()) {
            ObjectNode subDirectiveInfoNode = argumentsNode.addObject();
            subDirectiveInfo.getArguments().forEach(subDirectiveInfoNode::put);
        }

        return directiveInfoGroupNode;
    }

    /**
     * A single directive becomes an object whose "arguments" is one object holding its own
     * name/value pairs, not an array.
     */
    private JsonNode createDirectiveNode(J5DirectiveInfoImpl directiveInfo) {
        ObjectNode directiveNode = JsonNodeFactory.instance.objectNode();
        directiveNode.put("name", directiveInfo.getName());
        ObjectNode argumentsNode = directiveNode.putObject("arguments");

        directiveInfo.getArguments().forEach(argumentsNode::put);
        return directiveNode;
    }
}
