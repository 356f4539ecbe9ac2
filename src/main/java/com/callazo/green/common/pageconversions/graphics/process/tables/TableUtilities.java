/*
 * Supplies the table measurements and tests used during table preprocessing and layout: widest-row
 * column counts for input tables (tr with td or th) and output tables (row with cell), span
 * attribute reads with a floor default, span string checks, and recognition of panel tables. Panel
 * recognition requires a 3×3 grid of tr and td, where each cell has the background from
 * BACKGROUND_VALUES at its position and each corner cell holds only the blank panel image. The
 * XPath queries are static, compiled once when the class loads and shared by every instance.
 * Instances hold no other state, so a fresh one can be created per use.
 */
package com.callazo.green.common.pageconversions.graphics.process.tables;

import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class TableUtilities {
    // XPath Cache //
    // Input XPATH //
    static XPath inputRowsQuery;
    /**
     * Matches both td and th children, so header cells count as cells in every input-side count.
     */
    static XPath inputCellsQuery;
    static XPath inputSiblingRowQuery;

    // Output XPATH //
    static XPath outputCellsQuery;

    static {
        // Runs once at class load; if compiling any query throws JDOMException, that query and any
        // after it stay null.
        try {
            // Input XPATH //
            inputRowsQuery = XPath.newInstance("tr");
            inputCellsQuery = XPath.newInstance("td | th");
            inputSiblingRowQuery = XPath.newInstance("preceding-sibling::tr | following-sibling::tr");

            // Output XPATH //
            outputCellsQuery = XPath.newInstance("*[local-name()='cell']");
        } catch (JDOMException e) {
            // queries stay unset
        }
    }

    public static final String COLSPAN = "colspan";
    public static final String ROWSPAN = "rowspan";
    // Expected backgrounds of a panel table's cells, by row and column
    public static final String[][] BACKGROUND_VALUES = new String[][] {
            new String[] {
                    "../../../_common/lvl5/includes/symbols/common/pnl_top_left.gif",
                    "../../../_common/lvl5/includes/symbols/common/pnl_top.gif",
                    "../../../_common/lvl5/includes/symbols/common/pnl_top_right.gif"
            },
            new String[] {
                    "../../../_common/lvl5/includes/symbols/common/pnl_left.gif",
                    "../../../_common/lvl5/includes/symbols/common/pnl_center.gif",
                    "../../../_common/lvl5/includes/symbols/common/pnl_right.gif"
            },
            new String[] {
                    "../../../_common/lvl5/includes/symbols/common/pnl_bottom_left.gif",
                    "../../../_common/lvl5/includes/symbols/common/pnl_bottom.gif",
                    "../../../_common/lvl5/includes/symbols/common/pnl_bottom_right.gif"
            }
    };

    /**
     * Marks corner cells of a panel and the middle cell after processing; hasImageChildPanelPart
     * compares an img's src against this exact string.
     */
    public static final String PANEL_PART_IMAGE = "../../../_common/lvl5/includes/symbols/common/pnl_blank.gif";


    /* Computes the maximum number of columns of an output table by counting the cells of each row,
     * honouring their column spans.
     */
    public int computeMaxOutputTableColCount(List listOfRows) {
        // Output rows are elements named "row", and cells are matched by local-name so that
        // namespaced cell elements are found too; spans come from "column-span".
        return computeMaxColumnCount(listOfRows, "row", outputCellsQuery, "column-span");
    }

    /*
     * Counts the cells of the widest row, parameterized by row name, cell query and span attribute.
     */
    private int computeMaxColumnCount(List listOfRows, String rowType, XPath cellExp, String spanAttributeName) {
        int maxCount = 0;
        Iterator iterator = listOfRows.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            if (next instanceof Element) {
                // Non-element content such as text, and elements with any other name, are skipped
                // and never affect the maximum.
                if (rowType.equals(((Element) next).getName())) {
                    try {
                        List cells = cellExp.selectNodes(next);
                        int currentRowsCells = 0;
                        Iterator cellIterator = cells.iterator();
                        while (cellIterator.hasNext()) {
                            Element cell = (Element) cellIterator.next();
                            Attribute colspan = cell.getAttribute(spanAttributeName);
                            // A missing span counts as one cell, and a non-integer span also
                            // counts as one; integers are added as they are, so spans 2, missing
                            // and "x" give 2+1+1=4.
                            if (colspan == null)
                                currentRowsCells++;
                            else
                                try {
                                    currentRowsCells += colspan.getIntValue();
                                } catch (DataConversionException e) {
                                    currentRowsCells++;
                                }
                        }
                        // A row whose query throws is skipped, leaving maxCount as it was; with no
                        // matching rows the result is 0.
                        maxCount = Math.max(maxCount, currentRowsCells);
                    } catch (JDOMException e) {
                        // Move on
                    }
                }
            }
        }
        return maxCount;
    }


    /**
     * Selects only direct tr children in document order, not rows inside nested tables; a failing
     * query yields an empty list.
     */
    List getInputRows(Element inputTable) {
        try {
            return inputRowsQuery.selectNodes(inputTable);
        } catch (JDOMException e) {
            return new ArrayList();
        }
    }

    List getInputCells(Element inputRow) {
        try {
            return inputCellsQuery.selectNodes(inputRow);
        } catch (JDOMException e) {
            return new ArrayList();
        }
    }
    
    /**
     * A single row is counted by its cells alone, with colspan ignored, while several rows are
     * counted by spans. For example, one row holding a td with colspan=3 gives 1, but adding a
     * second row with two plain tds gives max(3, 2)=3. With no rows the result is 0.
     */
    public int getNumberOfCellsFromInputTable(Element table)
    {
        int result = 0;
        List rows = this.getInputRows(table);
        if (rows.size() == 1)
        {
            result =  this.getInputCells((Element)rows.get(0)).size();
        } else if (rows.size() > 1)
        {
            // take the widest row, counting column spans
            Iterator iterator = rows.iterator();
            while (iterator.hasNext()) {
                result = Math.max(result, this.specifiedNumberOfCells((Element)iterator.next()));
            }
            
        }
        
        return result;
    }

    public int getColumnSpan(Element inputCell) {
        return getIntAttributeValue(inputCell, COLSPAN, 1);
    }

    public int getRowSpan(Element inputCell) {
        return getIntAttributeValue(inputCell, ROWSPAN, 1);
    }

    /**
     * Values below the default are raised to it, so with default 1, colspan="0" or "-2" both give
     * 1. A value that does not parse as an integer also falls back to the default.
     */
    int getIntAttributeValue(Element inputElement, String attributeName, int defaultValue) {
        int result = defaultValue;
        Attribute attribute = inputElement.getAttribute(attributeName);
        if (attribute != null) {
            try {
                result = attribute.getIntValue();
                if (result < defaultValue) result = defaultValue;
            } catch (DataConversionException e) {
                result = defaultValue;
            }
        }
        return result;
    }

    /**
     * Each cell adds its colspan with a floor of 1, so "0" or a negative span counts as 1, and a
     * non-integer span counts as 1.
     */
    private int specifiedNumberOfCells(Element row) {
        int result = 0;
        List cells = this.getInputCells(row);
        Iterator iterator = cells.iterator();
        while (iterator.hasNext()) {
            Element cell = (Element) iterator.next();
            Attribute colspan = cell.getAttribute(COLSPAN);
            if (colspan == null)
                result++;
            else
            {
                try
                {
                    int colspanValue = colspan.getIntValue();
                    result += Math.max(colspanValue,1);
                }
                catch (DataConversionException e)
                {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Returns true only for text that Integer.parseInt accepts and whose value is at least 1, so
     * "3" passes while null, "0", "-1" and "abc" fail.
     */
    public boolean isSpanValid(String spanValue)
    {
        if (spanValue != null)
        {
            try {
                int colspan = Integer.parseInt(spanValue);
                if (colspan < 1)
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }
            catch (NumberFormatException e)
            {
                return false;
            }
        }
        return false;
    }
    
    /**
     * Only element children are counted, so surrounding text does not stop a match; the single
     * child must be an img whose src equals PANEL_PART_IMAGE exactly.
     */
    public boolean hasImageChildPanelPart(Element cell) {
        List children = cell.getChildren();
        if (children.size() == 1) {
            Element child = (Element) children.get(0);
            if ("img".equals(InputElementUtilities.getExtendedElementName(child))) {
                return PANEL_PART_IMAGE.equals(child.getAttributeValue("src"));
            }
        }
        return false;
    }
    
    /**
     * Takes the second element child of the second element child, which is the centre cell of a
     * 3×3 panel. Callers must first confirm the shape with isTablePanel, or the get calls can
     * throw IndexOutOfBoundsException.
     */
    public Element getMiddlePanelCell(Element panel) {
        return (Element)((Element) panel.getChildren().get(1)).getChildren().get(1);
    }

    public boolean isTablePanel(Element table) {
        List rows = table.getChildren();
        if (rows.size() == 3) {
            boolean isPanel = true;
            // The loop ends as soon as one check fails, so later rows are never cast or read once
            // the table is known not to be a panel.
            for (int rowIndex = 0; isPanel && (rowIndex < 3); rowIndex++) {
                Element nextRow = (Element) rows.get(rowIndex);

                // Each row must be a tr
                isPanel &= "tr".equals(InputElementUtilities.getExtendedElementName(nextRow));

                if (isPanel) {
                    List cells = nextRow.getChildren();
                    // Ensuring there are always 3 cells
                    isPanel &= cells.size() == 3;
                    int cellIndex = 0;
                    while (isPanel && (cellIndex < 3)) {
                        Element cell = (Element) cells.get(cellIndex);
                        // Check for panel
                        isPanel &= "td".equals(InputElementUtilities.getExtendedElementName(cell));
                        // if it is a panel, then check each row and each cell for the proper background value.
                        isPanel &= BACKGROUND_VALUES[rowIndex][cellIndex].equals(cell.getAttributeValue("background"));

                        // Corner cells need the blank panel image as their only child
                        isPanel &= (cellIndex == 1) || (rowIndex == 1) || hasImageChildPanelPart(cell);

                        cellIndex++;
                    }
                }


            }
            return isPanel;
        }
        return false;
    }

}
