/*
 * Checks header widths and the horizontal shortage of XHTML columns for a page width given as a
 * string.
 */
package com.callazo.green.web.reports.enhancedreporting.xhtml;

import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The widths of a report's columns on an XHTML page. */
class XhtmlColumnCalculatorTest
{
    @Test
    void columnOfUnknownUnitGetsNoWidthAndTheOthersShareThePage()
    {
        XhtmlColumnCalculator calculator = XhtmlColumnCalculator.getColumnCalculator("7.5",
                new ColumnWidthMetric[]{new ColumnWidthMetric("2", "IN"), new ColumnWidthMetric("1", "*")});
        // The "IN" column gets 0, and the single "*" column takes the whole 7.5.
        assertArrayEquals(new float[]{0f, 7.5f}, calculator.getHeaderWidths());
    }

    @Test
    void singleColumnWiderThanThePageIsGivenItsWidthAndTheShortageTold()
    {
        XhtmlColumnCalculator calculator = XhtmlColumnCalculator.getColumnCalculator("2",
                new ColumnWidthMetric[]{new ColumnWidthMetric("1", "*", 3f)});
        // The column asks for 3 on a page of 2, so the shortage is 3 - 2 = 1.
        assertEquals(1f, calculator.getHorizontalShortage(), 0.001f);
    }
}
