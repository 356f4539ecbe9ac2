/*
 * Produces a display name for a list item: it resolves the item's full location path against the
 * geographic, network, configuration, group and deleted tree nodes, then keeps only the last path
 * segment.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import org.jdom.Element;

public class DisplayNameFormatter extends AbstractTypeFormatter {


    public DisplayNameFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws CJException {
        Element[] locTreeContexts = {rptContext.getGeoTreeNode(), rptContext.getNetTreeNode(), rptContext.getCfgTreeNode(), rptContext.getGrpTreeNode(), rptContext.getDeletedTreeNode()};
        String fullLocationPath = LocationPathHelper.getFullLocationPath(locTreeContexts, listItemNode, rptContext.getDeletedTreeNode());
        // For example, "a/b/c" gives "c"; a path with no '/' makes lastIndexOf return -1, so the
        // whole path is returned.
        return fullLocationPath.substring(fullLocationPath.lastIndexOf('/') + 1);
    }
}
