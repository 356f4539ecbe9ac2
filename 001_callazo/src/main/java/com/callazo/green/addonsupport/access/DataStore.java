package com.callazo.green.addonsupport.access;

/**
 * A simple key/value store of strings.
 */
public interface DataStore {
}
