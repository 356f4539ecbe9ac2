/*
 * Read-only BoolValue holding a fixed flag and an optional validator. Reads return the stored flag
 * and every write is rejected.
 */
package com.callazo.green.addonsupport.access.value.simple;

import com.callazo.green.addonsupport.access.value.BoolValue;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.Validator;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class SimpleBoolValue implements BoolValue {

    protected Validator validator;
    protected boolean value;

    public SimpleBoolValue(boolean value) {
        this.value = value;
    }

    /**
     * The one-argument constructor leaves the validator null, and this one keeps whatever
     * validator is passed.
     */
    public SimpleBoolValue(boolean value, Validator validator) {
        this.value = value;
        this.validator = validator;
    }

    public boolean getValue() throws InvalidValueException {
        return value;
    }

    /**
     * Always throws, in line with isWritable returning false, so the flag never changes after
     * construction.
     */
    public void set(boolean newValue) throws InvalidValueException {
        throw new InvalidValueException("Value is not writable", null);
    }

    public String getValueAsString() throws InvalidValueException {
        return String.valueOf(value);
    }

    public Validator getValidator() {
        return validator;
    }

    public boolean isWritable() {
        return false;
    }

    /**
     * Compares every instance field by reflection, so two values with the same flag but unequal
     * validators are not equal. hashCode reflects over the same fields so equal values hash alike.
     */
    public boolean equals(final Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    public String toString() {
        return Boolean.toString(value);
    }

}
