/*
 * Renders one report column's header as a nested four-column table inside the header cell. The
 * table has a title row with the column's header text, then a row of four time labels: 12am, 6am,
 * 12pm and 6pm. Cell attributes and the header font come from the column definition, and the
 * passed headerAttributes, columnIndex and columnWidths are not read. Renderer calls nest
 * strictly, in the order header cell, table, row and cell, and each is closed in reverse order
 * before the next sibling opens.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.header;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.DefaultCellAttributes;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

public class EffectiveScheduleHeaderFormatter extends HeaderFormatter
{
    public EffectiveScheduleHeaderFormatter(Renderer renderer, DatasourceLayout layout)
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
    public void formatHeader(ReportColumn columnDef, int columnIndex, ReportAttributes headerAttributes,
                             ColumnWidthMetric[] columnWidths) throws CJException
    {
        // Need to get column header's formatting attributes
        ReportAttributes headerCellAttributes       =  columnDef.getColumnHeaderCellAttributes();
        ReportAttributes headerFont                 =  columnDef.getHeaderFontAttributes();
        String headerText                           = columnDef.getHeader();      // Header Text

        renderer.openHeaderCell(headerCellAttributes);

        // Four equal width entries, one for each time label in the lower row.
        ColumnWidthMetric[] colWidths = new ColumnWidthMetric[4];
        colWidths[0]=new ColumnWidthMetric("1", "*");
        colWidths[1]=new ColumnWidthMetric("1", "*");
        colWidths[2]=new ColumnWidthMetric("1", "*");
        colWidths[3]=new ColumnWidthMetric("1", "*");
        renderer.openTable(new ReportAttributes(),colWidths);

        // One attributes object is reused for every cell, so each setter affects only the cells
        // opened after it runs.
        ReportAttributes cellAttributes = new DefaultCellAttributes();
        cellAttributes.setHorizontalAlignment("center");
        // The title cell spans all four columns of the nested table.
        cellAttributes.setColspan(4);
        cellAttributes.setBorder(2, 2, "#000000");

        renderer.openRow().openCell(cellAttributes);

        renderer.addParagraph(headerFont, headerText);

        renderer.closeCell().closeRow();

        renderer.openRow();
        // Switches the shared object to single-column cells with the label-row border settings
        // before the first label opens.
        cellAttributes.setColspan(1);
        cellAttributes.setBorder(4, 1, "#000000");
        cellAttributes.setBorder(2, 0, "#000000");
        renderer.openCell(cellAttributes).addParagraph(headerFont, "12am").closeCell();
        renderer.openCell(cellAttributes).addParagraph(headerFont, "6am").closeCell();
        renderer.openCell(cellAttributes).addParagraph(headerFont, "12pm").closeCell();
        // The border is set again between the 12pm and 6pm cells, so only the last label gets
        // these settings, and moving this line would change which cells are affected.
        cellAttributes.setBorder(4, 0, "#000000");
        renderer.openCell(cellAttributes).addParagraph(headerFont, "6pm").closeCell();
        renderer.closeRow();

        // Closing the table and then the header cell mirrors the opening order.
        renderer.closeTable();

        renderer.closeHeaderCell();
    }
}
