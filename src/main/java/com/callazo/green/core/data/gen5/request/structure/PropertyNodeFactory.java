/*
 * Each path's string form is split on "/" and walked in step with its numeric path. The first step
 * finds or adds a root node, and each later step finds or adds a child of the previous node, so
 * paths that share a prefix share nodes. The path's property ids are attached to the last node
 * reached. A name that appears twice at the same level must carry the same numeric id both times,
 * or building fails.
 */
package com.callazo.green.core.data.gen5.request.structure;

import com.callazo.green.core.data.gen5.request.PropertyPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Builds a tree of PropertyNodes from a collection of PropertyPaths, merging common path prefixes.
 */
public class PropertyNodeFactory {
    /**
     * Roots keep the order in which their names first appear in the collection, and an empty
     * collection gives an empty list.
     */
    public List<PropertyNode> create(Collection<PropertyPath> propertyPaths) {
        List<PropertyNode> rootNodes = new ArrayList<>();
        for (PropertyPath propertyPath : propertyPaths) {
            create(propertyPath, rootNodes);
        }
        return rootNodes;
    }

    private void create(PropertyPath propertyPath, List<PropertyNode> rootNodes) {
        String path = propertyPath.getStringPath();

        // Without this, split would give an empty first part. For example, "/a/b" with numeric
        // path [5, 7] becomes "a", "b", which pairs up as a/5 and b/7.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        /*
         * Arrays.asList returns a fixed size list, so the parts are copied into ArrayLists before elements are
         * removed from them below.
         */
        List<String> stringParts = new ArrayList<>(Arrays.asList(path.split("/")));
        List<Integer> numericParts = new ArrayList<>(propertyPath.getNumericPath());

        // Both paths must have one entry per step. For example, "/a/b" with three numeric ids
        // throws here before any node is created.
        if (stringParts.size() != numericParts.size()) {
            throw new RuntimeException("String and numeric paths have different lengths: string: " + propertyPath.getStringPath() +
                    " numeric: " + numericParts.stream().map(Object::toString).collect(Collectors.joining("/")));
        }

        //Get the top of the tree
        String stringPart = stringParts.remove(0);
        int numericPart = numericParts.remove(0);

        PropertyNode node = getOrCreate(stringPart, numericPart, rootNodes);

        while (!stringParts.isEmpty()) {
            stringPart = stringParts.remove(0);
            numericPart = numericParts.remove(0);
            try {
                // A numeric id mismatch below the root is rethrown with both full paths, so the
                // failing property can be identified.
                node = getOrCreate(stringPart, numericPart, node.getChildren());
            } catch (Exception e) {
                throw new RuntimeException("Error processing node: " + propertyPath.getStringPath() + " " + propertyPath.getNumericPath(), e);
            }
        }

        // Two paths with identical steps add two entries to the same leaf, because properties are
        // kept in a list and not deduplicated.
        node.addProperty(propertyPath.getPropertyIds());
    }

    /**
     * This is a linear scan by string id, and the first node with a matching name decides between
     * reuse and the mismatch error.
     */
    private PropertyNode getOrCreate(String stringId, int numericId, List<PropertyNode> nodes) {
        for (PropertyNode node : nodes) {
            if (node.getStringId().equals(stringId)) {
                if (node.getNumericId() == numericId) {
                    return node;
                } else {
                    throw new IllegalStateException("String IDs match, but Numeric IDs do not. " +
                            node.getStringId() + " has " + node.getNumericId() + " and " + numericId);
                }
            }
        }
        PropertyNode node = new PropertyNode(stringId, numericId);
        nodes.add(node);
        return node;
    }
}
