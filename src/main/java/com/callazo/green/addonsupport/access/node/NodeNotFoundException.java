package com.callazo.green.addonsupport.access.node;

/**
 * Thrown when a path or expression does not name a node.
 */
public class NodeNotFoundException extends Exception {
    public NodeNotFoundException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause when a lookup fails because of a lower-level error.
     */
    public NodeNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
