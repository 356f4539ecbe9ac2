package com.callazo.green.addonsupport.access;

/**
 * One tree of the system (geographic, network or groups) and the locations in it.
 */
public interface Tree {
}
