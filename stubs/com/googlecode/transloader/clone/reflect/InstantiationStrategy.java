package com.googlecode.transloader.clone.reflect;

/**
 * Stand-in for the Transloader library's way of making an empty instance of a class whose
 * fields are then copied.
 */
public interface InstantiationStrategy {
    Object newInstance(Class type) throws Exception;
}
