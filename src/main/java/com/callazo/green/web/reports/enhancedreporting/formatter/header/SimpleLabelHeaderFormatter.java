/*
 * Renders a column header in one of two forms. A plain column gets a single header cell holding
 * the column's header text. A column with an alternate header gets a grouped header: the first
 * column of a run sharing the same header text opens one header cell spanning the whole run. That
 * cell holds a nested table with the shared text on top and each column's alternate header below
 * it. Later columns in the run return without output, so the caller still has to call formatHeader
 * for every column in layout order.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.header;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthContainer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

import java.util.ArrayList;
import java.util.List;

/**
 Formats a plain label header. Consecutive columns sharing a header that have alternate headers
 get one spanning title band with the alternate headers in a band below it.
 **/

public class SimpleLabelHeaderFormatter extends HeaderFormatter
{
    ColumnWidthContainer simpleLabelColumnWidths;

    public SimpleLabelHeaderFormatter(Renderer renderer, DatasourceLayout layout)
    {
        super(renderer, layout);
        simpleLabelColumnWidths = new ColumnWidthContainer(layout);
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
        ReportAttributes headerFont =  columnDef.getHeaderFontAttributes();
        String headerText = columnDef.getHeader();
        
        // Spanning title band with alternate headers below
        if (columnDef.hasAlternateHeader())
        {
            // columnIndex must be this column's position in the layout's column list, because
            // neighbouring columns are looked up by it.
            List columnList = layout.getColumnList();
            // the previous column has the same header, so this group was already rendered
            if ((columnIndex > 0) && (((ReportColumn)columnList.get(columnIndex - 1)).getHeader().equals(headerText)))
                return;

            ArrayList<ColumnWidthMetric> colWidths = new ArrayList<ColumnWidthMetric>();

            ReportColumn nextColumn;
            int span=columnIndex;
            
            // The scan starts at this column, so span ends up at least 1, and it compares only
            // header text, not whether later columns have alternate headers. For example, with
            // headers A, B, B, C and index 1, the scan takes widths 1 and 2, stops at C with span
            // 3, and the subtraction below gives 2.
            while (span<  columnList.size())
            {
                nextColumn = (ReportColumn) columnList.get(span);
                if(!nextColumn.getHeader().equals(headerText)) break;
                // columnWidths is indexed by layout position, so it must cover every column in the
                // run.
                colWidths.add(columnWidths[span]);
                span++;
            }
            span = span - columnIndex; //identifying the number of columns to spread the label
            ReportAttributes cellAttributes = new ReportAttributes();
            cellAttributes.setColspan(span);
            cellAttributes.setHeightStyle("100%");

            renderer.openHeaderCell(cellAttributes);

            ReportAttributes tableAttrs = new ReportAttributes();
            tableAttrs.setTableCellSpacing(0);
            tableAttrs.setTableCellPadding(0);
            tableAttrs.setWidthStyle("100%");
            tableAttrs.setHeightStyle("100%");
            tableAttrs.setTableLayout("fixed");
            // The list holds exactly span entries, so the array is filled completely.
            renderer.openTable(tableAttrs, colWidths.toArray(new ColumnWidthMetric[span]));

            // headerAttributes is the caller's object, so it keeps this colspan after the method
            // returns.
            headerAttributes.setColspan(span);
            renderer.openRow();
                renderer.openCell(headerAttributes);
                    renderer.addParagraph(headerFont, headerText);
                renderer.closeCell();
            renderer.closeRow();


            renderer.openRow();
            for (int i=0;i<span;i++)  // writes out the individual columns
            {
                // Each lower-band cell takes its text and cell attributes from its own column,
                // starting at this column.
                nextColumn = (ReportColumn) columnList.get(columnIndex+i);
                String altHeaderText = nextColumn.getAlternateHeader();
                ReportAttributes altAttributes = nextColumn.getColumnAltHeaderCellAttributes();
                // Sets the full height on the attributes object returned by the column before the
                // cell opens.
                altAttributes.setHeightStyle("100%");
                renderer.openCell(altAttributes);
                    renderer.addParagraph(headerFont, altHeaderText);
                renderer.closeCell();
            }

            renderer.closeRow();
            renderer.closeTable();

            renderer.closeHeaderCell();
        }

        else // Single Title Band
        {
           // A plain column uses the caller's headerAttributes directly for its header cell.
           renderer.openHeaderCell(headerAttributes);
            
            renderer.addParagraph(headerFont, headerText);

            renderer.closeHeaderCell();
            
        }
    }

}
