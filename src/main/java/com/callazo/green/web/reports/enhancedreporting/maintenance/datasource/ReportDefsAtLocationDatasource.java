/*
 * Serves, as XML rows, the report definitions offered at the user's current tree location for the
 * current action. When the associator is healthy, the constructor reads the location node and the
 * action name from the browser session. Each getValue call rebuilds the shared dataset with a
 * template clone row and then one row per definition from a fresh ReportManager, using the action
 * name as the category. setValueImpl is empty, so change sets sent from the client have no effect.
 */
package com.callazo.green.web.reports.enhancedreporting.maintenance.datasource;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.layout.ReportDefinition;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.AbstractDataSourceException;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.reports.enhancedreporting.maintenance.ReportManager;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.Iterator;
import java.util.List;

public class ReportDefsAtLocationDatasource extends AbstractDataSource {
    /**
     * Stays null when the associator was unhealthy at construction, which getValue turns into a
     * CoreExpressionException.
     */
    private CoreNode treeLocation;


    /**
     * Passed to ReportManager as the category name, which is matched against definitions ignoring
     * case.
     */
    private String currentActionRefName;

    /**
     * Location and action are read only when the associator is healthy; otherwise both stay null
     * and a later getValue reports an error.
     */
    public ReportDefsAtLocationDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator) throws CJException {
        super(dataDefinitionTemplate, primAssociator);
        try {
            if (primAssociator.isHealthy()) {

                // The cast requires the user session to be a WebBrowserSession; any other type
                // throws ClassCastException here.
                WebBrowserSession wbs = (WebBrowserSession) primAssociator.getCoreDataSession().getUserSession();
                this.treeLocation = wbs.getLocationObject().getTreeLocationNode(primAssociator.getCoreDataSession());
                currentActionRefName = wbs.getLocationObject().getCurrentAction().getName();

            }
        } catch (InvalidLocationException e) {
            // Both exception kinds are wrapped in a new CJException that keeps the original
            // message and cause.
            throw new CJException(e.getMessage(), e);
        } catch (CJException e) {
            throw new CJException(e.getMessage(), e);
        }
    }


    public String getValue(Association assoc, QueryParameters qparms) throws CoreExpressionException {
        // The dataset is obtained again on each call, so it is reset and its id set before any
        // rows are added.
        getDatasourceHds().reset();
        getDatasourceHds().setId(getDatasourceId());

        getDatasourceHds().setRecurse(false);
        // The template row carries the same four cell names as the data rows but no values, and is
        // added through appendClone instead of append.
        HierarchicalDatasetRow cloneRow = getDatasourceHds().createRow("defaultClone");
        cloneRow.append(
                getDatasourceHds().createCell("reportDescription")
        ).append(
                getDatasourceHds().createCell("reportName")
        ).append(
                getDatasourceHds().createCell("reportCategoryDN")
        ).append(
                getDatasourceHds().createCell("reportCategoryRN")
        );

        getDatasourceHds().appendClone(cloneRow);
        ReportManager reportManager = null;
        // This check runs after the template row is built, so on failure the dataset holds only
        // that row and no data rows.
        if (this.treeLocation == null) {
            throw new CoreExpressionException("Tree location is not available",
                    new IllegalStateException("Tree location is not available"));
        }
        try {
            // A new manager per call means the list reflects the definitions present at the time
            // of this request.
            reportManager = new ReportManager(currentActionRefName, this.treeLocation);
        } catch (CJException e) {
            throw new CoreExpressionException(e.getMessage(), e);
        }

        List allowedReportDefs = reportManager.getReportDefsAtThisLocation();

        // Numbers the rows: the first definition gets id "id0", the second "id1", and so on, so
        // ids are unique within one call.
        int i = 0;


        Iterator reportInstancesIter = allowedReportDefs.iterator();
        while (reportInstancesIter.hasNext()) {
            ReportDefinition reportInstance = (ReportDefinition) reportInstancesIter.next();
            HierarchicalDatasetRow hdr = getDatasourceHds().createRow("id" + i);
            hdr.append(
                    getDatasourceHds().createCell("reportDescription").setValue(reportInstance.getDisplayName())
            ).append(getDatasourceHds().createCell("reportName").setValue(reportInstance.getRefName())
            ).append(
                    getDatasourceHds().createCell("reportCategoryDN").setValue(reportInstance.getCategoryName())
            ).append(
                    getDatasourceHds().createCell("reportCategoryRN").setValue(reportInstance.getCategoryDefName())
            ).setDelayed(false);

            getDatasourceHds().append(hdr);
            ++i;
        }


        // The returned XML includes the template row, so with no matching definitions the output
        // holds only that row.
        return getDatasourceHds().asPrettyXml();
    }


    protected void setValueImpl(Association assoc, XmlChangeSet changeSetFromClient) throws AbstractDataSourceException {

    }

}
