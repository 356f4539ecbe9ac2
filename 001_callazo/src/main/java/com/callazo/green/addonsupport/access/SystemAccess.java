package com.callazo.green.addonsupport.access;

/**
 * Access to the system data for the duration of a read or write action: the trees, their
 * locations and the system settings.
 */
public interface SystemAccess {
}
