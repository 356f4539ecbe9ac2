package com.googlecode.transloader.clone.reflect;

/**
 * Stand-in for the Transloader library's maximal decision: clones every object except immutable
 * JDK values (strings, boxed primitives, classes and JDK enums).
 */
public final class MaximalCloningDecisionStrategy implements CloningDecisionStrategy {
    public boolean shouldCloneObjectItself(Object original, ClassLoader targetClassLoader) {
        return !isImmutableJdkValue(original);
    }

    static boolean isImmutableJdkValue(Object original) {
        return original instanceof String || original instanceof Number && original.getClass().getClassLoader() == null
                || original instanceof Boolean || original instanceof Character || original instanceof Class
                || original instanceof Enum && original.getClass().getClassLoader() == null;
    }
}
