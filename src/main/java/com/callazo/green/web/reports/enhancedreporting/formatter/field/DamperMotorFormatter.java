package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.DefaultCellAttributes;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 *  Formatter for damper-motor list items, rendered as a table of time and clockwise values.
 */
public class DamperMotorFormatter extends AbstractTypeFormatter {

    /**
     * Constructs a DamperMotorFormatter using the report context
     *
     * @param rptContext the report context.
     */
    public DamperMotorFormatter(ReportContext rptContext) {
        super(rptContext);
    }
    /**
     * Renders the damper-motor list items as a two column table, one row per item,
     * with the item's time in the left cell and its clockwise value in the right cell.
     *
     * @param listItemNode the data in xml form.
     * @param renderer the renderer for the output
     * @param currColumn the column for the field.
     *
     * @return the value
     * @throws JDOMException if there is an xml problem
     * @throws com.callazo.green.common.CJException if there is a Green CJ problem
     */
    @Override
    public String format( Element listItemNode,  Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException{

        String retVal = "";
        // Each damper-motor item becomes one table row with a time cell on the left and a
        // clockwise cell on the right.
        List transitionItemList = TypeFormatterManager.getListItems("damper-motor", listItemNode);
        ReportAttributes tableAttrs = new ReportAttributes();
        tableAttrs.setTableCellSpacing(0);
        tableAttrs.setTableCellPadding(1);
        tableAttrs.setWidthStyle("100%");
        renderer.openTable(tableAttrs, new ColumnWidthMetric[]{new ColumnWidthMetric("1", "*"), new ColumnWidthMetric("1", "*")});
                Iterator iterator = transitionItemList.iterator();
                while(iterator.hasNext()){
                     renderer.openRow();
                        Element listItem =(Element) iterator.next();
                        ReportAttributes cellAttributes = new DefaultCellAttributes();
                        // Only the last row gets an extra border on side 2, which closes off the
                        // bottom of the table.
                        if( !iterator.hasNext()){//last Item
                            cellAttributes.setBorderWidth(2,1);
                        }
                        // The left cell copies the row attributes and then sets the side-3 border
                        // width to 0, so the last row's extra border is kept.
                        ReportAttributes leftCellAttributes = new ReportAttributes(cellAttributes);
                        leftCellAttributes.setBorderWidth(3,0);
                        renderer.openCell(leftCellAttributes);
                            Element conditionField = (Element)currColumn.getColumnFieldXpath("time").selectSingleNode(listItem);
                            // A missing time or clockwise node renders as an empty paragraph, so
                            // the row keeps both cells.
                            retVal    = conditionField != null ? conditionField.getText() : "";
                            renderer.addParagraph(currColumn.getCellFontAttributes(), retVal);
                        renderer.closeCell();
                        renderer.openCell(cellAttributes);
                            Element measuredField = (Element)currColumn.getColumnFieldXpath("clockwise").selectSingleNode(listItem);
                            retVal = measuredField != null ? measuredField.getText() : "";
                            renderer.addParagraph(currColumn.getCellFontAttributes(), retVal);
                        renderer.closeCell();
                    renderer.closeRow();
            }
        renderer.closeTable();

        // The formatter writes its own table into the renderer, so it returns noValue instead of
        // text.
        return TypeFormatterManager.noValue;//we handle content so return this to indicate we are done
    }

}
