/*
 * Serves AJAX requests for the BACnet discovery table. Each query's "command" parameter becomes a
 * Command constant, and the request goes to one WebBACnetDiscoveryManager created for the browser
 * session. The command parameter also carries child parameters, such as repeated "rowId" and
 * "value_id" values and "show_details", which the private helpers read before each manager call.
 * Most commands return the manager's result list as the reply. Changes arrive separately through
 * handleChange and go straight to the manager's applyChanges, and the manager lives until close.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.ajax.payload.XValueChangesetPayload;
import com.callazo.green.web.ajax.payload.XValueQueryPayload;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.discovery.bacnet.WebBACnetDiscoveryManager;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class handles queries and changes for the BACnet discovery table
 */
public class BACnetDiscoveryRegistrant extends CjxRegistrant {
    private static final CJTrace trace = new CJTrace(BACnetDiscoveryRegistrant.class);

    public static final String networkNumber = "networknumber";
    /**
     * Name of the top-level query parameter whose value picks the Command and whose children hold
     * that command's arguments.
     */
    public static final String command = "command";

    //These are the commands accepted in the "command" query parameter
    public enum Command {
        /**
         * Only changedData and initializeData report false from isUserInitiated, so every other
         * command refreshes the navigation timeout in handleQuery.
         */
        changedData{
            @Override
            public boolean isUserInitiated() {return false;}
        },
        initializeData{
            @Override
            public boolean isUserInitiated() {return false;}
        },
        sortData,
        locateDevices,
        locateAllDevices,
        deepScanDevice,
        importDevice,
        importParams,
        downloadDevice,
        downloadExisting,
        downloadParams,
        downloadSchedules,
        downloadBbmd,
        startCurrentTask,
        deleteDevice,
        deletePrograms,
        cancel,
        getRnetConnectionStatus,
        mismatchDetails,
        clearLogs,
        showDetails,
        downloadParamsForce,
        resolveParams,
        importParamsForce;

        public boolean isUserInitiated() {
            return true;
        }
    }

    /**
     * One manager per registrant, fixed to the bacnet_discovery display mode; handleQuery,
     * handleChange and close all act on this same instance.
     */
    WebBACnetDiscoveryManager discoveryManager;

    public BACnetDiscoveryRegistrant(WebBrowserSession session) {
        super(session);
        discoveryManager = new WebBACnetDiscoveryManager(session, WebBACnetDiscoveryManager.DisplayMode.bacnet_discovery);
    }

    /**
     * Handles discovery table queries, dispatched on the command parameter
     */
    @Override
    public List handleQuery(XValueQueryPayload queryPayload) {
        if (trace.general) trace.info("handleQuery: queryPayload=[" + queryPayload.toString() + "]");

        QueryParameters parms = queryPayload.getParms();
        // Command.valueOf needs the value to match a constant name exactly, including case. An
        // unknown name throws IllegalArgumentException here, before the try block below, so that
        // block does not catch it.
        Command discoveyCommand = Command.valueOf(parms.getParameter(command).getValue());
        if (trace.general) trace.info("handleQuery. command=[" + discoveyCommand + "]");

        //Update navigation timeout
        if (discoveyCommand.isUserInitiated()) updateNavigationTimeout();

        try {
            switch (discoveyCommand) {
                case changedData:
                    return discoveryManager.getChangedData();
                case initializeData:
                    // A missing show_details child gives null, and "true".equals(null) is false,
                    // so details are off unless the value is exactly "true". Details and sort are
                    // set before initializeData so the first load uses them.
                    discoveryManager.setDetails("true".equals(getCommandParam(parms, "show_details")));
                    discoveryManager.setSort(getSortOrder(parms));
                    return discoveryManager.initializeData();
                case sortData:
                    discoveryManager.setSort(getSortOrder(parms));
                    return discoveryManager.sortData();
                case locateDevices:
                    return discoveryManager.locateDevices();
                case locateAllDevices:
                    return discoveryManager.locateAllDevices();
                case deepScanDevice:
                    // deepScanDevice maps to checkStatus; the row-id list is empty when the
                    // request has no rowId children.
                    return discoveryManager.checkStatus(getRowIds(parms));
                case importDevice:
                    return discoveryManager.importDevices(getRowIds(parms));
                case downloadDevice:
                    return discoveryManager.downloadDevices(getRowIds(parms));
                case downloadExisting:
                    return discoveryManager.downloadExisting(getRowIds(parms));
                // importParams and downloadParams go to the DoAll variants, while the Force
                // commands call uploadParams and downloadParams(rowIds, true) directly.
                case importParams:
                    return discoveryManager.uploadParamsDoAll(getRowIds(parms));
                case resolveParams:
                    return discoveryManager.resolveParams(getRowIds(parms));
                case importParamsForce:
                    return discoveryManager.uploadParams(getRowIds(parms));
                case downloadParams:
                    return discoveryManager.downloadParamsDoAll(getRowIds(parms));
                case downloadParamsForce:
                    return discoveryManager.downloadParams(getRowIds(parms), true);
                case downloadSchedules:
                    return discoveryManager.downloadSchedules(getRowIds(parms));
                case downloadBbmd:
                    return discoveryManager.downloadBbmd(getRowIds(parms));
                case startCurrentTask:
                    return discoveryManager.startCurrentTasks(getRowIds(parms));
                case deleteDevice:
                    // The delete calls' results are not used here; the reply is the manager's
                    // changed data, fetched after the delete.
                    discoveryManager.deleteDevice(getRowIds(parms));
                    return discoveryManager.getChangedData();
                case deletePrograms:
                    discoveryManager.deletePrograms(getRowIds(parms));
                    return discoveryManager.getChangedData();
                case cancel:
                    return discoveryManager.cancelProcess();
                case getRnetConnectionStatus:
                    // Answered with an empty list without consulting the manager.
                    return Collections.EMPTY_LIST;
                case mismatchDetails:
                    return discoveryManager.getMismatchDetails(getRowIds(parms));
                case clearLogs:
                    return discoveryManager.clearLogs();
                case showDetails:
                    return discoveryManager.resetDetails("true".equals(getCommandParam(parms, "show_details")));
                default:
                    CJProduct.logFault("BACnetDiscoveryRegistrant issued an invalid command. \"" + command + "\"");
            }
            // Reached only after the default branch, since every other case returns.
            return Collections.EMPTY_LIST;
        } catch (RuntimeException e) {
            // A RuntimeException becomes an empty reply when the manager is already closed or the
            // core session reports a ZombieException; any other runtime failure is rethrown to the
            // caller.
            if (discoveryManager.isClosed() || e instanceof CoreDataSession.ZombieException) {
                return Collections.EMPTY_LIST;
            }
            throw e;
        }
    }

