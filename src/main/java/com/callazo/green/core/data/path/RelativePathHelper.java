/*
 * Builds a slash-separated path for a starting node by climbing parents until it reaches the root,
 * a given ancestor, or, when asked, a node whose reference name is global. The climb recurses to
 * the top first and appends on the way back, so names come out top-down.
 */
package com.callazo.green.core.data.path;

import com.callazo.green.common.RefName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class RelativePathHelper {
    private PathNode startingNode;

    public RelativePathHelper(PathNode startingNode) {
        this.startingNode = startingNode;
    }

    public String getRelativePath(PathNode ancestor) {
        return getRelativePath(ancestor, true);
    }

    /**
     * Example with chain root > a > b > c, starting at c, no global names: a null ancestor gives
     * "/a/b/c", ancestor a gives "b/c", and a global name on b gives "b/c". A root start returns
     * "/" whatever the ancestor.
     */
    public String getRelativePath(PathNode ancestor, boolean stopAtGlobalRef) {

        if (startingNode.isRootNode()) return "/";

        // stop the recursive lookup at a node which has a global name
        String refName = startingNode.getReferenceName();
        if (stopAtGlobalRef && RefName.isGlobal(refName)) {
            return refName;
        }

        StringBuffer buf = new StringBuffer(100);
        getRelativePathHelper(startingNode.getParent(), ancestor, buf, stopAtGlobalRef);
        buf.append(refName);
        return buf.toString();
    }

    /**
     * The ancestor itself is never written. Every non-root node reached must have a non-null
     * parent, since the next call dereferences it; an ancestor off the chain yields the full path
     * from the root.
     */
    public static void getRelativePathHelper(PathNode node, PathNode ancestor, StringBuffer buf, boolean stopAtGlobalRef) {
        if (node.isRootNode()) {
            buf.append("/");

        } else if (ancestor == null || !node.isSameNode(ancestor)) {
            String refName = node.getReferenceName();
            // A global name is kept but ends the climb, so it heads the path.
            if (!stopAtGlobalRef || !RefName.isGlobal(refName)) {
                getRelativePathHelper(node.getParent(), ancestor, buf, stopAtGlobalRef);
            }
            buf.append(refName);
            buf.append("/");
        }
    }

    @Override
    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
