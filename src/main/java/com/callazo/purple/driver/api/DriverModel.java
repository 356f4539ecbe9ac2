/*
 * Describes one driver model by reference name, id and details. Every accessor throws
 * UnsupportedOperationException until an implementation overrides it.
 */
package com.callazo.purple.driver.api;

public interface DriverModel {
    default public String getReferenceName() throws UnsupportedOperationException {throw new UnsupportedOperationException();}
    default public String getId() throws UnsupportedOperationException {throw new UnsupportedOperationException();}
    default public ModelDetails getDetails() throws UnsupportedOperationException {throw new UnsupportedOperationException();}
}
