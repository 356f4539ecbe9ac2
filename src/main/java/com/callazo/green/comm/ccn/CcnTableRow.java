package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

/**
 * A row of a CCN table as read from a device: a point or a schedule entry, with its name, data
 * type code and value as text. Setting the value writes it to the device.
 */
public interface CcnTableRow
{
    /**
     * Returns the name of the row.
     * @throws CcnException if the row has not been loaded yet
     */
    String getName() throws CcnException;

    /**
     * Returns the CCN data type code of the row.
     */
    int getType();

    /**
     * Returns the current value as text.
     */
    String getValue() throws CJException;

    /**
     * Writes a new value, given as text.
     */
    void setValue(String value) throws CJException;
}
