/*
 * Describes a port's assignment to a network. Display fields sit alongside the three fields that
 * identify the assignment: media type, network number and port identifier.
 */
package com.callazo.green.commissioningtree.record;

import java.util.Objects;

public class PortAssignmentRecord {
    public static final String PARENT_NETWORK = "~PARENT_NETWORK";

    public String networkReference;

    public String networkDisplayName;

    public String mediaType;

    public String mediaLabel;

    public Integer networkNumber;

    public Integer portIdentifier;

    /**
     * Equality checks only the media type, network number and port identifier. Records that differ
     * just in network reference or labels are therefore equal, and null fields match null fields.
     * The instanceof pattern also accepts subclasses.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof PortAssignmentRecord that))
            return false;
        return Objects.equals(mediaType, that.mediaType) && Objects.equals(networkNumber, that.networkNumber) && Objects.equals(portIdentifier, that.portIdentifier);
    }

    /**
     * Hashes the same three fields that equals compares, so equal records always produce equal
     * hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mediaType, networkNumber, portIdentifier);
    }
}
