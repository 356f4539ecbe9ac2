/*
 * Holds localization preferences behind the LocalizationSettings interface: each getter returns a
 * field that only its matching setter overwrites, so values stay at their defaults until a setter
 * is called.
 */
package com.callazo.green.driversupport.data.impl;

import com.callazo.purple.editor.platform.api.localization.DateDisplayOrder;
import com.callazo.purple.editor.platform.api.localization.LocalizationSettings;
import com.callazo.purple.editor.platform.api.localization.TimeDisplayType;

public class StandardLocalizationSettings implements LocalizationSettings
{
    /**
     * Until a setter runs, readers see '.' as the decimal mark, ',' as the thousands mark,
     * full-day time and year-month-day date order.
     */
    private char decimalSeparator = '.';
    private char thousandsSeparator = ',';
    private TimeDisplayType timeDisplayType = TimeDisplayType.fullday;
    private DateDisplayOrder dateDisplayOrder = DateDisplayOrder.YMD;


    @Override
    public char getDecimalSeparator()
    {
        return decimalSeparator;
    }

    public void setDecimalSeparator(char decimalSeparator)
    {
        this.decimalSeparator = decimalSeparator;
    }

    @Override
    public char getThousandsSeparator()
    {
        return thousandsSeparator;
    }

    public void setThousandsSeparator(char thousandsSeparator)
    {
        this.thousandsSeparator = thousandsSeparator;
    }

    @Override
    public TimeDisplayType getTimeDisplayType()
    {
        return timeDisplayType;
    }

    /**
     * The setters store what they are given without checks, so passing null makes the matching
     * getter return null.
     */
    public void setTimeDisplayType(TimeDisplayType type)
    {
        timeDisplayType = type;
    }

    @Override
    public DateDisplayOrder getDateDisplayOrder()
    {
        return dateDisplayOrder;
    }

    public void setDateDisplayOrder(DateDisplayOrder order)
    {
        dateDisplayOrder = order;
    }
}
