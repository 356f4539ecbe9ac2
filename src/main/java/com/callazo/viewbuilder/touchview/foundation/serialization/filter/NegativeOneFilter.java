package com.callazo.viewbuilder.touchview.foundation.serialization.filter;

/**
 * Omits information that is equal to -1 from the serialized JSON.
 */
public class NegativeOneFilter {
    /**
     * Jackson omits a property when this returns true for its value. Only a boxed Integer -1
     * matches; a Long -1 or null does not.
     */
    @Override
    public boolean equals(Object obj) {
        return ((Integer) (-1)).equals(obj);
    }
}
