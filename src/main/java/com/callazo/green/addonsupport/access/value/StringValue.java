/*
 * Value whose content is read and replaced as a String; either call may raise
 * InvalidValueException.
 */
package com.callazo.green.addonsupport.access.value;

public interface StringValue extends Value {
    
    String getValue() throws InvalidValueException;
    
    void set(String newValue) throws InvalidValueException;
}
