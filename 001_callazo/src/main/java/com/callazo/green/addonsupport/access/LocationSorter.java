package com.callazo.green.addonsupport.access;

/**
 * Sorts locations, e.g. the children of a location.
 */
public interface LocationSorter {
}
