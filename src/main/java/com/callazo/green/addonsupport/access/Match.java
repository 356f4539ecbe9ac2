package com.callazo.green.addonsupport.access;

/**
 * How a set of criteria (e.g. tags) is matched: any of them or all of them.
 */
public enum Match {
    Any,
    All
}
