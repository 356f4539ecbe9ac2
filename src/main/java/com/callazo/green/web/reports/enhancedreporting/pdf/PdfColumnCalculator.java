/*
 * Turns column width specs into point widths for a PDF table, letting proportional columns share
 * whatever page width the other columns leave. parseColumnWidths splits each spec into a value
 * list and a type-code list in column order. The per-type sums fix the leftover space, which
 * proportional columns then divide by weight.
 */
package com.callazo.green.web.reports.enhancedreporting.pdf;

import com.callazo.green.web.reports.enhancedreporting.util.AbstractColumnCalculator;

import java.util.ArrayList;

public class PdfColumnCalculator extends AbstractColumnCalculator
{
    private int pageWidth=0;

    public PdfColumnCalculator(int pageWidth)
    {
        this.columnWidths = new ArrayList();
        this.pageWidth = pageWidth;
    }

    public PdfColumnCalculator(ArrayList columnWidths, int pageWidth)
    {
        this.columnWidths = columnWidths;
        this.pageWidth = pageWidth;
    }

    public float[] getHeaderWidths()
    {
        ArrayList columnWidthValues = new ArrayList();
        ArrayList columnWidthTypes = new ArrayList();
        parseColumnWidths(columnWidths, columnWidthValues, columnWidthTypes);

        int proportionSum = getProportionSum(columnWidthValues, columnWidthTypes);
        int absoluteSum = getAbsoulteSum(columnWidthValues, columnWidthTypes);
        int percentSum = getPercentSum(columnWidthValues, columnWidthTypes);
        float fixedSum = getFixedSum(columnWidthValues, columnWidthTypes);

        // Example with pageWidth 600 and columns A 100, FI 1.5, C 20, P 1, P 2: absolute 100,
        // fixed 1.5*72 = 108, percent 0.2*600 = 120. That leaves 600 - round(328) = 272 points for
        // 3 proportion units. The result goes negative when the other columns exceed the page.
        int proportionalSpace = pageWidth - Math.round( (absoluteSum + fixedSum * 72 + ((percentSum/100.0F) * pageWidth)));

        // This is float division, so the multiplier keeps its fraction: 206 space across 3 proportion
        // units gives about 68.67. With no proportional columns it is 0, which avoids dividing
        // by zero.
        float proportionalMultipler = (proportionSum == 0) ? 0 : ((float) proportionalSpace / proportionSum);
        float[] headerwidths = new float[columnWidths.size()];

        for (int i = 0; i < headerwidths.length; i++)
        {
            float headerValue = 0;
            
            // Continuing the example, a multiplier of 90.67 gives P 1 = 90 and P 2 = 181 after
            // truncation, so the proportional columns can fall a point or two short of the space
            // left.
            if ("P".equalsIgnoreCase((String) columnWidthTypes.get(i)))
                headerValue = (int) (((Integer) columnWidthValues.get(i)).floatValue() * proportionalMultipler); //truncates to whole points
            else if ("A".equalsIgnoreCase((String) columnWidthTypes.get(i)))
                headerValue = ((Integer) columnWidthValues.get(i)).intValue();
            else if ("C".equalsIgnoreCase((String) columnWidthTypes.get(i)))
            {
                double percentage = ((Integer) columnWidthValues.get(i)).floatValue() / 100.0;
                headerValue = (int) (percentage * pageWidth);
            } else if ("FI".equalsIgnoreCase((String) columnWidthTypes.get(i)))
            {
                float fixedWidthInVal = ((Float) columnWidthValues.get(i)).floatValue();
                headerValue = fixedWidthInVal * 72;
            }
           
            // A type code matching none of the four branches leaves the column at width 0.
            headerwidths[i] = headerValue;
        }
        return headerwidths;
    }
}
