/*
 * Returns the item's full area path as text by collecting five tree roots from the report context
 * (geo, net, cfg, grp and deleted) and passing them with the item to
 * LocationPathHelper.getFullAreaPath. The renderer is not used.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import org.jdom.Element;

public class AreaPathFormatter extends AbstractTypeFormatter {
    public AreaPathFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws CJException{
        // The order of the roots is the order the helper receives them in; the deleted tree is
        // also passed on its own as a third argument.
        Element[] locTreeContexts = {rptContext.getGeoTreeNode(), rptContext.getNetTreeNode(), rptContext.getCfgTreeNode(), rptContext.getGrpTreeNode(), rptContext.getDeletedTreeNode()};

        return LocationPathHelper.getFullAreaPath(locTreeContexts, listItemNode, rptContext.getDeletedTreeNode());
    }

}
