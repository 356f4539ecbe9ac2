package com.callazo.viewbuilder.touchview.foundation.serialization.filter;

/**
 * Omits information that is equal to 1.0f from the serialized JSON.
 */
public class PositiveOneFloatFilter {
    /**
     * Float.equals compares exact float bits, so only a boxed Float 1.0f is omitted. A Double 1.0
     * or null is written.
     */
    @Override
    public boolean equals(Object obj) {
        return ((Float) 1.0f).equals(obj);
    }
}
