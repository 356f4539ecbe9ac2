/*
 * Turns a tree of property nodes and a checksum into a Jackson JSON object of the form
 * {"checksum": n, "nodes": [...]}. One of two fixed layouts is chosen in the constructor: verbose
 * key names with string ids, or short keys with numeric ids only. format() creates the root and
 * top-level array, then writeNodes walks the tree depth-first, calling itself for children and
 * writeProperties for each node's properties. The instance holds only the layout choice, so one
 * serializer can format many requests.
 */
package com.callazo.green.core.download.impl.gen5.request;

import com.callazo.green.core.data.gen5.request.PropertyIds;
import com.callazo.green.core.data.gen5.request.structure.PropertyNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.List;

public class ReferencedRequestJsonSerializer {
    private final boolean isNewVersion;
    private final String numericName;
    private final String propertiesName;
    private final String childrenName;

    public ReferencedRequestJsonSerializer() {
        this(1);
    }

    /**
     * Only version 2 selects the short layout. Any other value, including the default of 1, gets
     * the long names. For example, a node with numeric id 5 and nothing else becomes {"n":5} under
     * version 2, and {"string":<id>,"numeric":5} otherwise.
     */
    public ReferencedRequestJsonSerializer(int version) {
        isNewVersion = version==2;
        if (isNewVersion) {
            numericName = "n";
            propertiesName = "p";
            childrenName = "c";
        } else {
            numericName = "numeric";
            propertiesName = "properties";
            childrenName = "children";
        }
    }

    public ObjectNode format(Collection<PropertyNode> nodes, long checksum) {
        ObjectNode root = JsonNodeFactory.instance.objectNode();
        ArrayNode parent = JsonNodeFactory.instance.arrayNode();
        root.put("checksum", checksum);
        root.put("nodes", parent);
        writeNodes(parent, nodes);
        return root;
    }

    /**
     * Each node is written in collection order. Property and child arrays are added only when
     * non-empty, so a leaf node carries no "c"/"children" key rather than an empty array.
     */
    private void writeNodes(ArrayNode parent, Collection<PropertyNode> nodes) {
        if (nodes.isEmpty()) return;
        for (PropertyNode node : nodes) {
            ObjectNode child = parent.addObject();
            if (!isNewVersion)
                child.put("string", node.getStringId());
            child.put(numericName, node.getNumericId());
            if (!node.getProperties().isEmpty()) {
                ArrayNode propertiesArray = child.putArray(propertiesName);
                writeProperties(propertiesArray, node.getProperties());
            }
            if (!node.getChildren().isEmpty()) {
                ArrayNode childrenArray = child.putArray(childrenName);
                writeNodes(childrenArray, node.getChildren());
            }
        }
    }

    /**
     * Version 2 writes each property as a bare number, for example [3,7]. Other versions write
     * objects holding both the string and numeric ids.
     */
    private void writeProperties(ArrayNode propertiesArray, List<PropertyIds> properties) {
        for (PropertyIds propertyIds : properties) {
            if (isNewVersion) {
                propertiesArray.add(propertyIds.getNumeric());
            } else {
                ObjectNode propertyNode = propertiesArray.addObject();
                propertyNode.put("string", propertyIds.getString());
                propertyNode.put(numericName, propertyIds.getNumeric());
            }
        }
    }
}
