/*
 * Expands a list of network address entries into extra table rows, one per list-item under the
 * item's list child, and writes nothing when that child is absent. Each row starts with empty
 * cells across the leading columns, then an address cell, then value and error cells only if the
 * following layout columns allow spanning. Any remaining spanning columns get blank cells. Cell
 * styles come from the layout columns at the leading offset plus 0, 1 and 2. All output goes to
 * the renderer, and format returns the no-value marker.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.formatter.GroupedTreeFormatter;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Renders one row per network address entry, with address, value and error cells.
 */
public class NetworkAddressFormatter extends AbstractTypeFormatter {

    public NetworkAddressFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {
        List columnList = getDatasourceLayout().getColumnList();
        // Position of this column in the layout: the address uses this slot, so the value and
        // error cells check the next two columns. If the column is not in the list, indexOf gives
        // -1 and the checks start at column 0.
        int startColumnIndex = columnList.indexOf(currColumn);
        if (listItemNode.getChild("list") != null) {
            List listItems = listItemNode.getChild("list").getChildren("list-item");
            for (Iterator iterator = listItems.iterator(); iterator.hasNext();) {
                // Reset for each entry so every row walks the same columns.
                int columnIndex = startColumnIndex;
                renderer.openRow();
                { // empty cells spanning the leading columns
                    ReportAttributes firstColumnCellAttributes = getDatasourceLayout().getReportColumn(0).getCellLevelAttributes();
                    // Fills the leading columns with empty cells styled like the first column, so
                    // the address lands under its own column.
                    GroupedTreeFormatter.colspanEmptyCells(getLeadingColumns(), firstColumnCellAttributes, renderer);
                }

                // The four queries are relative to one list-item and select its typed children by
                // their name attribute.
                XPath addressXpath = XPath.newInstance("child::string[@name='address']");
                XPath curValueXpath = XPath.newInstance("child::string[@name='cur-value']");
                XPath errorValueXpath = XPath.newInstance("child::int[@name='error']");
                XPath errorStringXpath = XPath.newInstance("child::string[@name='error-string']");
                Element item = (Element)iterator.next();
                Element addrElement = (Element)addressXpath.selectSingleNode(item);
                Element curValueElement = (Element)curValueXpath.selectSingleNode(item);
                //render cell for address column
                ReportAttributes nextAttrs = new ReportAttributes(getDatasourceLayout().getReportColumn(getLeadingColumns() + 0).getCellLevelAttributes());
                nextAttrs.setBorderWidth(1, 0);
                renderer.openCell(nextAttrs).addParagraph(currColumn.getCellFontAttributes(),
                                       ensureContent(addrElement == null ? "" : "\u00a0\u00a0\u00a0" + addrElement.getText())).closeCell();
                columnIndex++;
                if (columnList.size() > columnIndex) {
                  ReportColumn nextColumn = (ReportColumn)columnList.get(columnIndex++);
                  // A column without allow-span still advances columnIndex, so its cell is simply
                  // not rendered in this row.
                  if (nextColumn.getBooleanOption("allow-span", false))  {
                    //render cell for value column
                    nextAttrs = new ReportAttributes(getDatasourceLayout().getReportColumn(getLeadingColumns() + 1).getCellLevelAttributes());
                    nextAttrs.setBorderWidth(1,0);
                    // Value rules: no cur-value element gives "?", an untrimmed value equal to
                    // "___" in any case gives an empty cell, blank text keeps "?", and otherwise
                    // the trimmed text is shown.
                    String valueString = "?";
                    if (curValueElement != null) {
                      if ("___".equalsIgnoreCase(curValueElement.getValue()))
                          valueString = "";
                      else {
                        String tempString = curValueElement.getTextTrim();
                        if (tempString != null && tempString.length() > 0)
                          valueString = tempString;
                      }
                    }
                    renderer.openCell(nextAttrs).addParagraph(currColumn.getCellFontAttributes(), ensureContent(valueString)).closeCell();
                  }
                }
                if (columnList.size() > columnIndex) {
                  ReportColumn nextColumn = (ReportColumn)columnList.get(columnIndex++);
                  if (nextColumn.getBooleanOption("allow-span", false))  {
                    Element errorStringElement = (Element)errorStringXpath.selectSingleNode(item);
                    Element errorValueElement = (Element)errorValueXpath.selectSingleNode(item);
                    String errorResult = "?";
                    // With both error elements present and a non-blank number: "0" shows the error
                    // string; if cur-value is "___", only number "1" shows the string and others
                    // keep "?"; a number of "___" shows the string; any other number is prefixed,
                    // so 5 with "Timeout" gives "5 : Timeout".
                    if (errorStringElement != null && errorValueElement != null) {
                      String errorNumberString = errorValueElement.getTextTrim();
                      if (errorNumberString != null && errorNumberString.length() > 0) {
                        if (errorNumberString.equals("0"))
                            errorResult = errorStringElement.getTextTrim();
                        else {
                          if (curValueElement != null && "___".equalsIgnoreCase(curValueElement.getTextTrim())) {
                            if (errorNumberString.equals("1"))
                                errorResult = errorStringElement.getTextTrim();
                          }
                          else if ("___".equalsIgnoreCase(errorNumberString))
                              errorResult = errorStringElement.getTextTrim();
                          else
                            errorResult = errorNumberString + " : " + errorStringElement.getTextTrim();
                        }
                      }
                    }
                    else { // error fields not rendered  fill with NULL values
                      // When either error element is missing, a "___" cur-value blanks the error
                      // cell; otherwise it shows "?".
                      if (curValueElement != null && "___".equalsIgnoreCase(curValueElement.getTextTrim()))
                        errorResult = "";
                    }
                    //render cell for error column
                    nextAttrs = new ReportAttributes(getDatasourceLayout().getReportColumn(getLeadingColumns() + 2).getCellLevelAttributes());
                    nextAttrs.setBorderWidth(1,0);
                    renderer.openCell(nextAttrs).addParagraph(currColumn.getCellFontAttributes(), ensureContent(errorResult)).closeCell();
                  }
                }
                // Any further columns up to the end of the layout that allow spanning each get a
                // cell holding one non-breaking space.
                while (columnList.size() > columnIndex) {
                  ReportColumn nextColumn = (ReportColumn)columnList.get(columnIndex++);
                  if (nextColumn.getBooleanOption("allow-span", false))  {
                    //render empty cell for each remaining spanning column
                    nextAttrs = nextColumn.getCellLevelAttributes();
                    nextAttrs.setBorderWidth(1, 0);
                    renderer.openCell(nextAttrs).addParagraph(currColumn.getCellFontAttributes(), "\u00a0").closeCell();
                  }
                }
                renderer.closeRow();
            }
        }
      return TypeFormatterManager.noValue;
    }
}
