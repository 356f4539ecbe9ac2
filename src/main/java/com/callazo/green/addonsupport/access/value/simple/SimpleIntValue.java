/*
 * Read-only IntValue holding a fixed int with a minimum, a maximum and an optional validator. The
 * getters return what the constructor stored, and set always throws.
 */
package com.callazo.green.addonsupport.access.value.simple;

import com.callazo.green.addonsupport.access.value.IntValidator;
import com.callazo.green.addonsupport.access.value.IntValue;
import com.callazo.green.addonsupport.access.value.InvalidValueException;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class SimpleIntValue implements IntValue {
    protected int min;
    protected int max;
    protected IntValidator validator;
    protected int value;

    public SimpleIntValue(int value) {
        this.value = value;
        // Integer.MIN_VALUE to Integer.MAX_VALUE is the whole int range, so the one-argument form
        // imposes no bound.
        this.min = Integer.MIN_VALUE;
        this.max = Integer.MAX_VALUE;
    }

    /**
     * The bounds are stored as given and nothing checks that value lies between them; the
     * validator stays null in this form.
     */
    public SimpleIntValue(int value, int min, int max) {
        this.value = value;
        this.min = min;
        this.max = max;
    }

    public SimpleIntValue(int value, int min, int max, IntValidator validator) {
        this.value = value;
        this.min = min;
        this.max = max;
        this.validator = validator;
    }

    public int getValue() throws InvalidValueException {
        return value;
    }

    public int getMaximum() {
        return max;
    }

    public int getMinimum() {
        return min;
    }

    public IntValidator getValidator() {
        return validator;
    }

    public void set(int newValue) throws InvalidValueException {
        throw new InvalidValueException("Value is not writable", null);
    }

    public String getValueAsString() throws InvalidValueException {
        return String.valueOf(value);
    }

    public boolean isWritable() {
        return false;
    }

    /**
     * Reflection equality covers value, min, max and validator, so 5 with range 0 to 10 differs
     * from 5 with the full default range.
     */
    public boolean equals(final Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    public String toString() {
        return Integer.toString(value);
    }
}
