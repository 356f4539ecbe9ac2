package com.callazo.green.addonsupport.access;

/**
 * A standard definition (template) of a kind of location.
 */
public interface StandardDefinition {
}
