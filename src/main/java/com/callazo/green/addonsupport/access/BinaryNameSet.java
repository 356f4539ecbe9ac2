package com.callazo.green.addonsupport.access;

/**
 * The names of the two states of a binary value.
 */
public interface BinaryNameSet {
    String getName(boolean state);
}
