package com.callazo.green.addonsupport.access;

/**
 * Reads and writes values in the field (controllers) for the locations of a system connection.
 */
public interface FieldAccess {
    boolean isEnabled();

    boolean isDeferred();
}