    /**
     * wbs is the session held by the superclass; only user-initiated commands reach this call.
     */
    private void updateNavigationTimeout() {
        wbs.navigated();
    }

    /**
     * Applies changes to the discovery table.
     * @see com.callazo.green.web.ajax.registrants.CjxRegistrant#handleChange(com.callazo.green.web.ajax.payload.XValueChangesetPayload)
     */
    @Override
    public List<SimpleXmlStringPayload> handleChange(XValueChangesetPayload changesetPayload) {
    	// The returned list is always empty. A changeset either applies or, on
    	// AbstractDataSourceCallbackException, is only logged; other exceptions propagate.
    	List<SimpleXmlStringPayload> messagePayloads = new ArrayList<SimpleXmlStringPayload>();
        try {
            discoveryManager.applyChanges(changesetPayload.getChangeSet());

        } catch (AbstractDataSourceCallbackException e) {
            trace.error("Failed to set value in bacnet discovery table", e);
        }

        return messagePayloads;
    }

    /**
     * Helper method to get sort order from the query parameters
     */
    public String[] getSortOrder(QueryParameters params) {
        // Sort keys are the "value_id" children of the command parameter, kept in request order.
        // For children "name" then "status" the result is {"name", "status"}, and with none it is
        // an empty array.
        QueryParameter command = params.getParameter("command");
        QueryParameter[] sorts = command.getParameters("value_id");
        String[] sortOrder = new String[sorts.length];
        for (int i = 0; i < sorts.length; i++) {
            sortOrder[i] = sorts[i].getValue();
        }
        return sortOrder;
    }

    /**
     * Helper method to access row ids from the query parameters
     */
    private List<String> getRowIds(QueryParameters params) {

        List<String> values = new ArrayList<String>();
        QueryParameter commandParam = params.getParameter("command");
        // Every "rowId" child becomes one list entry in request order, and duplicates are kept as
        // given.
        QueryParameter[] rowIdParameters = commandParam.getParameters("rowId");
        for (int i = 0; i < rowIdParameters.length; i++) {
            values.add(rowIdParameters[i].getValue());
        }

        return values;
    }

    /**
     * Access a child parameter of the command parameter
     */
    private String getCommandParam(final QueryParameters params, final String param) {
        // Returns null rather than failing when the child is absent, which callers treat as "not
        // true".
        final QueryParameter p = params.getParameter(command).getParameter(param);
        return ( p != null ? p.getValue() : null );
    }

    private boolean getAutoImport(QueryParameters params) {
        QueryParameter rootParameter = params.getParameter(command);
        QueryParameter autoImport = rootParameter.getParameter("AutoImport");
        return autoImport != null ? "true".equals(autoImport.getValue()) : false;
    }

    /**
     * Clean up discovery manager.
     */
    @Override
    public void close() {
        // super.close runs first; the null check guards the manager field before it is closed.
        super.close();
        if (discoveryManager != null) {
            discoveryManager.close();
        }
    }
}
