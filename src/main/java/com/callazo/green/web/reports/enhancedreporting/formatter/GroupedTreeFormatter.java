/*
 * Renders each XML list item as one or more table rows, and turns group-by columns into header
 * rows that appear only when a group value differs from the previous item's value at the same
 * grouping position. groupedValueList holds the last value seen at each grouping position and
 * persists across calls for one nesting level, so items must be formatted in order. Columns with
 * nested datasources get a borderless wrapper table with one inner table per matching child
 * result-list. Those inner tables are filled by recursing into formatLineItem with a fresh
 * groupedValueList, and the outer list is restored afterward. colspanEmptyCells supplies the blank
 * indent cell that keeps values aligned under their headers.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.DefaultCellAttributes;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.formatter.field.TypeFormatterManager;
import com.callazo.green.web.reports.enhancedreporting.renderer.BorderlessCellAttributes;
import com.callazo.green.web.reports.enhancedreporting.renderer.DefaultTableAttributes;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthContainer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class GroupedTreeFormatter extends Formatter
{
    private static final CJTrace trace = new CJTrace(GroupedTreeFormatter.class);
    /**
     * Last value seen at each grouping position for the current nesting level, where index i
     * belongs to the i-th group-by column met in a row. openNewGroupHeader compares against it and
     * rewrites it, and formatLineItem swaps in a fresh list while rendering nested items.
     */
    private ArrayList groupedValueList = new ArrayList();

    public GroupedTreeFormatter(ReportContext rptContext)
    {
        super(rptContext);
    }//constructor

    @Override
    protected boolean formatLineItem(Element listItemNode, DatasourceLayout datasourceLayout, int level) throws CJException
    {
        renderer.openRow();
        boolean rowOpen = true;
        // Counts the group-by columns met so far in this item. It is both the index into
        // groupedValueList and the width of the indent spacer placed before the first non-group
        // column.
        int groupCount = 0;

        // Position and definition of the last column that has a span list. When several columns
        // have one, only the last is kept, and it drives the extra getValue call after the row is
        // closed.
        int spanListPosition = -1;
        ReportColumn spanListColumnDef = null;

        // The first column's cell attributes style the indent spacers, and the last column's
        // attributes supply one border setting for group header cells, which always reach the end
        // of the row.
        ReportColumn firstColumn = datasourceLayout.getReportColumn(0);
        ReportAttributes firstColumnCellAttributes = firstColumn.getCellLevelAttributes();

        ReportColumn lastColumn = datasourceLayout.getReportColumn(datasourceLayout.getColumnCount() - 1);
        ReportAttributes lastColumnCellAttributes = lastColumn.getCellLevelAttributes();

        for (int colNum = 0; colNum < datasourceLayout.getColumnCount(); ++colNum)
        {
            ReportColumn currColumn = datasourceLayout.getReportColumn(colNum);
            ReportAttributes cellAttributes = currColumn.getCellLevelAttributes();
            RegisterColumnFormatter(currColumn);
            if (datasourceLayout.getReportColumn(colNum).hasFields())
            {
                try
                {
                    // With flatten set, group-by columns fall through to the plain cell branch, so
                    // groupCount stays 0 and no headers or spacers are produced.
                    if (currColumn.isGroupBy() && (!flatten))
                    {
                        String currentValue = getValue(currColumn, listItemNode, datasourceLayout, -1);
                        // When the value matches the previous item's value at this grouping
                        // position, the column adds no cell at all to this row.
                        if (openNewGroupHeader(groupCount, currentValue))
                        {
                            // The spacer spans the group columns to the left so the header lines
                            // up under its own column; column 0 needs none.
                            if (colNum > 0)
                                colspanEmptyCells(colNum, firstColumnCellAttributes, renderer);

                            ReportAttributes leadingCellAttrs = new ReportAttributes(cellAttributes);
                            leadingCellAttrs.copyBorder(4, lastColumnCellAttributes);
                            // Example: a header at column 1 of 5 gets a spacer of colspan 1 and a
                            // header of colspan 4, which completes the row so it can be closed
                            // here.
                            leadingCellAttrs.setColspan(datasourceLayout.getColumnCount() - colNum);
                            renderer.openCell(leadingCellAttrs);

                            renderer.addParagraph(currColumn.getCellFontAttributes(), currentValue);
                            renderer.closeCell();
                            renderer.closeRow();
                            // A header on the last column already closed the row, and opening
                            // another would leave an empty row, so no row is open after the
                            // loop.
                            rowOpen = colNum + 1 < datasourceLayout.getColumnCount();
                            if (rowOpen)   //add this check so do not add extra open rows at the end
                                renderer.openRow();
                        }//new group header

                        groupCount++;
                    }
                    else
                    {
                        // Before the first plain column that follows the group columns, a spacer
                        // of colspan groupCount fills their positions. For example, with two group
                        // columns the spacer appears once, at colNum 2, spanning columns 0 and 1.
                        if ((groupCount > 0) && (colNum == groupCount))
                            colspanEmptyCells(colNum, firstColumnCellAttributes, renderer);

                        // The cell is opened and closed even when it has no content, so column
                        // positions stay aligned. It stays empty when the value equals
                        // TypeFormatterManager.noValue, compared ignoring case.
                        renderer.openCell(cellAttributes);
                        String currentValue = getValue(currColumn, listItemNode, datasourceLayout, -1);
                        if (!currentValue.equalsIgnoreCase(TypeFormatterManager.noValue))
                            renderer.addParagraph(currColumn.getCellFontAttributes(), currentValue);

                        renderer.closeCell();

                        if (currColumn.hasASpanList())
                        {
                            spanListPosition = colNum;
                            spanListColumnDef = currColumn;
                        }
                    }

                }
                catch (JDOMException e)
                {
                    trace.error("formatLineItem(): " + e.getStackTrace());
                    throw new CJException(e.getMessage());
                }
            }     //end if (datasourceLayout.getReportColumn(colNum).hasFields())

            // A column can have both fields and nested datasources, and then it adds two cells:
            // this datasource cell follows the field cell.
            if (currColumn.hasDatasources())
            {
                renderer.openCell(cellAttributes);
                if (currColumn.hasDatasources())
                {
                    // The wrapper is a borderless, full-width, single-column table, and each
                    // matching datasource becomes one row of it holding its own table.
                    ReportAttributes outterTableAttributes = new DefaultTableAttributes(datasourceLayout.getDatasourceSchemaRef());
                    outterTableAttributes.setWidthStyle("100%");
                    outterTableAttributes.setBorderStyle("none");
                    renderer.openTable(outterTableAttributes, new ColumnWidthMetric[]{new ColumnWidthMetric("1", "*")});
                    Iterator dsIter = currColumn.getDatasource().iterator();
                    while (dsIter.hasNext())
                    {
                        DatasourceLayout layoutDef = (DatasourceLayout) dsIter.next();

                        try
                        {
                            // Only "result-list" elements that are immediate children of the current node are matched.
                            XPath resultListXpath = XPath.newInstance("child::result-list[@name='" + layoutDef.getDatasourceValue() + "']");
                            Element resultListNode = (Element) resultListXpath.selectSingleNode(listItemNode);

                            // A datasource with no result-list directly under this item adds
                            // nothing to the wrapper table.
                            if (resultListNode != null)
                            {
                                renderer.openRow();
                                renderer.openCell(new ReportAttributes());

                                ReportAttributes tableAttributes = new DefaultCellAttributes();
                                // The inner table takes its column count and widths from the
                                // nested layout and has no spacing, padding or border, so nested
                                // rows sit flush in the parent cell.
                                tableAttributes.setColumns(layoutDef.getColumnCount());

                                tableAttributes.setTableCellSpacing(0);
                                tableAttributes.setTableCellPadding(0);
                                tableAttributes.setBorderWidth(0);
                                tableAttributes.setWidthStyle("100%");
                                tableAttributes.setId("dsTable");

                                ColumnWidthContainer reportColumnWidths = new ColumnWidthContainer(layoutDef);
                                renderer.openTable(tableAttributes, reportColumnWidths.getColumnWidths());

                                // Saving and restoring the outer list keeps the outer level's
                                // group state intact, so the next outer item still compares
                                // against its own previous values.
                                ArrayList outerGroupedValues = groupedValueList;
                                groupedValueList = new ArrayList();
                                List listItems = resultListNode.getChildren();
                                Iterator iter = listItems.iterator();
                                while (iter.hasNext())
                                {
                                    Element listItemElement = (Element) iter.next();
                                    // Recursion uses a fresh groupedValueList, so group values
                                    // from nested levels do not share index positions with the
                                    // outer level.
                                    formatLineItem(listItemElement, layoutDef, level + 1);
                                }//while
                                groupedValueList = outerGroupedValues;

                                renderer.closeTable();
                                renderer.closeCell();
                                renderer.closeRow();
                            }//if(resultListNode ...)
                        } //try
                        catch (JDOMException e)
                        {
                            trace.error("formatLineItem(): " + e.getStackTrace());
                            throw new CJException(e.getMessage());
                        }

                    }//while
                    renderer.closeTable();
                }
                renderer.closeCell();
            }
        }//for
        if (rowOpen)
            renderer.closeRow();

        // This lookup runs only after the row is closed, uses the column position recorded in the
        // loop, and discards the returned value.
        if (spanListColumnDef != null)
        {
            try
            {
                getValue(spanListColumnDef, "net-address-list", listItemNode, datasourceLayout, spanListPosition);
            }
            catch (JDOMException e)
            {
                trace.error("formatLineItem(): " + e.getStackTrace());
                throw new CJException(e.getMessage());
            }
        }

        return true;
    }

    /**
     * Emits one borderless blank cell spanning colSpan columns, with a single border setting
     * copied from the first column's attributes. Because it is static, the renderer is passed in
     * rather than taken from the instance.
     */
    public static void colspanEmptyCells(int colSpan, ReportAttributes firstColCellAttributes, Renderer renderer) throws CJException
    {
        ReportAttributes leadingCellAttrs = new BorderlessCellAttributes();

        leadingCellAttrs.copyBorder(3, firstColCellAttributes);
        leadingCellAttrs.setColspan(colSpan);
        renderer.openCell(leadingCellAttrs);
        renderer.addText(NBSP);
        renderer.closeCell();
    }

    /**
     * Decides whether the value at grouping position groupCount starts a new group, and updates
     * groupedValueList to match. A first visit stores the value, and an equal value means no
     * header. A different value drops this position and every deeper one, then stores the new
     * value, so deeper groups emit headers again. Example: with [A, X] stored, item A, Y gives no
     * header at 0, then a header at 1, leaving [A, Y]. Item B, Y then clears both, stores [B], and
     * appends Y at position 1, so Y's header repeats under B.
     */
    private boolean openNewGroupHeader(int groupCount, String currentValue)
    {
        boolean addGroupHeaderLine;

        // groupCount rises by one per group column, and each call leaves an entry at its position,
        // so the size is never below groupCount here and add(groupCount, ...) appends at the end.
        if (groupedValueList.size() <= groupCount)   //this is the first time this value has been reached.
        {
            groupedValueList.add(groupCount, currentValue);
            addGroupHeaderLine = true;
        }//if
        else
        {
            // This comparison is exact and case-sensitive, unlike the noValue check in
            // formatLineItem.
            if (((String) groupedValueList.get(groupCount)).equals(currentValue))
                addGroupHeaderLine = false;
            else //the nested tree has changed
            {
                for (int i = (groupedValueList.size() - 1); i >= groupCount; --i)
                {
                    groupedValueList.remove(i);
                }

                addGroupHeaderLine = true;
                groupedValueList.add(groupCount, currentValue);
            }

        }//else

        return addGroupHeaderLine;
    }   //openNewGroupHeader
}//class
