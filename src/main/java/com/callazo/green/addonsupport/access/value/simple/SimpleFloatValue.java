/*
 * Read-only FloatValue holding a fixed float with a minimum, a maximum and an optional validator.
 * The getters return what the constructor stored, and set always throws.
 */
package com.callazo.green.addonsupport.access.value.simple;

import com.callazo.green.addonsupport.access.value.FloatValidator;
import com.callazo.green.addonsupport.access.value.FloatValue;
import com.callazo.green.addonsupport.access.value.InvalidValueException;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class SimpleFloatValue implements FloatValue {

    protected float min;
    protected float max;
    protected FloatValidator validator;
    protected float value;

    public SimpleFloatValue(float value) {
        this.value = value;
        // -Float.MAX_VALUE is the lowest finite float, while Float.MIN_VALUE is the smallest
        // positive one, so this range covers every finite float.
        this.min = -Float.MAX_VALUE;
        this.max = Float.MAX_VALUE;
    }

    /**
     * The bounds are stored as given and nothing checks that value lies between them; the
     * validator stays null in this form.
     */
    public SimpleFloatValue(float value, float min, float max) {
        this.value = value;
        this.min = min;
        this.max = max;
    }

    public SimpleFloatValue(float value, float min, float max, FloatValidator validator) {
        this.value = value;
        this.min = min;
        this.max = max;
        this.validator = validator;
    }

    public float getValue() throws InvalidValueException {
        return value;
    }

    public float getMinimum() {
        return min;
    }

    public float getMaximum() {
        return max;
    }

    public FloatValidator getValidator() {
        return validator;
    }

    public void set(float newValue) throws InvalidValueException {
        throw new InvalidValueException("Value is not writable", null);
    }

    public String getValueAsString() throws InvalidValueException {
        return String.valueOf(value);
    }

    public boolean isWritable() {
        return false;
    }

    /**
     * Reflection equality covers value, min, max and validator, so 1.0 with range 0 to 10 differs
     * from 1.0 with the default range.
     */
    public boolean equals(final Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    public String toString() {
        return Float.toString(value);
    }
}
