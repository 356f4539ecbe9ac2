/*
 * Checks trend query arguments before a database call. Each date that is not null must fall in a
 * year from 1900 to 2100. A record limit must be non-negative, and 0 is accepted only when both
 * dates are given. Date failures raise CJDataValueException with a Start or End prefix, and limit
 * failures raise IllegalArgumentException.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJDataValueException;

import java.util.Date;

/**
 * This class ensures that the trend criteria passed to an underlying DB call is valid.
 */
public class TrendCriteriaValidator
{
    public void assertValidStartDate(Date startDate) throws CJDataValueException
    {
        try
        {
            assertValidDate(startDate);
        }
        catch (CJDataValueException e)
        {
            // Rewraps with a prefix, so a start date in 1850 reports "Start date is invalid! Year
            // 1850 is not in range [1900, 2100]".
            throw new CJDataValueException("Start " + e.getMessage());
        }
    }

    public void assertValidEndDate(Date startDate) throws CJDataValueException
    {
        try
        {
            assertValidDate(startDate);
        }
        catch (CJDataValueException e)
        {
            throw new CJDataValueException("End " + e.getMessage());
        }
    }

    public void assertValidDates(Date startDate, Date endDate) throws CJDataValueException
    {
        assertValidStartDate(startDate);
        assertValidEndDate(endDate);
    }

    @SuppressWarnings({"deprecation"})
    private void assertValidDate(Date anyDate) throws CJDataValueException
    {
        if (anyDate != null)
        {
            // Date.getYear counts years from 1900, so a raw value of 124 becomes year 2024 before
            // the range check.
            int year = anyDate.getYear() + 1900;
            if (!isYearInRange(year))
            {
                throw new CJDataValueException("date is invalid! Year " + year + " is not in range [1900, 2100]");
            }
        }
    }

    public void assertValidRecordLimits(int limitNumOfRecords, Date startDate, Date endDate) throws IllegalArgumentException
    {
    	if( limitNumOfRecords < 0 )
        {
            throw new IllegalArgumentException("Record limit must be greater than or equal to 0.");
        }
    	else if(limitNumOfRecords == 0)
    	{
	    	// For example, (0, someDate, null) throws here, while (0, someDate, otherDate) and (5,
	    	// null, null) both pass.
	    	if( startDate == null || endDate == null )
	        {
	            throw new IllegalArgumentException("Start time and end time should be specified when number of records is 0.");
	        }	    	
	    }
    }

    /**
     * Both bounds are inclusive: 1900 and 2100 pass, while 1899 and 2101 fail.
     */
    private boolean isYearInRange(int year)
    {
        return (year >= 1900 && year <= 2100);
    }
}
