package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;

import static org.junit.jupiter.api.Assertions.*;

/** A number column of a report shows the value's digits as stored. */
class CustomNumberFormatterTest
{
    @Test
    void largeMeterTotalKeepsItsDigits() throws Exception
    {
        // a context without a tree location: the date settings keep their defaults
        ReportContext context = new ReportContext(new ByteArrayInputStream(new byte[0]), new Operator())
        {
            @Override
            public CoreNode getTreeLocationNode() throws InvalidLocationException
            {
                throw new InvalidLocationException("no tree location");
            }
        };
        CustomNumberFormatter formatter = new CustomNumberFormatter(context);
        // Non-digits are removed, so the locale's grouping marks do not matter. All nine digits
        // must stay in order.
        assertEquals("123456789", formatter.formatString("123456789", 0).replaceAll("\\D", ""));
    }
}
