package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;

/**
 * A schedule that applies between a start date and an end date (date range, continuous, dated
 * weekly).
 */
public interface DatedSchedule
{
    /**
     * The getters throw when the stored date cannot be parsed; the setters declare no such
     * exception.
     */
    CJDateContent getStartDate() throws CJDataValueException;
    CJDateContent getEndDate() throws CJDataValueException;
    void setStartDate(CJDateContent date);
    void setEndDate(CJDateContent date);
}
