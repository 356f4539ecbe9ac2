/*
 * Keeps a hierarchical dataset with id "webappdetail" that holds one row per servlet, with seven
 * statistics columns named in ColId, and renders it as XML for ajax responses. The constructor
 * sets an ascending sort on ServletName and a "defaultClone" template row. addRow creates a row
 * through buildRow, fills it from a ServletBean through loadRow and appends it marked ADD, and
 * deleteRow marks a found row DELETE. Change flags set on each write let asChangePayload send only
 * the edits, until clearChangeFlags resets them.
 */
package com.callazo.green.web.tools.webapp;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.ajax.payload.SimpleXmlDocumentPayload;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.cjx.CellNotFoundException;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetDescriptor;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.QueryParameters;

import java.util.Comparator;
import java.util.Locale;

public class HdsWebappServletContainer {

    /**
     * Used only to log a failed cell lookup in loadRow, and only when verbose tracing is on.
     */
    private static final CJTrace trace = new CJTrace(HdsWebappServletContainer.class);

    /**
     * The single dataset that all public methods work on; rows are found by the thingId given to
     * addRow.
     */
    private HierarchicalDataset webappDetailDataset;

    private PropertyResource staticText;
    private UserSession userSession;

    public enum ColId {
        ServletName,
        ProcTime,
        MaxTime,
        RequestCount,
        ErrorCount,
        LoadTime,
        ClassLoadTime;

        /**
         * The column id is the constant's own name, e.g. ColId.ClassLoadTime.eval() gives
         * "ClassLoadTime".
         */
        public String eval() {
            return toString();
        }
    }

    /**
     * The session must have an operator; its locale sets both the static text and the comparator
     * used for ServletName.
     */
    public HdsWebappServletContainer(UserSession userSession) {
        this.userSession = userSession;
        staticText = new PropertyResource(userSession.getOperator().getUserLocale(), "StaticText");    // static text in the user's locale

        webappDetailDataset = new HierarchicalDataset();
        webappDetailDataset.reset();
        webappDetailDataset.setId("webappdetail");
        webappDetailDataset.setRecurse(false);

        Locale operatorLocale = userSession.getOperator().getUserLocale();
        Comparator stringComparator = new StringWithNumbersComparator(operatorLocale);
        webappDetailDataset.getCurrentTable().setCurrentSortOrderAscending();
        // Only ServletName gets a locale-aware comparator here.
        webappDetailDataset.getCurrentTable().addSorter(ColId.ServletName.eval(), stringComparator);
        // Template cells in the same order as buildRow, which links each new row to this template
        // through the id "defaultClone"; a new column must be added in both places.
        webappDetailDataset.appendClone(webappDetailDataset.createRow("defaultClone")
                .append(webappDetailDataset.createCell(ColId.ServletName.eval()))
                .append(webappDetailDataset.createCell(ColId.ProcTime.eval()))
                .append(webappDetailDataset.createCell(ColId.MaxTime.eval()))
                .append(webappDetailDataset.createCell(ColId.RequestCount.eval()))
                .append(webappDetailDataset.createCell(ColId.ErrorCount.eval()))
                .append(webappDetailDataset.createCell(ColId.LoadTime.eval()))
                .append(webappDetailDataset.createCell(ColId.ClassLoadTime.eval())));

    }

    /**
     * Creates a row with the given id and one empty cell per column; it is neither filled nor
     * appended here.
     */
    private HierarchicalDatasetRow buildRow(String id) {
        HierarchicalDatasetRow hdr;
        hdr = webappDetailDataset.createRow(id);
        hdr.append(webappDetailDataset.createCell(ColId.ServletName.eval()))
                .append(webappDetailDataset.createCell(ColId.ProcTime.eval()))
                .append(webappDetailDataset.createCell(ColId.MaxTime.eval()))
                .append(webappDetailDataset.createCell(ColId.RequestCount.eval()))
                .append(webappDetailDataset.createCell(ColId.ErrorCount.eval()))
                .append(webappDetailDataset.createCell(ColId.LoadTime.eval()))
                .append(webappDetailDataset.createCell(ColId.ClassLoadTime.eval())).setDelayed(false)
                .setCloneId("defaultClone");

        return hdr;

    }

