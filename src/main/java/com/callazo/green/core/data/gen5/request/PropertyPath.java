/*
 * Holds one property's location as a string path and a numeric path, together with its
 * PropertyIds; construction fails when either path is empty.
 */
package com.callazo.green.core.data.gen5.request;

import java.util.List;

public class PropertyPath {
    private final String stringPath;
    private final List<Integer> numericPath;
    private final PropertyIds propertyIds;

    public PropertyPath(String stringPath, List<Integer> numericPath, PropertyIds propertyIds) {
        this.stringPath = stringPath;
        // The list is stored as passed, so later changes by the caller show through here.
        this.numericPath = numericPath;
        this.propertyIds = propertyIds;
        // A null path throws NullPointerException at these checks rather than the
        // RuntimeException.
        if(stringPath.isEmpty())
            throw new RuntimeException("Invalid string path. Cannot be blank!");
        if(numericPath.isEmpty())
            throw new RuntimeException("Invalid numeric path. Cannot be blank!");
    }

    public String getStringPath() {
        return stringPath;
    }

    public List<Integer> getNumericPath() {
        return numericPath;
    }

    public PropertyIds getPropertyIds() {
        return propertyIds;
    }

    @Override
    public String toString() {
        // Example: path a/b with IDs 'x' and 5 gives a/b.x (5).
        return this.stringPath + "." + this.propertyIds.getString() + " (" + this.propertyIds.getNumeric() + ")";
    }
}
