package com.callazo.green.addonsupport.access.location.impl.virtual.aspect.transloader;

import org.jetbrains.annotations.NotNull;

/**
 * Tells whether an object can be used as is where a given class is expected, i.e. whether it
 * is an instance of that very class (and so comes from a compatible class loader).
 */
public class ClassLoaderComparator {
    /**
     * @param targetClass the class the caller expects
     * @param instance    an object, possibly from another class loader
     * @return true if the instance can be used as is
     */
    public boolean isUsableAs(@NotNull Class<?> targetClass, @NotNull Object instance) {
        // The same class name loaded by a different loader is a different class, so isInstance
        // fails. It also returns false for null.
        return targetClass.isInstance(instance);
    }
}
