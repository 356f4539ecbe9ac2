/*
 * Renders one report column's header as a nested table inside the header cell. The table has a
 * title row with the column's header text, then a row of three cells labelled Alarm, RTN and
 * Fault, all in the column's header font. The header cell attributes come from the column
 * definition, and the passed headerAttributes, columnIndex and columnWidths are not read. Renderer
 * calls nest strictly, in the order header cell, table, row and cell, and each is closed in
 * reverse order.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.header;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.DefaultCellAttributes;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

public class AlarmEnabledHeaderFormatter extends HeaderFormatter
{
    protected AlarmEnabledHeaderFormatter(Renderer renderer, DatasourceLayout layout)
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
        // Need to get column header's formatting attributes
        ReportAttributes headerCellAttributes       =  columnDef.getColumnHeaderCellAttributes();
        ReportAttributes headerFont                 =  columnDef.getHeaderFontAttributes(); 
        String headerText                           = columnDef.getHeader();      // Header Text

        renderer.openHeaderCell(headerCellAttributes);
        
        // Three equal width entries, one for each label cell in the lower row.
        ColumnWidthMetric[] colWidths = new ColumnWidthMetric[3];
        colWidths[0]=new ColumnWidthMetric("1", "*");
        colWidths[1]=new ColumnWidthMetric("1", "*");
        colWidths[2]=new ColumnWidthMetric("1", "*");
        renderer.openTable(new ReportAttributes(),colWidths);
                   
        // One attributes object is created and then changed between rows, so each setter has to
        // run before the openCell call that should use it.
        ReportAttributes cellAttributes = new DefaultCellAttributes();
        cellAttributes.setHorizontalAlignment("center");
        cellAttributes.setColspan(4);
        cellAttributes.setBorder(2, 2, "#000000");
        
        renderer.openRow().openCell(cellAttributes);
        
            renderer.addParagraph(headerFont, headerText);
            
        renderer.closeCell().closeRow();
        
        renderer.openRow();    
        // The same object is switched to single-column cells with new border settings, and both
        // setBorder calls apply before any label cell opens.
        cellAttributes.setColspan(1);
            cellAttributes.setBorder(4, 1, "#000000");
            cellAttributes.setBorder(2, 0, "#000000");
            // All three label cells share identical attributes, so they look the same.
            renderer.openCell(cellAttributes).addParagraph(headerFont, "Alarm").closeCell();
            renderer.openCell(cellAttributes).addParagraph(headerFont, "RTN").closeCell();
            renderer.openCell(cellAttributes).addParagraph(headerFont, "Fault").closeCell();
        renderer.closeRow();
           
        // The table closes before the header cell, the reverse of the order in which they were
        // opened.
        renderer.closeTable();
        
        renderer.closeHeaderCell();
    }
}
