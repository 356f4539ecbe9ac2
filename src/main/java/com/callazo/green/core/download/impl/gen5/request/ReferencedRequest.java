package com.callazo.green.core.download.impl.gen5.request;

import com.callazo.green.core.data.gen5.request.structure.PropertyNode;

import java.util.List;
import java.util.Objects;

/**
 * Represents a gen5-referenced download request.
 */
public class ReferencedRequest {
    /**
     * The list is kept as given, not copied, so changes the caller makes later show through
     * getPropertyNodes and alter equals and hashCode.
     */
    private final List<PropertyNode> propertyNodes;
    private final long checksum;
    public ReferencedRequest(List<PropertyNode> propertyNodes, long checksum) {
        this.propertyNodes = propertyNodes;
        this.checksum = checksum;
    }

    /**
     *
     * @return a list with the top level property nodes of this request
     */
    public List<PropertyNode> getPropertyNodes() {
        return propertyNodes;
    }

    /**
     * Retrieve the checksum value to verify against.
     * @return the checksum
     */
    public long getChecksum() {
        return checksum;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        // Uses a type pattern, so this needs a Java release that supports pattern matching for
        // instanceof.
        if (!(o instanceof ReferencedRequest that)) return false;
        // Two requests are equal only when both the checksum and the top level nodes match,
        // compared in list order.
        return getChecksum() == that.getChecksum() && Objects.equals(getPropertyNodes(), that.getPropertyNodes());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPropertyNodes(), getChecksum());
    }

    @Override
    public String toString() {
        return "ReferencedRequest{" +
                "propertyNodes=" + propertyNodes +
                ", checksum=" + checksum +
                '}';
    }
}
