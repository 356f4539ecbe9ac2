/*
 * Lists the wizard's post-import conflicts as hierarchical dataset rows and applies the user's
 * edits that resolve them. getValue rebuilds the dataset from the wizard's LibraryInfo on every
 * call, optionally keeping only one severity level. Each row stores its ImportConflict in a map
 * entry. Conflicts that can be resolved get an extra editable cell named by the conflict code.
 * updateRowCallback uses that name to route each edited value to a setter for the conflict's core
 * node, then stores the outcome in updateFailed, which validate returns.
 */
package com.callazo.green.web.wizards.clipping;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;
import com.callazo.green.controller.proxy.ImportConflict;
import com.callazo.green.controller.proxy.LibraryInfo;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNetworkUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.proxy.ProxyConflictConstant;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.AbstractDataSourceException;
import com.callazo.green.web.cjx.CellNotFoundException;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetCell;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.LinearHdsMapEntry;
import com.callazo.green.web.cjx.data.LinearMapEntryId;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.transaction.XmlChangeValue;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsg;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;
import com.callazo.green.web.wizards.WebWizard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClippingConflictsDatasource extends AbstractDataSource {
    /**
     * Wizard of the current browser session, looked up once in the constructor; it supplies the
     * conflicts and records the active severity filter.
     */
    private ClippingImportWebWizard wizard;

    public static final String ISSUE_FIELD = "issue";
    public static final String IMPORTED_NODE_FIELD = "importedNode";
    public static final String DETAILS_FIELD = "details";
    public static final String ID_PREFIX = "conflict";

    public ClippingConflictsDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primBinder) {
        super(dataDefinitionTemplate, primBinder);
        // The wizard is found through the browser session behind the associator's core data
        // session, and the cast requires it to be a ClippingImportWebWizard.
        wizard = (ClippingImportWebWizard)WebWizard.getInstance((WebBrowserSession)primBinder.getCoreDataSession().getUserSession());
    }

    public String getValue(Association assoc) throws CoreExpressionException
    {
        return this.getValue(assoc, null);
    }

    /**
     * Builds the XML the client receives; the query parameters are read only for "filter", so a
     * null qparms lists every conflict at level 0.
     */
    public String getValue(Association assoc, QueryParameters qparms) throws CoreExpressionException
    {
        LibraryInfo libraryInfo = wizard.getLibraryContainer();
        HierarchicalDataset hds = getDatasourceHds();
        ensureEditability(assoc);

        // Clearing the dataset first means each call rebuilds the rows from the current conflict
        // list instead of adding to the rows from an earlier call.
        hds.reset();
        hds.setRecurse(false);
        QueryParameter filterParam = null;
        if (qparms != null) {
            filterParam = qparms.getParameter("filter");
        }

        // Counts only the rows that are emitted, so row ids stay consecutive after filtering and
        // do not index into the conflict list.
        int currentIndex = 0;
        List list = libraryInfo.getPostConflicts().getConflicts();
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            ImportConflict conflict = (ImportConflict)iter.next();
            ProxyConflictConstant code = conflict.getCode();
            int level = ProxyConflictConstant.getImportSeverityLevel(code);
            int filterCode;
            // A missing, null or empty filter gives 0, and a non-numeric filter makes
            // Integer.parseInt throw out of getValue.
            if(filterParam != null && filterParam.getValue() != null && !"".equalsIgnoreCase(filterParam.getValue()))
                filterCode = Integer.parseInt(filterParam.getValue());
            else
                filterCode = 0;
            wizard.setPostImportFilter(filterCode);
            // A negative filter keeps every conflict; otherwise only an exact level match stays,
            // e.g. filter "2" skips a level 1 conflict and keeps a level 2 one.
            if(filterCode >= 0 && filterCode != level)
                continue;
            HierarchicalDatasetRow conflictRow = null;
            conflictRow = hds.createRow(ID_PREFIX + currentIndex++);
            LinearMapEntryId mapEntryId = new LinearMapEntryId(conflictRow.getId());
            // The map entry carries the conflict itself so updateRowCallback can recover it from
            // the row without searching the list.
            LinearHdsMapEntry entry = new ConflictLinearHdsMapEntry(mapEntryId, conflict);
            conflictRow.setDataSourceMapping(entry);
            HierarchicalDatasetCell issueCell = hds.createCell(ISSUE_FIELD);
            HierarchicalDatasetCell importedNodeCell = hds.createCell(IMPORTED_NODE_FIELD);
            HierarchicalDatasetCell detailsCell = hds.createCell(DETAILS_FIELD);
            issueCell.setValue(conflict.getUserMessage());
            // A conflict without a core node shows an empty imported-node cell and never gets a
            // resolution cell.
            importedNodeCell.setValue(conflict.getCoreNode() == null ? "" : conflict.getCoreNode().getDisplayName());
            detailsCell.setValue(conflict.getDetails());
            conflictRow.append(issueCell).append(importedNodeCell).append(detailsCell);
            if(isConflictResolvable(conflict))
                conflictRow.append(createConflictResolutionCell(conflict));
            hds.append(conflictRow);
        }

        return hds.asPrettyXml();
    }

    /**
     * Make sure that the assoc is ready for editing
     *
     * @param assoc
     */
    private void ensureEditability(Association assoc) {
        // Only a PrimitiveAssociation whose node path equals "/trees/config", ignoring case, is
        // made writable, and only if it is not writable already.
        if (assoc instanceof PrimitiveAssociation) {
            PrimitiveAssociation primAssoc = (PrimitiveAssociation)assoc;
            if ("/trees/config".equalsIgnoreCase(primAssoc.getNode().getPath()) && (!primAssoc.isWritable())) {
                primAssoc.setWritable();
            }
        }
    }

    private boolean isConflictResolvable(ImportConflict conflict) {
        ProxyConflictConstant code = conflict.getCode();
        // The non-null core node check matters because createConflictResolutionCell and the
        // setters dereference it. Other codes are shown as read-only rows.
        return conflict.getCoreNode() != null
                && (code == ProxyConflictConstant.REFERENCE_NAME
                    || code == ProxyConflictConstant.SITE_NUMBER
                    || code == ProxyConflictConstant.NETWORK_NUMBER
                    || code == ProxyConflictConstant.DEVICE_ID
                    || code == ProxyConflictConstant.MAC_ADDRESS);
    }

    private HierarchicalDatasetCell createConflictResolutionCell(ImportConflict conflict) {
        ProxyConflictConstant code = conflict.getCode();
        // The cell is named by code.toString(), which is the primitive id that updateRowCallback
        // compares to choose a setter.
        HierarchicalDatasetCell conflictCell = getDatasourceHds().createCell(code.toString());
        addRestrictionsToCell(conflictCell, conflict.getCoreNode());
        // Seeds the cell with the node's current value for the conflicting field; the device id
        // code reads INSTANCE_NUMBER.
        if (code == ProxyConflictConstant.REFERENCE_NAME)
            conflictCell.setValue(conflict.getCoreNode().getReferenceName());
        else if (code == ProxyConflictConstant.SITE_NUMBER)
            conflictCell.setValue(conflict.getCoreNode().getAttribute(CoreNode.SITE_NUMBER));
        else if (code == ProxyConflictConstant.NETWORK_NUMBER)
            conflictCell.setValue(conflict.getCoreNode().getAttribute(CoreNode.NETWORK_NUMBER));
        else if (code == ProxyConflictConstant.DEVICE_ID)
            conflictCell.setValue(conflict.getCoreNode().getAttribute(CoreNode.INSTANCE_NUMBER));
        else if (code == ProxyConflictConstant.MAC_ADDRESS)
            conflictCell.setValue(conflict.getCoreNode().getAttribute(CoreNode.MAC_ADDRESS));
        return conflictCell;
    }

    protected void setValueImpl(Association assoc, XmlChangeSet changeSetFromClient) throws AbstractDataSourceException {
        // Applies the client's change set to the dataset built by getValue.
        getDatasourceHds().applyChanges(changeSetFromClient);
    }

    public boolean updateRowCallback(OperationUpdate update, HierarchicalDatasetRow currentRow) throws AbstractDataSourceCallbackException {
        // Resetting to VALID before any change is handled means validate reports only the outcome
        // of the latest update.
        updateFailed = ValidationDetails.VALID;
        // The cast relies on the row having been created by getValue with a
        // ConflictLinearHdsMapEntry.
        ImportConflict conflict = ((ConflictLinearHdsMapEntry)currentRow.getDataSourceMapping()).conflict;
        XmlChangeValue[] updatedCells = update.getLinearValueList();
        for (int i=0; i<updatedCells.length; i++) {
            XmlChangeValue change = updatedCells[i];
            String code = change.getPrimitiveId();
            String value = change.getPrimitiveValue();
            try {
                // The node is cast to the type that each code's setter needs, such as CoreSiteNode
                // for SITE_NUMBER.
                if (code.equals(ProxyConflictConstant.REFERENCE_NAME.toString()))
                    setReferenceName(conflict.getCoreNode(), value);
                else if (code.equals(ProxyConflictConstant.SITE_NUMBER.toString()))
                    setSiteNumber((CoreSiteNode)conflict.getCoreNode(), value);
                else if (code.equals(ProxyConflictConstant.NETWORK_NUMBER.toString()))
                    setNetworkNumber((CoreNetwork)conflict.getCoreNode(), value);
                else if (code.equals(ProxyConflictConstant.DEVICE_ID.toString()))
                    setDeviceId((CoreHWDevice)conflict.getCoreNode(), value);
                else if (code.equals(ProxyConflictConstant.MAC_ADDRESS.toString()))
                    setMacAddress((CoreHWDevice)conflict.getCoreNode(), value);
                // Runs only if the setter did not throw, so a rejected value neither reaches the
                // conflict nor refreshes the details cell.
                conflict.setNewValue(value);
                updateDetails(currentRow, conflict);
            } catch (AbstractDataSourceCallbackException e) {
                List<JscriptMsg> errorHandler = new ArrayList<JscriptMsg>();
                // Each failing cell replaces updateFailed, so when several cells fail only the
                // last message reaches the client, addressed to this row's id.
                errorHandler.add(new JscriptSimple("handleError(\"" + currentRow.getId() + "\", \"" + CJIO.js(e.getMessage()) + "\");"));
                updateFailed = new ValidationDetails(errorHandler);
            }
        }
        // This datasource's id is reported as changed after every update, whether or not a cell
        // failed.
        List changed = new ArrayList();
        changed.add(getDatasourceId());
        ((PrimitiveBinder)getAssociator()).changedPrimIds(changed);
        // Always returns true; a failure is reported through validate instead.
        return true;
    }

    private void updateDetails(HierarchicalDatasetRow currentRow, ImportConflict conflict) {
        try {
            // Both the details cell and the row are flagged as changed so the refreshed details
            // are marked as modified. A row without a details cell is skipped without a message.
            currentRow.getCell(DETAILS_FIELD).setValue(conflict.getDetails()).setChanged(true);
            currentRow.setChanged(true);
        } catch (CellNotFoundException e) {

        }
    }

    /**
     * Written by updateRowCallback and read by validate, so validate returns the result of the
     * most recent update for any association or value.
     */
    ValidationDetails updateFailed = ValidationDetails.VALID;
    public ValidationDetails validate(Association assoc, String value) {
        return updateFailed;
    }

    private void setReferenceName(CoreNode node, String value) throws AbstractDataSourceCallbackException {
        // An unchanged name returns at once; otherwise a successful lookup of the name under the
        // parent means it is already in use.
        if (value.equals(node.getReferenceName()))
            return;
        try {
            node.getParent().evalToNode(value);
            throw new AbstractDataSourceCallbackException("Reference name " + value + " is not unique for " + node.getParent());
        } catch (CoreExpressionException e) {
            // The CoreExpressionException from the failed lookup is the signal that the name is
            // free.
            node.setReferenceName(value);
        }
    }

    /**
     * Turns bad input into a callback exception with a readable message, e.g. ("Site number",
     * "12a") gives "Site number 12a is not a number".
     */
    private int parseNumber(String label, String value) throws AbstractDataSourceCallbackException {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new AbstractDataSourceCallbackException(label + " " + value + " is not a number", e);
        }
    }

    private void setSiteNumber(CoreSiteNode site, String value) throws AbstractDataSourceCallbackException {
        // Non-numeric input is reported as a per-row error by the callback.
        int siteNumber = parseNumber("Site number", value);
        // An unchanged number returns without a uniqueness check or a write.
        if (siteNumber == site.getIntAttribute(CoreNode.SITE_NUMBER))
            return;
        if (CoreSiteNode.isUniqueSiteNumber(site.getSession(), siteNumber))
            site.setIntAttribute(CoreNode.SITE_NUMBER, siteNumber);
        else
            throw new AbstractDataSourceCallbackException("Site number " + value + " is not unique for " + site);
    }

    private void setNetworkNumber(CoreNetwork network, String value) throws AbstractDataSourceCallbackException {
        int networkNumber = parseNumber("Network number", value);
        // An unchanged number returns early. Otherwise validity is judged against the session,
        // node type, the network itself and its port identifier.
        if (networkNumber == network.getNetworkNumber())
            return;
        if (CoreNetworkUtility.isValidNetworkNumber(network.getSession(), network.getNodeType(), networkNumber, network, network.getPortIdentifier()))
            network.setNetworkNumber(networkNumber);
        else
            throw new AbstractDataSourceCallbackException("Network number " + value + " is not unique for " + network);
    }

    private void setDeviceId(CoreHWDevice device, String value) throws AbstractDataSourceCallbackException {
        int deviceId = parseNumber("Device Id", value);
        // An unchanged id returns early; otherwise the number must be unique in the device's
        // session before it is written.
        if (deviceId == device.getDeviceNumber())
            return;
        if (CoreHWDevice.isUniqueDeviceNumber(device.getSession(), deviceId))
            device.setDeviceNumber(deviceId);
        else
            throw new AbstractDataSourceCallbackException("Device Id " + value + " is not unique for " + device);
    }

    private void setMacAddress(CoreHWDevice device, String value) throws AbstractDataSourceCallbackException {
        // The text is compared as given, so a value differing only in letter case still goes
        // through validation.
        if (value.equals(device.getAttribute(CoreNode.MAC_ADDRESS)))
            return;
        // The parent is cast to CoreNetwork because validity depends on that network's media type.
        CoreNetwork network = (CoreNetwork)device.getParent();
        try {
            if (CoreNetworkUtility.isValidMacAddress(value, network.getMediaType()))
                device.setAttribute(CoreNode.MAC_ADDRESS, value);
            else throw new AbstractDataSourceCallbackException("Mac Address " + value + " is not valid for " + device);
        } catch (CJDataValueException e) {
            // A CJDataValueException from checking or setting the address becomes a callback
            // exception, so the user sees it as an error on this row.
            throw new AbstractDataSourceCallbackException("Failed to set Device Id", e);
        }
    }

    /**
     * One helper per datasource, used only to read a node's numeric limits.
     */
    ControlDataAccessHelper dataAccessHelper = new ControlDataAccessHelper();

    /**
     * Copies the node's numeric limits, resolution, precision, length, charset and null rule onto
     * the cell so the client can check input before sending it.
     */
    private void addRestrictionsToCell(HierarchicalDatasetCell cell, CoreNode node) {
        ControlDataAccessHelper.NumberRestrictions restrictions = dataAccessHelper.getNumberRestrictions(node);
        cell.setMinimum(restrictions.primitiveMinimum);
        cell.setMaximum(restrictions.primitiveMaximum);
        cell.setResNumerator(restrictions.primitiveResNum);
        cell.setResDenominator(restrictions.primitiveResDenom);
        cell.setResTolerance(restrictions.primitiveResTolerance);
        cell.setPrecision(restrictions.primitivePrecision);
        cell.setMaxLength(node.getAttribute(CoreNode.MAXLENGTH));
        cell.setCharset(node.getAttribute(CoreNode.CHARSET));
        cell.setAllowNull(node.getAttribute(CoreNode.ALLOWNULL));
    }

    /**
     * Row mapping that also holds the conflict shown by that row.
     */
    private static class ConflictLinearHdsMapEntry extends LinearHdsMapEntry {
        public ImportConflict conflict;

        private ConflictLinearHdsMapEntry(LinearMapEntryId mapEntryId, ImportConflict conflict) {
            super(mapEntryId);
            this.conflict = conflict;
        }
    }
}
