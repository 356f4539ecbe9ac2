/*
 * Collects the report definitions offered for one category at one tree location. The constructor
 * stores both inputs and runs init once, which fills a single list from two sources. First come
 * the global non-trend definitions that match the category name ignoring case, are adhoc, and
 * support both the location's tree type and its node type. After them come the definitions read
 * from report nodes under the location's REPORTS child that match the category. Duplicates across
 * the two sources are not removed.
 */
package com.callazo.green.web.reports.enhancedreporting.maintenance;

import com.callazo.green.common.CJException;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.report.layout.ReportDefinition;
import com.callazo.green.web.reports.ReportHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReportManager {
    String categoryName;
    CoreNode treeLocation;
    List reportDefsAtThisLocation = new ArrayList();

    public ReportManager(String actionCategoryReferenceName, CoreNode treeLocation) throws CJException {
        this.categoryName = actionCategoryReferenceName;
        this.treeLocation = treeLocation;
        init();
    }

    private void init() throws CJException {
        ReportHelper reportHelper = new ReportHelper(treeLocation.getSession());
        List<ReportDefinition> allReportDefs = reportHelper.getAllNonTrendReportDefs();

        Iterator<ReportDefinition> reportDefIterator = allReportDefs.iterator();
        while (reportDefIterator.hasNext()) {
            ReportDefinition reportBean = reportDefIterator.next();
            // All four tests must pass; a definition that fails the category match never has its
            // adhoc, tree or node checks run.
            if (reportBean.getCategoryDefName().equalsIgnoreCase(this.categoryName)) {
                if (reportBean.isAdhoc()) {
                    if (reportBean.hasTree(treeLocation.getTreeType())) {
                        if (reportBean.hasNode(treeLocation.getNodeType())) {
                            reportDefsAtThisLocation.add(reportBean);
                        }
                    }
                }

            }
        }

        if (treeLocation.hasChild(RefName.REPORTS)) {
            try {
                CoreNode reports = treeLocation.getChild(RefName.REPORTS);
                // 35 is the core node type of report nodes
                List<CoreReportNode> reportList = (List) reports.getChildrenByType((short) 35);
                Iterator<CoreReportNode> reportsIter = reportList.iterator();
                while (reportsIter.hasNext()) {
                    CoreReportNode report = reportsIter.next();
                    ReportDefinition localReport = ReportHelper.getReportBean(report);
                    // Local report nodes are filtered by category only, without the adhoc,
                    // tree-type or node-type checks applied to the global definitions.
                    if (localReport.getCategoryDefName().equalsIgnoreCase(categoryName)) {
                        reportDefsAtThisLocation.add(localReport);
                    }
                }


            } catch (CoreNotFoundException e) {
                throw e;
            }
        }



    }

    /**
     * Returns the internal list itself, with global matches first and local ones after them.
     */
    public List getReportDefsAtThisLocation() {
        return reportDefsAtThisLocation;
    }
}
