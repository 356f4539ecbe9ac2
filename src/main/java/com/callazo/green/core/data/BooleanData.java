package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;

/**
 * A node holding a boolean value. Reads: the version without an argument throws when there is no
 * value, the other returns defaultVal.
 */
public interface BooleanData
{
    void setValue(boolean value);
    void setTransientValue(boolean value);
    /**
     * Throws when there is no value.
     */
    boolean getValue() throws CJDataValueException;
    /**
     * Never throws; the default covers a missing value.
     */
    boolean getValue(boolean defaultVal);
}
