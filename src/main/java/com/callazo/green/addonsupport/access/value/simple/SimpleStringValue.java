/*
 * Read-only StringValue wrapping a fixed string, which may be null. getValue, getValueAsString and
 * toString all return the same stored reference, and set always throws.
 */
package com.callazo.green.addonsupport.access.value.simple;

import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.StringValue;
import com.callazo.green.addonsupport.access.value.Validator;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class SimpleStringValue implements StringValue {
    private String value;

    public SimpleStringValue(String value) {
        this.value = value;
    }
    
    public String getValueAsString() throws InvalidValueException {
        return value;
    }

    /**
     * No validator is kept, so callers always get null.
     */
    public Validator getValidator() {
        return null;
    }

    public boolean isWritable() {
        return false;
    }

    public String toString() {
        return value;
    } 
    
    /**
     * Reflection equality compares only the value field, so two instances holding equal strings,
     * or both holding null, are equal and hash alike.
     */
    @Override
    public boolean equals(final Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
    
    public String getValue() throws InvalidValueException {
        return value;
    }

    public void set(String newValue) throws InvalidValueException {
        throw new InvalidValueException("Value is not writable", null);
    }
}
