/*
 * Holds the status of the current discovery run as a single-row dataset named "status": the bus
 * and element being tried, device counts, messages and communication state. Every setter writes
 * one cell of that row through setCellValue, and getAttemptingStatus reads the bus and element
 * back. The constructor builds a template clone and the status row, then seeds default values.
 * Unlike the device table, nothing here is synchronized or flagged as changed, and toString
 * serializes just the status row.
 */
package com.callazo.green.web.ccn.autodiscovery.ccnweb2;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.cjx.CellNotFoundException;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;

public class HdsStatusContainer
{
    /**
     * Errors go to this trace only when general tracing is on.
     */
    private static final CJTrace trace = new CJTrace(HdsStatusContainer.class);

    private HierarchicalDataset latestStatusDataSet = new HierarchicalDataset();
    /**
     * The only data row, appended once in the constructor. All setters change it in place.
     */
    private HierarchicalDatasetRow latestStatusHdRow;

    public HdsStatusContainer()
    {
        latestStatusDataSet.reset();
        latestStatusDataSet.setId("status");
        latestStatusDataSet.setRecurse(false);

        // A template whose cell list must match the status row's in both content and order.
        final HierarchicalDatasetRow clone = latestStatusDataSet.createRow("defaultClone");
        clone
            .append(latestStatusDataSet.createCell(ColumnNames.AttemptBus.eval()))
            .append(latestStatusDataSet.createCell(ColumnNames.AttemptElement.eval()))
            .append(latestStatusDataSet.createCell(ColumnNames.TerminationStatus.eval()))
            .append(latestStatusDataSet.createCell(ColumnNames.DevicesToDiscover.eval()))
            .append(latestStatusDataSet.createCell(ColumnNames.DevicesDiscovered.eval()))
            .append(latestStatusDataSet.createCell(ColumnNames.UserMessage.eval()))
            .append(latestStatusDataSet.createCell(ColumnNames.FailureMessage.eval()))
            .append(latestStatusDataSet.createCell(ColumnNames.StatusLog.eval()))
            .append(latestStatusDataSet.createCell(ColumnNames.MainMessage.eval()))
            .append(latestStatusDataSet.createCell(ColumnNames.CommState.eval()))
            .append(latestStatusDataSet.createCell(ColumnNames.CommStateMessage.eval()))
            .append(latestStatusDataSet.createCell(ColumnNames.DiscoveryReadyStateMessage.eval()));

        latestStatusDataSet.appendClone(clone);

        latestStatusHdRow = latestStatusDataSet.createRow("discoveryStatus");
        latestStatusHdRow
            .append(latestStatusDataSet.createCell(ColumnNames.AttemptBus.eval()))
            .append(latestStatusDataSet.createCell(ColumnNames.AttemptElement.eval()))
            .append(latestStatusDataSet.createCell(ColumnNames.TerminationStatus.eval()))
            .append(latestStatusDataSet.createCell(ColumnNames.DevicesToDiscover.eval()))
            .append(latestStatusDataSet.createCell(ColumnNames.DevicesDiscovered.eval()))
            .append(latestStatusDataSet.createCell(ColumnNames.UserMessage.eval()))
            .append(latestStatusDataSet.createCell(ColumnNames.FailureMessage.eval()))
            .append(latestStatusDataSet.createCell(ColumnNames.StatusLog.eval()))
            .append(latestStatusDataSet.createCell(ColumnNames.MainMessage.eval()))
            .append(latestStatusDataSet.createCell(ColumnNames.CommState.eval()))
            .append(latestStatusDataSet.createCell(ColumnNames.CommStateMessage.eval()))
            .append(latestStatusDataSet.createCell(ColumnNames.DiscoveryReadyStateMessage.eval()))
            .setDelayed(false);

        latestStatusDataSet.append(latestStatusHdRow);

        // Seeds every cell, including the communication cells, with its reset value.
        initializeStatusValues(false);
    }

    /**
     * Numeric cells are reset to "-1" and text cells to "". Passing true keeps the last CommState
     * and CommStateMessage. A missing cell stops the rest of the reset.
     */
    public void initializeStatusValues(final boolean ignoreCommStateValues)
    {
        try
        {
            latestStatusHdRow.getCell(ColumnNames.AttemptBus.eval()).setValue("-1");
            latestStatusHdRow.getCell(ColumnNames.AttemptElement.eval()).setValue("-1");
            latestStatusHdRow.getCell(ColumnNames.TerminationStatus.eval()).setValue("");
            latestStatusHdRow.getCell(ColumnNames.DevicesToDiscover.eval()).setValue("-1");
            latestStatusHdRow.getCell(ColumnNames.DevicesDiscovered.eval()).setValue("-1");
            latestStatusHdRow.getCell(ColumnNames.UserMessage.eval()).setValue("");
            latestStatusHdRow.getCell(ColumnNames.FailureMessage.eval()).setValue("");
            latestStatusHdRow.getCell(ColumnNames.StatusLog.eval()).setValue("");
            latestStatusHdRow.getCell(ColumnNames.MainMessage.eval()).setValue("");
            if (!ignoreCommStateValues)
            {
                latestStatusHdRow.getCell(ColumnNames.CommState.eval()).setValue("");
                latestStatusHdRow.getCell(ColumnNames.CommStateMessage.eval()).setValue("");
            }
            latestStatusHdRow.getCell(ColumnNames.DiscoveryReadyStateMessage.eval()).setValue("");
        }
        catch (CellNotFoundException e)
        {
            if (trace.general)
                trace.error(e.getMessage(), e);
        }
    }

