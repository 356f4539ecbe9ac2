/*
 * Holds a one-row dataset with id "status" that carries a single Message column for status text
 * sent to the client. The constructor builds the "defaultClone" template, creates the row
 * "WebappStatus", appends it and blanks the message, and that same row is rewritten by every later
 * setMessage call. Unlike the other containers, no change flags are set, so asPayload sends the
 * whole dataset.
 */
package com.callazo.green.web.tools.webapp;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.cjx.CellNotFoundException;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;

public class HdsWebappStatusContainer {

    private static final CJTrace trace = new CJTrace(HdsWebappStatusContainer.class);

    private HierarchicalDataset latestStatusDataSet = new HierarchicalDataset();
    /**
     * The single row created in the constructor; all writes go to its Message cell.
     */
    private HierarchicalDatasetRow latestStatusHdRow;

    public enum ColumnNames {
        Message;

        public String eval() {
            return toString();
        }
    }

    public HdsWebappStatusContainer() {

        latestStatusDataSet.reset();      // clears any existing HDS
        latestStatusDataSet.setId("status");
        latestStatusDataSet.setRecurse(false);
        latestStatusDataSet.appendClone(latestStatusDataSet.createRow("defaultClone")
                .append(latestStatusDataSet.createCell(ColumnNames.Message.eval())));
        latestStatusHdRow = latestStatusDataSet.createRow("WebappStatus");
        latestStatusHdRow.append(latestStatusDataSet.createCell(ColumnNames.Message.eval()))
                .setDelayed(false);
        latestStatusDataSet.append(latestStatusHdRow);
        // Starts with an empty message instead of an unset one.
        initializeStatusValues(false);
    }

    // reset the status message to an empty string
    public void initializeStatusValues(boolean ignoreCommStateValues) {
        try {
            latestStatusHdRow.getCell(ColumnNames.Message.eval()).setValue("");
        } catch (CellNotFoundException e) {
            if (trace.general)
                trace.error(e.getMessage(), e);
        }

    }


    public void setMessage(String message) {
        setCellValue(ColumnNames.Message, message);
    }


    /**
     * A missing cell leaves the value unchanged and is logged only when general tracing is on.
     */
    private void setCellValue(ColumnNames colId, String value) {
        try {
            latestStatusHdRow.getCell(colId.eval()).setValue(value);
        } catch (CellNotFoundException e) {
            if (trace.general)
                trace.error(e.getMessage(), e);
        }

    }

    /**
     * Gives the XML of the status row alone, while asPayload renders the whole dataset.
     */
    @Override
    public String toString() {
        return latestStatusHdRow.asPrettyXml();
    }

    public SimpleXmlStringPayload asPayload() {
        return new SimpleXmlStringPayload(
                latestStatusDataSet.asPrettyXml());
    }

}
