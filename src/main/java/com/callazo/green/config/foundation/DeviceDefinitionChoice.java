/*
 * Wraps a definition node as a choice whose text and ordering come from its display name, falling
 * back to the reference name when the display name is null or empty.
 */
package com.callazo.green.config.foundation;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

public class DeviceDefinitionChoice implements Comparable {
    private CoreNode coreNode;

    public String toString() {
        String displayName = getCoreNode().getDisplayName();
        if (displayName != null && !displayName.equals("")) {
            return displayName;
        } else {
            return getCoreNode().getReferenceName();
        }
    }

    public DeviceDefinitionChoice(CoreNode node) {
        this.coreNode = node;
    }

    /**
     * Lowercases both toString values before comparing, so "Beta" sorts after "alpha"; any object
     * is accepted and compared by its toString.
     */
    public int compareTo(Object o) {
        return this.toString().toLowerCase().compareTo(o.toString().toLowerCase());
    }

    public CoreNode getCoreNode() {
        return coreNode;
    }

    public String getReferenceName() {
        return coreNode.getReferenceName();
    }

    public String getDisplayName() {
        return coreNode.getDisplayName();
    }

    public String getAttribute(NodeAttribute attribute, String defaultValue) {
        return coreNode.getAttribute(attribute, defaultValue);
    }
}
