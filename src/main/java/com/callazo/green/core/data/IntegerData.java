/*
 * Declares integer value access: normal and transient setters, a throwing or defaulting getter,
 * and optional bounds and resolution.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;

public interface IntegerData
{
    void setValue(int value);
    void setTransientValue(int value);
    int getValue() throws CJDataValueException;
    int getValue(int defValue);

    boolean hasMaximum();
    int getMaximum();
    boolean hasMinimum();
    int getMinimum();
    boolean hasResolution();
    int getResolution();
}
