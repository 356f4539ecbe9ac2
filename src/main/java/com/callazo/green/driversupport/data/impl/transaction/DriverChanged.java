/*
 * Callback passed through the driver transaction objects. Collections call it after they add or
 * delete members, and it is handed on to every value they create.
 */
package com.callazo.green.driversupport.data.impl.transaction;

public interface DriverChanged {
    public void markChanged();
}
