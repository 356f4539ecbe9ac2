/*
 * An abstract base for decimal operations. It registers each subclass under its getID() at
 * construction, forbids a null process result, and uses the ID as the display text. Its static
 * round helpers scale by a power of ten and round half up.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import java.util.Map;

public abstract class DecimalOperation implements CompilerOperation {

    /**
     * getID() runs here before subclass fields are set, so a subclass ID must not depend on
     * instance fields.
     */
    protected DecimalOperation(Map<String, CompilerOperation> compilerOperations) {
        compilerOperations.put(getID(), this);
    }

    @Override
    public boolean nullIsLegalProcessReturnValue() {
        // null is NOT ok here
        return false;
    }

    /**
     * For example, round(3.14159, 2) scales to 314.159, rounds to 314, and divides back to give
     * 3.14.
     */
    public static double round(double value, int places) {
        long factor = (long) Math.pow(10, places);
        value = (value * factor);
        long tempValue = Math.round(value);
        return (double) tempValue / factor;
    }

    public static float round(float val, int places) {
        return (float) round((double) val, places);
    }

    @Override
    public String toString() {
        return getID();
    }
}
