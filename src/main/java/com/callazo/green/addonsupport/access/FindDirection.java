package com.callazo.green.addonsupport.access;

/**
 * The direction of a search from a location: towards its descendants or its ancestors.
 */
public enum FindDirection {
    DOWN,
    UP
}