    /**
     * Set attempting discovery status on the bus address and element number.
     *
     * @param address The bus address and element numbers.
     */
    public void setAttemptingStatus(final CcnAddress address)
    {
        // Both parts are stored as decimal strings. For example, bus 0 and element 12 become "0"
        // and "12".
        setCellValue(ColumnNames.AttemptBus, String.valueOf(address.getBus()));
        setCellValue(ColumnNames.AttemptElement, String.valueOf(address.getElement()));
    }

    /**
     * Return a CcnAddress instance with the most recent attempting status.
     */
    public CcnAddress getAttemptingStatus()
    {
        try
        {
            // These cells are written only by setAttemptingStatus and by the "-1" reset, so they
            // always parse. Just after a reset, this returns an address of (-1, -1).
            return new CcnAddress(Integer.parseInt(latestStatusHdRow.getCell(ColumnNames.AttemptBus.eval()).getValue()),
                    Integer.parseInt(latestStatusHdRow.getCell(ColumnNames.AttemptElement.eval()).getValue()));
        }
        catch (CellNotFoundException e)
        {
            // Falls back to the same (-1, -1) address that a reset produces.
            return new CcnAddress(-1, -1);
        }
    }

    /**
     * Set the termination status.
     *
     * @param status The termination status.
     */
    public void setTerminationStatus(final String status)
    {
        setCellValue(ColumnNames.TerminationStatus, status);
    }

    /**
     * Report the number of devices to be discovered.
     *
     * @param deviceCount The number of devices to be discovered during this run.
     */
    public void setDevicesToDiscover(final String deviceCount)
    {
        // The count is stored exactly as the caller passes it, with no check that it is numeric.
        setCellValue(ColumnNames.DevicesToDiscover, deviceCount);
    }

    /**
     * Report the number of devices that have been discovered thus far.
     *
     * @param deviceCount
     */
    public void setDevicesDiscovered(final String deviceCount)
    {
        setCellValue(ColumnNames.DevicesDiscovered, deviceCount);
    }

    /**
     * Set the failure message.
     *
     * @param failureMessage
     */
    public void setFailureMessage(final String failureMessage)
    {
        setCellValue(ColumnNames.FailureMessage, failureMessage);
    }

    /**
     * Set the user message.
     *
     * @param userMessage
     */
    public void setUserMessage(final String userMessage)
    {
        setCellValue(ColumnNames.UserMessage, userMessage);
    }

    /**
     * Set the discovery log.
     *
     * @param statusLog
     */
    public void setStatusLog(final String statusLog)
    {
        setCellValue(ColumnNames.StatusLog, statusLog);
    }

    /**
     * Set the main status message.
     *
     * @param mainMessage
     */
    public void setMainMessage(final String mainMessage)
    {
        setCellValue(ColumnNames.MainMessage, mainMessage);
    }

    /**
     * Set the communications state.
     *
     * @param commState The communications state value.
     */
    public void setCommState(final String commState)
    {
        setCellValue(ColumnNames.CommState, commState);
    }

    public void setCommStateMessage(final String commStateMessage)
    {
        setCellValue(ColumnNames.CommStateMessage, commStateMessage);
    }

    public void setDiscoveryReadyStateMessage(final String discoveryReadyStateMessage)
    {
        setCellValue(ColumnNames.DiscoveryReadyStateMessage, discoveryReadyStateMessage);
    }

    /**
     * Report the communication state and state message.
     *
     * @param statusCode
     * @param statusMessage
     */
    public void setCommunicationStatus(final String statusCode, final String statusMessage)
    {
        // Sets the code first, then the message. Both are plain cell writes.
        setCommState(statusCode);
        setCommStateMessage(statusMessage);
    }

    /**
     * Every public setter goes through here. If the column's cell is missing, the value is dropped
     * and the error is traced only when general tracing is on.
     */
    private void setCellValue(final ColumnNames colId, final String value)
    {
        try
        {
            latestStatusHdRow.getCell(colId.eval()).setValue(value);
        }
        catch (CellNotFoundException e)
        {
            if (trace.general)
                trace.error(e.getMessage(), e);
        }
    }

    @Override
    public String toString()
    {
        // Serializes only the status row, not the template or the dataset around it.
        return latestStatusHdRow.asPrettyXml();
    }

    /**
     * Each constant's name, returned by eval, is the cell id used in both the template and the
     * status row.
     */
    public enum ColumnNames
    {
        AttemptBus,
        AttemptElement,
        TerminationStatus,
        DevicesToDiscover,
        DevicesDiscovered,
        UserMessage,
        FailureMessage,
        StatusLog,
        MainMessage,
        CommState,
        CommStateMessage,
        DiscoveryReadyStateMessage;

        public String eval()
        {
            return toString();
        }
    }

    /**
     * Fixed status code strings, in pairs for failure and completion with and without data, plus
     * two main-status codes. None of them is used inside this class.
     */
    public static final String canceledOrFailureWithData = "25";
    public static final String canceledOrFailureNoData   = "26";
    public static final String operationCompleteWithData = "50";
    public static final String operationCompleteNoData   = "51";
    public static final String mainStatusNoInitialData   = "70";
    public static final String mainStatusCommFailure     = "71";
}
