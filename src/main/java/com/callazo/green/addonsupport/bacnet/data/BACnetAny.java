package com.callazo.green.addonsupport.bacnet.data;

/**
 * The purpose of this interface is to provide the methods to be implemented by all types of BACnetAny parsable objects.
 */
public interface BACnetAny {

    /**
     * Returns the textual representation of this object
     *
     * @return a string form of this object
     */
    @Override
    String toString();

    /**
     * Compares this object to the specified object
     *
     * @param obj the object to compare against
     * @return true if the objects are equal, false otherwise
     */
    @Override
    boolean equals(Object obj);

    /**
     * Returns a hash code value for the object
     *
     * @return an integer hash code
     */
    @Override
    int hashCode();
}
