/*
 * Returns the equipment name for a list item, resolved by LocationPathHelper against the report's
 * geographic, network, configuration, group and deleted tree nodes, with the deleted tree also
 * passed on its own.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import org.jdom.Element;

public class EquipmentNameFormatter extends AbstractTypeFormatter {
    public EquipmentNameFormatter(ReportContext rptContext) {
        super(rptContext);
    }

    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws CJException {
        Element[] locTreeContexts = {rptContext.getGeoTreeNode(), rptContext.getNetTreeNode(), rptContext.getCfgTreeNode(), rptContext.getGrpTreeNode(), rptContext.getDeletedTreeNode()};
        // The helper's result is returned as is, with no path splitting here.
        return LocationPathHelper.getEquipmentName(locTreeContexts, listItemNode, rptContext.getDeletedTreeNode());
    }
}
