package com.callazo.green.addonsupport.access;

/**
 * An operator (user) of the system, with the privileges it holds.
 */
public interface Operator {
}
