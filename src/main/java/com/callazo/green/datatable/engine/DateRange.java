package com.callazo.green.datatable.engine;

import java.util.Date;

/**
 * A range of dates that selected data should fall on or between.
 *
 */
public interface DateRange
{
    /**
     * @return the starting date
     */
    Date getStartDate();

    /**
     * @return the ending date
     */
    Date getEndDate();
}
