package com.googlecode.transloader;

import com.googlecode.transloader.clone.CloningStrategy;

/**
 * Stand-in for the Transloader library's object wrapper: holds an object (possibly null) and
 * the strategy used to clone it into another class loader.
 */
public final class ObjectWrapper {
    private final Object wrappedObject;
    private final CloningStrategy cloningStrategy;

    public ObjectWrapper(Object objectToWrap, CloningStrategy cloningStrategy) {
        this.wrappedObject = objectToWrap;
        this.cloningStrategy = cloningStrategy;
    }

    /**
     * @return the wrapped object itself
     */
    public Object getUnwrappedSelf() {
        return wrappedObject;
    }

    /**
     * @return true if the wrapped object is null
     */
    public boolean isNull() {
        return wrappedObject == null;
    }

    /**
     * @param targetClassLoader the class loader the copy is to belong to
     * @return a copy of the wrapped object whose classes come from the target class loader
     */
    public Object cloneWith(ClassLoader targetClassLoader) {
        try {
            return cloningStrategy.cloneObjectUsingClassLoader(wrappedObject, targetClassLoader);
        } catch (Exception e) {
            throw new TransloaderException("Unable to clone '" + wrappedObject + "'.", e);
        }
    }

    public boolean equals(Object other) {
        return other instanceof ObjectWrapper && (wrappedObject == null ? ((ObjectWrapper) other).wrappedObject == null
                : wrappedObject.equals(((ObjectWrapper) other).wrappedObject));
    }

    public int hashCode() {
        return wrappedObject == null ? 0 : wrappedObject.hashCode();
    }

    public String toString() {
        return "ObjectWrapper[" + wrappedObject + "]";
    }
}
