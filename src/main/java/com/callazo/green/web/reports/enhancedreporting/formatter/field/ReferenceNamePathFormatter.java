/*
 * Builds a reference name path for a list item: the report context's tree nodes from
 * getGeoTreeNode, getNetTreeNode, getCfgTreeNode and getGrpTreeNode are passed in that order, with
 * the item, to LocationPathHelper.getReferenceNamePath, and its string becomes the cell value.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.Field;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import org.jdom.Element;
import org.jdom.JDOMException;

public class ReferenceNamePathFormatter extends AbstractTypeFormatter {

    public ReferenceNamePathFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {

        // Get the matching starter location nodes:
        Element[] locTreeContexts = new Element[]{
                rptContext.getGeoTreeNode(),
                rptContext.getNetTreeNode(),
                rptContext.getCfgTreeNode(),
                rptContext.getGrpTreeNode()
        };

        Field field = (Field) currColumn.getDsFields().get(0);

        // Nothing is written to the renderer here; the path reaches the cell only as the return
        // value, unlike formatters that return TypeFormatterManager.noValue.
        return LocationPathHelper.getReferenceNamePath(locTreeContexts, listItemNode);

    }
}
