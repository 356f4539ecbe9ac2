package com.callazo.green.addonsupport.access;

/**
 * A connection to the system for one operator; runs read and write actions.
 */
public interface SystemConnection {
}
