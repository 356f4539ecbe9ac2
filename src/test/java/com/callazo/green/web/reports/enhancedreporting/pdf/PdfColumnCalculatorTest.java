/*
 * Two proportional columns weighted 60 and 40 in a calculator built with 50 get header widths 30
 * and 20.
 */
package com.callazo.green.web.reports.enhancedreporting.pdf;

import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The widths of a report's columns in a PDF table. */
class PdfColumnCalculatorTest
{
    @Test
    void proportionalColumnsShareLessSpaceThanTheirWeights()
    {
        PdfColumnCalculator calculator = new PdfColumnCalculator(50);
        calculator.add(new ColumnWidthMetric("60", "*"));
        calculator.add(new ColumnWidthMetric("40", "*"));
        // Each weight is scaled by 50 over their sum 100: 60 becomes 30 and 40 becomes 20.
        assertArrayEquals(new float[]{30f, 20f}, calculator.getHeaderWidths());
    }
}
