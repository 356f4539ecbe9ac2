/*
 * Common shape for point, schedule and alarm formats. Subclasses supply the data type, sizes and
 * discrete code, and getSetDefPath turns that discrete code into a definition path through
 * CcnDiscreteText.
 */
package com.callazo.green.ccn.tables.formats;

import com.callazo.green.common.CJDataValueException;

import java.util.Map;

/**
 * The CcnFormat class is used to retrieve information on CcnPoint, CcnSchedule, and CcnAlarm enumerations.
 */
public abstract class CcnFormat {
    public abstract short getDataType();

    public abstract int getMagnitude();

    public abstract int getPrecision();

    public abstract boolean isDiscrete();

    public abstract int getLength();

    public abstract Map getDefMap();

    public abstract int getDependency();

    protected abstract int getDiscrete();

    /**
     * Gives null for non-discrete formats, so getDiscrete is only consulted when isDiscrete is
     * true.
     */
    public final String getSetDefPath() throws CJDataValueException {
        if (!isDiscrete())
            return null;

        int discreteCode = getDiscrete();
        try {
            CcnDiscreteText text = CcnDiscreteText.findDiscreteText(discreteCode);
            return text.getGqlExpression();
        } catch (CJDataValueException e) {
            // The code is put into the message, and the original exception is kept as the cause.
            throw new CJDataValueException("Unknown discrete value code (" + discreteCode + ") read from field. ", e);
        }
    }
}
