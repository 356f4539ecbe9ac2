/*
 * Renders a column header as a nested two-column table inside the header cell. It uses the header
 * cell attributes and header font from the column definition, and headerAttributes, columnIndex
 * and columnWidths are not read. Renderer calls nest strictly, in the order header cell, table,
 * row and cell, and each is closed in reverse order before the next sibling opens.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.header;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.DefaultCellAttributes;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

/**
 Formats a header cell with a title band and a second band below it holding "Alarm" and "RTN".
 **/

public class RequiresAckHeaderFormatter extends HeaderFormatter
{
    protected RequiresAckHeaderFormatter(Renderer renderer, DatasourceLayout layout)
    {
        super(renderer, layout);
    }

    /**
     * Reports one header row, which the factory compares against other formatters to find the
     * maximum.
     */
    @Override
    public int getRequiredRows()
    {
        return 1;
    }

    @Override
    public void formatHeader(ReportColumn columnDef,  int columnIndex, ReportAttributes headerAttributes, ColumnWidthMetric[] columnWidths)
            throws CJException
    {
        ReportAttributes headerCellAttributes       =  columnDef.getColumnHeaderCellAttributes();
        ReportAttributes headerFont                 =  columnDef.getHeaderFontAttributes(); 
        String headerText                           = columnDef.getHeader();      // Header Text

        renderer.openHeaderCell(headerCellAttributes);
        
        // Two equal width entries, one for each label cell in the lower band.
        ColumnWidthMetric[] colWidths = new ColumnWidthMetric[2];
        colWidths[0]=new ColumnWidthMetric("1", "*");
        colWidths[1]=new ColumnWidthMetric("1", "*");

        renderer.openTable(new ReportAttributes(),colWidths);
                   
        // A single attributes object is reused: title settings are applied first, then it is
        // changed for the label row, so each setter has to run before the openCell it should
        // affect.
        ReportAttributes cellAttributes = new DefaultCellAttributes();
        cellAttributes.setHorizontalAlignment("center");
        cellAttributes.setColspan(4);
        cellAttributes.setBorder(2, 2, "#000000");
        
        renderer.openRow().openCell(cellAttributes);
        
            renderer.addParagraph(headerFont, headerText);
            
        renderer.closeCell().closeRow();
        
        renderer.openRow();    
        // Switches to single-column cells with the label-row border settings, and both labels then
        // share identical attributes.
        cellAttributes.setColspan(1);
            cellAttributes.setBorder(4, 1, "#000000");
            cellAttributes.setBorder(2, 0, "#000000");
            renderer.openCell(cellAttributes).addParagraph(headerFont, "Alarm").closeCell();
            renderer.openCell(cellAttributes).addParagraph(headerFont, "RTN").closeCell();
        renderer.closeRow();
           
        // The table closes before the header cell, the reverse of the opening order.
        renderer.closeTable();
        
        renderer.closeHeaderCell();
    }
}
