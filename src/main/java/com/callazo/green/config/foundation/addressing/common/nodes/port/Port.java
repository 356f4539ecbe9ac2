package com.callazo.green.config.foundation.addressing.common.nodes.port;

import java.util.Objects;

/**
 * Immutable physical network port of a device: the port reference (the port node's value, which
 * the addressing files store) and its display name. Two ports are equal when both match.
 */
public class Port {
    private final String port;
    private final String displayName;

    public Port(String port, String displayName) {
        this.port = port;
        this.displayName = displayName;
    }

    public String getPort() {
        return port;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Port)) return false;
        Port other = (Port) o;
        // Either field may be null; Objects.equals counts two nulls as equal, and hashCode hashes
        // the same two fields so equal ports hash alike.
        return Objects.equals(port, other.port) && Objects.equals(displayName, other.displayName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(port, displayName);
    }

    @Override
    public String toString() {
        // Example: display name "Port 1" and reference "p1" give "Port 1 (p1)"; a null part prints
        // as "null".
        return displayName + " (" + port + ")";
    }
}
