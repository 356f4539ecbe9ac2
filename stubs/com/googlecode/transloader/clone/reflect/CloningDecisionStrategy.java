package com.googlecode.transloader.clone.reflect;

/**
 * Stand-in for the Transloader library's decision whether an object of a graph is cloned or
 * shared as is.
 */
public interface CloningDecisionStrategy {
    /**
     * @param original          an object of the graph (not null)
     * @param targetClassLoader the class loader the clone is for
     * @return true to clone the object, false to share it as is
     */
    boolean shouldCloneObjectItself(Object original, ClassLoader targetClassLoader) throws ClassNotFoundException;
}
