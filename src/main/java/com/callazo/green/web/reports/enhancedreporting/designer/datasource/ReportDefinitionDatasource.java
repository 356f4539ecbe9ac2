/*
 * Presents one report layout to the designer as a hierarchical dataset and writes client edits
 * back into it. The layout is loaded from a fixed XML file when the object is built. getValue
 * builds a single top row holding a page-layout table with the page size and a report-header table
 * with the title. updateRowCallback copies changed page_title and page_size values into that same
 * layout object. setValueImpl applies the change set to the dataset and then saves the layout to
 * its file, so the layout object is the state shared by reading, updating and saving.
 */
package com.callazo.green.web.reports.enhancedreporting.designer.datasource;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.AbstractDataSourceException;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.transaction.XmlChangeValue;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.reports.enhancedreporting.layout.XmlReportLayout;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

/**
 * Stores information related to a report definition.
 *
  */
public class ReportDefinitionDatasource extends AbstractDataSource{
    /**
     * Set only when the associator reports itself healthy; otherwise it stays null.
     */
    private CoreNode treeLocation = null;
    /**
     * Holds the parameters from the most recent getValue call and is null before the first call.
     */
    protected QueryParameters qparms = null;
    private XmlReportLayout rptLayout;

    public ReportDefinitionDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator) throws CJException {
        super(dataDefinitionTemplate, primAssociator);
        // Both caught exception types are rewrapped in a new CJException carrying the original
        // message, so callers only ever see CJException. Failing to resolve the location or to
        // load the layout aborts construction.
        try {
            if(primAssociator.isHealthy()) {
                // The user session must be a WebBrowserSession, or this cast throws
                // ClassCastException.
                WebBrowserSession wbs = (WebBrowserSession)primAssociator.getCoreDataSession().getUserSession();
                treeLocation = wbs.getLocationObject().getTreeLocationNode(primAssociator.getCoreDataSession());
            }
            rptLayout = new XmlReportLayout("/WebCTRL_30/webroot/_common/lvl5/reports/enhancedreporting/ScheduleInstanceReport.xml");
        } catch (InvalidLocationException e) {
            throw new CJException(e.getMessage(),e);
        } catch(CJException e) {
            throw new CJException(e.getMessage(),e);
        }
    }

    @Override
    public String getValue(Association assoc, QueryParameters qparms) throws CoreExpressionException {
        // Reset first so that every call rebuilds the dataset from scratch instead of adding to
        // the previous result.
        getDatasourceHds().reset();
        this.qparms = qparms;
        getDatasourceHds().setId( getDatasourceId() );
        getDatasourceHds().setRecurse(false);
        // The output has exactly one row, only_row, and both layout tables nest under it.
        HierarchicalDatasetRow topRow = getDatasourceHds().createRow("only_row");
        {
            HierarchicalDatasetTable pageLayoutTable = getDatasourceHds().createTable();
            pageLayoutTable.setId("page_layout_xvalue");
            HierarchicalDatasetRow pageLayoutRow = getDatasourceHds().createRow("page_layout_row");
            {
                // The cell name page_size must match the key that updateRowCallback reads, so the
                // page format can come back from the client.
                pageLayoutRow.append(getDatasourceHds().createCell("page_size").setValue(rptLayout.getPageFormat())).setDelayed( false );
            }
            pageLayoutTable.append(pageLayoutRow);
            topRow.append(pageLayoutTable);
        }
        {
            HierarchicalDatasetTable reportHeaderTable = getDatasourceHds().createTable();
            reportHeaderTable.setId("report_Header_xvalue");
            HierarchicalDatasetRow pageHeaderRow = getDatasourceHds().createRow("report_header_row");
            {
                // page_title is the same key that updateRowCallback checks, so an edited title
                // flows back into the layout.
                pageHeaderRow.append(getDatasourceHds().createCell("page_title").setValue(rptLayout.getReportHeader())).setDelayed( false );
            }
            reportHeaderTable.append(pageHeaderRow);
            topRow.append(reportHeaderTable);
        }


        getDatasourceHds().append(topRow);

        return getDatasourceHds().asPrettyXml();
    }




    @Override
    protected void setValueImpl(Association assoc, XmlChangeSet changeSetFromClient) throws AbstractDataSourceException {
        // apply all of the changes captured for this transaction set
        getDatasourceHds().applyChanges(changeSetFromClient);
        try {
            // The save runs after the change set is applied and writes whatever page format and
            // header the layout holds at that moment. A save failure surfaces as
            // AbstractDataSourceException.
            rptLayout.saveToFile();
        } catch (CJException e) {
            throw new AbstractDataSourceException("failed to save report layout file.",e);
        }
    }

    @Override
    public boolean updateRowCallback( final OperationUpdate atomicUpdateTransaction,
                                      final HierarchicalDatasetRow currentRow ) throws AbstractDataSourceCallbackException {

        // Each key is copied only when it is present. For example, an update that changes just the
        // title leaves the page format as it was.
        if(atomicUpdateTransaction.getValue("page_title")!=null){
            rptLayout.setReportHeader(atomicUpdateTransaction.getValue("page_title"));
        }
        if(atomicUpdateTransaction.getValue("page_size")!=null){
            rptLayout.setPageFormat(atomicUpdateTransaction.getValue("page_size"));
        }

        final XmlChangeValue[] changedValues = atomicUpdateTransaction.getLinearValueList();
        for ( int x = 0; changedValues.length > x; x++ ) {
            // --- extract the new value ---
            final XmlChangeValue xmlChangeValue   = changedValues[x];

            final String              primitiveFieldValue = xmlChangeValue.getPrimitiveValue();
        }

        // Every update is accepted.
        return true;
    }
}
