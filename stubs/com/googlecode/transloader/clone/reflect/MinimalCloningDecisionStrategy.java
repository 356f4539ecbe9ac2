package com.googlecode.transloader.clone.reflect;

/**
 * Stand-in for the Transloader library's minimal decision: an object is cloned only when the
 * target class loader sees a different class of the same name; otherwise it is shared as is.
 */
public final class MinimalCloningDecisionStrategy implements CloningDecisionStrategy {
    public boolean shouldCloneObjectItself(Object original, ClassLoader targetClassLoader) throws ClassNotFoundException {
        if (MaximalCloningDecisionStrategy.isImmutableJdkValue(original)) {
            return false;
        }
        Class<?> type = original.getClass();
        while (type.isArray()) {
            type = type.getComponentType();
        }
        if (type.isPrimitive()) {
            return false;
        }
        return Class.forName(type.getName(), false, targetClassLoader) != type;
    }
}
