/*
 * Enumerates five data kinds: String, Integer, Boolean, Float and Blob.
 */
package com.callazo.green.addonsupport.access.location;

public enum DataType {
    String,
    Integer,
    Boolean,
    Float,
    Blob
}