    /**
     * Each statistic is turned into text with String.valueOf, e.g. a request count of 42 becomes
     * "42", and every cell is flagged changed so it appears in the change payload.
     */
    private void loadRow(HierarchicalDatasetRow hdr, ServletBean servlet) {
        try {
            hdr.getCell(ColId.ServletName.eval()).setValue(servlet.getName()).setChanged(true);
            hdr.getCell(ColId.ProcTime.eval()).setValue(String.valueOf(servlet.getProcessingTime())).setChanged(true);
            hdr.getCell(ColId.MaxTime.eval()).setValue(String.valueOf(servlet.getMaxTime())).setChanged(true);
            hdr.getCell(ColId.RequestCount.eval()).setValue(String.valueOf(servlet.getRequests())).setChanged(true);
            hdr.getCell(ColId.ErrorCount.eval()).setValue(String.valueOf(servlet.getErrors())).setChanged(true);
            hdr.getCell(ColId.LoadTime.eval()).setValue(String.valueOf(servlet.getLoadTime())).setChanged(true);
            hdr.getCell(ColId.ClassLoadTime.eval()).setValue(String.valueOf(servlet.getClassLoadTime())).setChanged(true);

        } catch (CellNotFoundException e) {
            if (trace.verbose)
                trace.error(e.getMessage(), e);
        }

    }


    /**
     * The row is flagged ADD and changed before it is appended; an already used thingId is not
     * checked here.
     */
    public void addRow(String thingId, ServletBean servlet)

    {
        HierarchicalDatasetRow hdr = buildRow(thingId);
        loadRow(hdr, servlet);
        hdr.setAction(HierarchicalDatasetDescriptor.ADD);      // indicate we are adding a new row
        hdr.setChanged(true);
        webappDetailDataset.append(hdr);

    }

    /**
     * Only marks the row DELETE and flags it changed, so it stays in the table; returns false when
     * findHdsRow finds no row with this id.
     */
    public boolean deleteRow(String thingId)

    {
        HierarchicalDatasetRow existingRow = webappDetailDataset.getCurrentTable().findHdsRow(thingId);
        if (existingRow != null) {
            existingRow.setAction(HierarchicalDatasetDescriptor.DELETE);
            existingRow.setChanged(true);
            return true;
        } else {
            return false;
        }
    }

    // sort the dataset using the default sort logic (or what the client has set)
    public void sort() {
        webappDetailDataset.getCurrentTable().sort();
    }

    // set the sort to something from the client and then sort the table
    public void sort(QueryParameters sortParams) {
        // The client's sort settings are registered first so the sort that follows uses them.
        webappDetailDataset.getCurrentTable().addCurrentSort(sortParams);
        webappDetailDataset.getCurrentTable().sort();
    }

    // clear the change flags of the dataset
    public void clearChangeFlags() {
        webappDetailDataset.clearChanges();
    }

    // return the text payload of this dataset for the ajax response
    public SimpleXmlStringPayload asPayload() {
        return new SimpleXmlStringPayload(
                webappDetailDataset.asPrettyXml());
    }

    // return the document payload of this dataset for the ajax response
    public SimpleXmlDocumentPayload asDocumentPayload() {
        return new SimpleXmlDocumentPayload(
                webappDetailDataset.getDoc());
    }

    // return the change only payload of this dataset for the ajax response
    public SimpleXmlStringPayload asChangePayload() {
        // Renders only what getChanges reports, not the whole dataset.
        return new SimpleXmlStringPayload(webappDetailDataset.getChanges().toString());
    }

    // returns the row object by its id string
    public HierarchicalDatasetRow getRowById(String thingId) {
        return webappDetailDataset.getCurrentTable().findHdsRow(thingId);
    }

    // returns the count of the number of rows in the dataset
    public int rowCount() {
        return webappDetailDataset.getCurrentTable().rowCount();
    }


}
