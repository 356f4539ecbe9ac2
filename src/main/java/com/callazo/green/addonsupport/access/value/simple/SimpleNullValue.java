/*
 * Read-only Value with no content. Its string form and its validator are both null, and it keeps
 * no state.
 */
package com.callazo.green.addonsupport.access.value.simple;

import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.Validator;
import com.callazo.green.addonsupport.access.value.Value;

public class SimpleNullValue implements Value {

    public String getValueAsString() throws InvalidValueException {
        return null;
    }

    public Validator getValidator() {
        return null;
    }

    public boolean isWritable() {
        return false;
    }
}
