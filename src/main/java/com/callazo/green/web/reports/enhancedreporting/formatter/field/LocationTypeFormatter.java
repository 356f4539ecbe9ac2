package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.Field;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import java.util.Iterator;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Implementation of the Client metadata TypeFormatter interface for formatting
 * <b>net-location</b> and <b>nt-location e.g. ncf-xxx-location</b>type metadata
 * elements like point,geo, ...
 */
public class LocationTypeFormatter extends AbstractTypeFormatter {

    public LocationTypeFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    /**
     *  Format method implementation that renders the element as formatted text
     *  into the target Document.
     *
     *  @param   listItemNode  an object reference to the current datasource
     *                         element
     *  @param   renderer      the target class to receive the final formatted
     *                         text
     *  @param   currColumn    the column being formatted
     *  @return  the full location path of the item
     */
    @Override
    public String format(Element listItemNode,
                         Renderer renderer,
                         ReportColumn currColumn) throws CJException {
        // Trees are searched in this order. The deleted tree is last, so a live location always
        // takes priority.
        Element[] locTreeContexts = { rptContext.getGeoTreeNode(),
                                      rptContext.getNetTreeNode(),
                                      rptContext.getCfgTreeNode(),
                                      rptContext.getGrpTreeNode(),
                                      rptContext.getDeletedTreeNode() };

        try {
            return LocationPathHelper.getFullLocationPath(locTreeContexts, listItemNode, rptContext.getDeletedTreeNode());
        }
        catch (CJException e) {
            // fallback to DS field value
            Iterator iter = currColumn.getDsFields().iterator();
            while (iter.hasNext())
            {
                Field nextField = (Field)iter.next();
                String name = nextField.getName();
                if (name != null && name.equals("display-path")) {
                    try {
                        Element fieldValueElement =
                                (Element)nextField.getFieldXpath().selectSingleNode(listItemNode);
                        // Throws NullPointerException if the field XPath selects nothing.
                        return fieldValueElement.getTextTrim();
                    }
                    catch (JDOMException e1) {
                        throw e;
                    }
                }
            }
            throw e;
        }
    }
}
