package com.googlecode.transloader.clone;

import com.googlecode.transloader.clone.reflect.MaximalCloningDecisionStrategy;
import com.googlecode.transloader.clone.reflect.MinimalCloningDecisionStrategy;
import com.googlecode.transloader.clone.reflect.ObjenesisInstantiationStrategy;
import com.googlecode.transloader.clone.reflect.ReflectionCloningStrategy;

/**
 * Stand-in for the Transloader library's cloning strategy: copies an object graph so that its
 * classes come from another class loader.
 */
public interface CloningStrategy {
    /**
     * Clones every object of the graph except immutable JDK values.
     */
    CloningStrategy MAXIMAL = new ReflectionCloningStrategy(new MaximalCloningDecisionStrategy(),
            new ObjenesisInstantiationStrategy(), new SerializationCloningStrategy());

    /**
     * Clones only the objects whose classes the target class loader sees differently.
     */
    CloningStrategy MINIMAL = new ReflectionCloningStrategy(new MinimalCloningDecisionStrategy(),
            new ObjenesisInstantiationStrategy(), new SerializationCloningStrategy());

    /**
     * @param original          the object to copy, or null
     * @param targetClassLoader the class loader the copy's classes are to come from
     * @return the copy (or the original where it can be shared)
     * @throws Exception if the object cannot be copied
     */
    Object cloneObjectUsingClassLoader(Object original, ClassLoader targetClassLoader) throws Exception;
}
