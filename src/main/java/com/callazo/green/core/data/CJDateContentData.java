package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;

/**
 * A node holding a date (CJDateContent, which may be a date mask). getValue() gives null when
 * there is no value; getValue(defaultVal) gives defaultVal then.
 */
public interface CJDateContentData
{
    void setValue(CJDateContent value);
    void setTransientValue(CJDateContent value);
    /**
     * Unlike BooleanData.getValue(), a missing date gives null rather than an exception, so check
     * the result.
     */
    CJDateContent getValue() throws CJDataValueException;
    CJDateContent getValue(CJDateContent defaultVal);
}
