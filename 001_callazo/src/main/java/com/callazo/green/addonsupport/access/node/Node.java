package com.callazo.green.addonsupport.access.node;

/**
 * A node of the system data behind a location.
 */
public interface Node {
}
