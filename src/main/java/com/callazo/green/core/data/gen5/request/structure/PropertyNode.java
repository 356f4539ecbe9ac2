package com.callazo.green.core.data.gen5.request.structure;

import com.callazo.green.core.data.gen5.request.PropertyIds;

import java.util.ArrayList;
import java.util.List;

/**
 * A node in a string path. It's a simple tree of node names, starting with the top node (zeroth block ref name)
 * and continuing down to leaves.
 * <p>
 * Leaves can have MORE than one property.
 */
public class PropertyNode {
    /**
     * Children are matched by this string id; the numeric id must then agree.
     */
    private final String stringId;
    private final int numericId;

    /**
     * Both lists are handed out directly by their getters and can be changed by callers.
     */
    private final List<PropertyNode> children = new ArrayList<>();
    private final List<PropertyIds> properties = new ArrayList<>();

    public PropertyNode(String stringId, int numericId) {
        this.stringId = stringId;
        this.numericId = numericId;
    }

    public String getStringId() {
        return stringId;
    }

    public int getNumericId() {
        return numericId;
    }

    public List<PropertyNode> getChildren() {
        return children;
    }

    public List<PropertyIds> getProperties() {
        return properties;
    }

    /**
     * Properties are not checked for duplicates; adding the same id twice stores it twice.
     */
    public void addProperty(PropertyIds propertyId) {
        properties.add(propertyId);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Only counts are printed, so output stays short for large subtrees.
        builder.append('\'').append(stringId).append('\'');
        if (!properties.isEmpty()) {
            builder.append(" ").append(properties.size()).append(" properties");
        }
        if (!children.isEmpty()) {
            builder.append(" ").append(children.size()).append(" children");
        }
        return builder.toString();
    }
}
