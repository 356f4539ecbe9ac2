/*
 * Presents event notification definitions as a hierarchical dataset and writes edits of that
 * dataset back into the core node tree. getValue rebuilds the dataset: first clone template rows
 * from the notification clones node, then one row per notification from the event config manager,
 * each with type and source tables, parameter cells and list tables. setValueImpl wraps
 * applyChanges in audit logging, and the dataset then calls the add, update and delete row
 * callbacks. Add and delete queue Change records in a shared list, which commit hands to
 * ChangeWatchContext and empties, so commit must follow the callbacks for their changes to be
 * propagated.
 */
package com.callazo.green.web.events;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.Change;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.event.EventConfigManager;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.core.sched.ScheduleGroupBase;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.cjx.AbstractDataSourceException;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDatasetCell;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.OperationDelete;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.transaction.XmlChangeValue;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.valuebinders.Committer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as both the dataset's row callback target and the Committer that publishes the alarm action
 * changes collected during a change set.
 */
public class NotificationsDatasource extends AbstractEventDatasource implements Committer {
    private final static CJTrace trace = new CJTrace(NotificationsDatasource.class);
    /**
     * Pending Change records; add and delete callbacks append to it, update does not, and only
     * commit empties it.
     */
    List changeNotifications = new ArrayList();

    public NotificationsDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator) {
        super(dataDefinitionTemplate, primAssociator);
    }

    @Override
    protected CoreNode addParameterData(OperationAdd atomicAddTransaction) throws InvalidLocationException, CoreExpressionException {
        // The notifications container is fetched or created at the tree location, so the first add
        // at a location also creates it.
        CoreNode notifications = EventConfigManager.getOrCreateEventNotifications(treeLocation);
        String cloneRefName = atomicAddTransaction.getCloneId();
        // The new notification's name is produced by makeUniqueRefName from the clone id; that
        // name, not the clone id, is used for the node and for the audit entry.
        String uniqueRefName = notifications.makeUniqueRefName(cloneRefName);

        // The template is the node named by the clone id under the notification clones node of the
        // tree location, and it is copied into the notifications container.
        CoreNode clone = treeLocation.evalToNode(RefName.NOTIFICATION_CLONES + "/" + atomicAddTransaction.getCloneId());
        CoreNode notification = CoreNodeUtility.cloneCoreNode(clone, notifications, uniqueRefName);

        auditLog.logAdd(uniqueRefName);

        XmlChangeValue addedValues[] = atomicAddTransaction.getLinearValueList();
        for (int x = 0; addedValues.length > x; x++) {
            XmlChangeValue xmlChangeValue = addedValues[x];
            // A value with a null or empty expression has no node to address inside the new
            // notification, so it is skipped rather than evaluated.
            if (xmlChangeValue.getExpression() == null || xmlChangeValue.getExpression().length() == 0)
                continue;
            CoreNode node = notification.evalToNode(xmlChangeValue.getExpression());
            try {
                // A value that fails to set aborts the remaining values and surfaces as
                // InvalidLocationException; the copied node is left in place.
                setCoreValue(xmlChangeValue, node);
            } catch (CJDataValueException e) {
                throw new InvalidLocationException("Failed to add notifications node", e);
            }
            // Only these clone type and parameter pairs get a value change audit entry, compared
            // case-insensitively; for example emailra with parameters/to is logged, while any
            // other emailra expression is written without an audit entry.
            if (   ("snmpra".equalsIgnoreCase(cloneRefName) && "parameters/trap_number".equalsIgnoreCase(xmlChangeValue.getExpression()))
                || ("printra".equalsIgnoreCase(cloneRefName) && "parameters/printer_name".equalsIgnoreCase(xmlChangeValue.getExpression()))
                || ("runprogramra".equalsIgnoreCase(cloneRefName) && "parameters/command_line".equalsIgnoreCase(xmlChangeValue.getExpression()))
                || ("alphapagerra".equalsIgnoreCase(cloneRefName) && "parameters/to".equalsIgnoreCase(xmlChangeValue.getExpression()))
                || ("alphapagerra".equalsIgnoreCase(cloneRefName) && "parameters/subject".equalsIgnoreCase(xmlChangeValue.getExpression()))
                || ("emailra".equalsIgnoreCase(cloneRefName) && "parameters/to".equalsIgnoreCase(xmlChangeValue.getExpression()))
                || ("emailra".equalsIgnoreCase(cloneRefName) && "parameters/subject".equalsIgnoreCase(xmlChangeValue.getExpression()))
                || ("writepropertyra".equalsIgnoreCase(cloneRefName) && "parameters/value".equalsIgnoreCase(xmlChangeValue.getExpression()))
                || ("dbwritera".equalsIgnoreCase(cloneRefName) && "parameters/dbconnectstring".equalsIgnoreCase(xmlChangeValue.getExpression()))
                || ("filewritera".equalsIgnoreCase(cloneRefName) && "parameters/filename".equalsIgnoreCase(xmlChangeValue.getExpression()))
                || ("popupra".equalsIgnoreCase(cloneRefName) && "parameters/report_text".equalsIgnoreCase(xmlChangeValue.getExpression())))
                auditLog.logValueChange(xmlChangeValue.getExpression(), node.getValueString());
        }
        // The caller uses this node as the parent for inner tables and to find the node that
        // receives the change record.
        return notification;
    }

    @Override
    public HierarchicalDatasetRow addRowCallback(OperationAdd atomicAddTransaction, HierarchicalDatasetTable parentTable)
            throws AbstractDataSourceCallbackException {

        // Order matters: the node must exist before handleInnerTables can fill it, and the change
        // is queued last. Returning null and wrapping every exception with an empty message are
        // how this callback reports its outcome to the dataset.
        try {
            CoreNode parent = addParameterData(atomicAddTransaction);
            handleInnerTables(atomicAddTransaction, parent);
            // Two levels up from the new notification, past its notifications container, is the
            // node that gets the alarm action change.
            updateChangeList(parent.getParent().getParent());
            return null;
        }
        catch (Exception e) {
            throw new AbstractDataSourceCallbackException("", e);
        }
    }

    @Override
    public boolean deleteRowCallback(OperationDelete atomicDeleteTransaction,
                                     HierarchicalDatasetRow currentRow) throws AbstractDataSourceCallbackException {
        // Removes the notification named by the row's ref_name cell under the active node's
        // notifications container, audits it and queues the alarm action change. Any failure
        // becomes a callback exception.
        CoreNode deletedNode = null;

        try {
            CoreNode currentNode = primAssociator.getNode();
            CoreNode changedNode = getActiveNode(currentRow, currentNode);

            CoreNode notifications = changedNode.getExpectedChild(RefName.NOTIFICATIONS);
            // The ref_name cell was written by buildRow, so it must hold the node's reference name
            // for this lookup to succeed.
            deletedNode = notifications.getExpectedChild(currentRow.getCell("ref_name").getValue());
            deletedNode.delete();
            // An emptied container is removed as well, and addParameterData recreates it on the
            // next add.
            if (!notifications.hasChildren())
                notifications.delete();
            // The reference name is read from the deleted node object after delete has run.
            auditLog.logDelete(deletedNode.getReferenceName());
            updateChangeList(changedNode);
            return false;
        } catch (Exception e) {
            throw new AbstractDataSourceCallbackException("Delete failed", e);
        }
    }

    @Override
    public boolean updateRowCallback(OperationUpdate atomicUpdateTransaction,
                                     HierarchicalDatasetRow currentRow)
            throws AbstractDataSourceCallbackException {
        // A null row does nothing and still returns false, the same result as a successful update.
        if(currentRow != null){
            try {
                CoreNode notificationsNode = getActiveNode(currentRow, primAssociator.getNode());
                String parentString = currentRow.getCell("ref_name").getValue();
                CoreNode rowNode = notificationsNode.getExpectedChild(RefName.NOTIFICATIONS).getExpectedChild(parentString);
                XmlChangeValue changedValues[] = atomicUpdateTransaction.getLinearValueList();

                // The update entry is logged before any value entries so that they follow it in
                // the audit log.
                auditLog.logUpdate(rowNode.getReferenceName());
                
                for (int x = 0; changedValues.length > x; x++) {
                    XmlChangeValue xmlChangeValue = changedValues[x];
                    // Unlike the add path, an empty expression is not skipped here and is
                    // evaluated against the row node.
                    CoreNode node = rowNode.evalToNode(xmlChangeValue.getExpression());
                    String oldValue = setCoreValue(xmlChangeValue, node);

                    // now audit
                    if(!node.getFlag(CoreNode.IS_NOT_AUDITED))
                        auditLog.logValueChange(xmlChangeValue.getExpression(), node.getValueString(), oldValue);
                }
                // Inner tables are handled after the scalar values; this path queues no Change
                // record.
                handleInnerTables(atomicUpdateTransaction, rowNode);
            }
            catch (Exception e) {
                trace.error("Change failed", e);
                throw new AbstractDataSourceCallbackException("Change failed", e);
            }
        }
        return false;
    }

    private void updateChangeList(CoreNode rowNode) {
        // Each call adds one record, so repeated edits to one location in a change set produce
        // duplicate records.
        changeNotifications.add(new Change(rowNode.getDbidObject(), ChangeProperty.HAS_ALARM_ACTION));
    }

    @Override
    public void commit(Association assoc){
        // A snapshot is taken and the field cleared before propagating, so the list passed on is
        // not the one that later callbacks append to.
        List changes = new ArrayList(changeNotifications);
        changeNotifications.clear();
        ChangeWatchContext.propertyChanged(changes);
    }

    /**
     * Writes a transaction value into a node and returns what it held before. A schedule_group
     * primitive stores a group node in the TARGET attribute: a non-empty path is resolved with
     * ScheduleGroupBase, an unknown group raises CJDataValueException, and a null or empty path
     * clears the attribute. Other primitives set the value string.
     */
    private String setCoreValue(XmlChangeValue xmlChangeValue, CoreNode node) throws CJDataValueException {
        String oldValue;
        if (xmlChangeValue.getPrimitiveId().equals("schedule_group")) {
            oldValue = node.getAttribute(CoreNode.TARGET);
            String path = xmlChangeValue.getPrimitiveValue();

            if (path != null && path.length() != 0) {
                try {
                    node.setCoreNodeAttribute(CoreNode.TARGET, new ScheduleGroupBase(node.getSession()).getGroup(path));
                } catch (CoreNotFoundException e) {
                    throw new CJDataValueException("Could not find schedule group", e);
                }
            } else {
                node.clearAttribute(CoreNode.TARGET);
            }
        }
        else {
            oldValue = node.getValueString();
            // A node named icon keeps its value, yet its old value is still returned and may be
            // audited by the caller.
            if(!"icon".equals(node.getReferenceName())) {
                // the report text is set without validation
                if("report".equals(node.getReferenceName()))
                    node.setValueString(xmlChangeValue.getPrimitiveValue());
                else
                    node.setValueStringAfterValidation(xmlChangeValue.getPrimitiveValue());
            }
        }
        return oldValue;
    }

    @Override
    public String getValue(Association assoc, QueryParameters qparms) throws CoreExpressionException {
        // The dataset is reset each time, so every call rebuilds the whole XML from the current
        // tree.
        getDatasourceHds().reset();

        // The type and source ids taken from the query parameters filter which notifications are
        // returned.
        Collection types = getAlarmTypeIds(qparms, true);
        Collection sources = getAlarmSourceIds(qparms, true);

        HierarchicalDatasetRow hdr = null;
        int key = 0;

        try {
            EventConfigManager eventConfigManager = EventRequestProcessor.getEventConfigManager(realLocation);
            List notifications = eventConfigManager.getNotifications(types, sources);
            Iterator notificationIterator = notifications.iterator();

            getDatasourceHds().setId("tableId");
            getDatasourceHds().setRecurse(false);

            // Clone rows come from the tree location and are added before any data row, while
            // notifications are fetched for the real location.
            buildClones(treeLocation.evalToNode(RefName.NOTIFICATION_CLONES.toString()));

            while (notificationIterator.hasNext()) {
                CoreNode notification = (CoreNode)notificationIterator.next();
                // Row ids are positional, nd0, nd1 and so on in iteration order, so they do not
                // identify a notification across calls; callbacks use the ref_name cell instead.
                hdr = getDatasourceHds().createRow("nd" + key++);
                hdr.setDelayed(false);
                if (!notification.hasEditPriv()) {
                    // this notification is not editable at this location
                    hdr.setReadOnly(true);
                }
                buildRow(notification, realLocation, hdr, eventConfigManager);
                getDatasourceHds().append(hdr);
            }
        } catch (Exception e) {
            // Any failure while building, including from the config manager, is rethrown as
            // CoreExpressionException with an empty message.
            throw new CoreExpressionException("", e);
        }

        return getDatasourceHds().asPrettyXml();
    }

    @Override
    protected void setValueImpl(Association assoc, XmlChangeSet xmlChangeSet) throws AbstractDataSourceException {
        // The row callbacks run inside applyChanges, so their auditLog calls fall within this
        // logging window; the finally block stops logging even when applyChanges throws.
        try {
            auditLog.startLogging(primAssociator.getCoreDataSession());
            getDatasourceHds().applyChanges(xmlChangeSet);
        } finally {
            auditLog.stopLogging(primAssociator.getCoreDataSession());
        }
    }

    /**
     * One clone row is built per child of the clone location, in sorted order and named by
     * reference name. It is built with clone set to true so that list parameters become clone-only
     * tables, then gets its inner clone tables before being appended to the current table.
     */
    private void buildClones(CoreNode cloneLocation) {
        HierarchicalDatasetRow hdr = null;
        List notifClones = cloneLocation.getSortedChildren();
        Iterator notifications = notifClones.iterator();

        while (notifications.hasNext()) {
            CoreNode notification = (CoreNode)notifications.next();
            hdr = getDatasourceHds().createCloneRow(notification.getReferenceName());
            buildRow(notification, hdr, true);
            buildInnerCloneTables(hdr);
            getDatasourceHds().getCurrentTable().appendClone(hdr);
        }
    }

    /**
     * The treeLocation parameter hides the field of the same name, so the category and path checks
     * below use the location passed in by getValue. Type and source tables are appended before the
     * parameter cells.
     */
    private void buildRow(
            CoreNode notification, CoreNode treeLocation, HierarchicalDatasetRow hdr, EventConfigManager eventConfigManager) {
        HierarchicalDatasetCell notificationCell = null;
        HierarchicalDatasetTable types = null;
        HierarchicalDatasetTable sources = null;

        CoreNode typesNode = notification.getExpectedChild("limit_to_types");
        CoreNode sourcesNode = notification.getExpectedChild("limit_to_sources");

        types = getDatasourceHds().createTable();
        types.setId("types");
        sources = getDatasourceHds().createTable();
        sources.setId("sources");

        buildInnerTables(typesNode, types);
        hdr.append(types);

        buildInnerTables(sourcesNode, sources);
        hdr.append(sources);

        buildRow(notification, hdr, false);

        String text;
        // for locations in category 1024, add the alarm and return text
        if (treeLocation.isInCategory(1024)) {
            // The alarm and return text cells are added only when the text is non-empty, and they
            // are read-only.
            text = eventConfigManager.getNotificationAlarmText(notification);
            if (text.length() != 0) {
                notificationCell = getDatasourceHds().createCell("alarm_text");
                notificationCell.setValue(text);
                notificationCell.setDelayed(false);
                notificationCell.setReadOnly(true);
                hdr.append(notificationCell);
            }
            text = eventConfigManager.getNotificationReturnText(notification);
            if (text.length() != 0) {
                notificationCell = getDatasourceHds().createCell("return_text");
                notificationCell.setValue(text);
                notificationCell.setDelayed(false);
                notificationCell.setReadOnly(true);
                hdr.append(notificationCell);
            }
        }
        // The location cells are added when the location's path does not occur within the
        // notification's path; for example, location /a/b and a notification under /a/x gets cells
        // naming /a/x's owner.
        if (notification.getPath().indexOf(treeLocation.getPath()) < 0) {
            notificationCell = getDatasourceHds().createCell("location");
            // The grandparent of the notification, past its notifications container, is the owning
            // location; both its display path and its raw path are shown.
            notificationCell.setValue(notification.getParent().getParent().getDisplayPath());
            notificationCell.setDelayed(false);
            notificationCell.setReadOnly(true);
            hdr.append(notificationCell);

            notificationCell = getDatasourceHds().createCell("full_path");
            notificationCell.setValue(notification.getParent().getParent().getPath());
            notificationCell.setDelayed(false);
            notificationCell.setReadOnly(true);
            hdr.append(notificationCell);
        }
    }

    private void buildRow(CoreNode notification, HierarchicalDatasetRow hdr, boolean clone) {
        // Builds the cells shared by data and clone rows: one per parameter, then def_name and
        // ref_name, then the common property cells when the notification has an alarm_type child.
        CoreNode parameters = notification.getExpectedChild("parameters");
        List children = parameters.getSortedChildren();
        Iterator childrenIterator = children.iterator();
        CoreNode child;

        // add a cell for each notifier parameter
        while (childrenIterator.hasNext()) {
            child = (CoreNode)childrenIterator.next();
            addCell(child, hdr, notification, clone);
        }

        HierarchicalDatasetCell notificationCell = null;

        // add the definition and name to the row
        notificationCell = getDatasourceHds().createCell("def_name");
        notificationCell.setValue(
                notification.getAttribute(CoreNode.DEFINITION));
        notificationCell.setDelayed(false);
        hdr.append(notificationCell);
        notificationCell = getDatasourceHds().createCell("ref_name");
        // deleteRowCallback and updateRowCallback look up the notification by this cell's value.
        notificationCell.setValue(notification.getReferenceName());
        notificationCell.setDelayed(false);
        hdr.append(notificationCell);
        // if the alarm type exists then add these cells
        if (notification.hasChild("alarm_type")) {
            addCommonPropertiesCell(notification, "alarm_type", "alarm_type", hdr);
            addCommonPropertiesCell(notification, "delay_time", "delay_time", hdr);
            addCommonPropertiesCell(notification, "delay_type", "delay_type", hdr);
            addCommonPropertiesCell(notification, "schedule_group", "schedule_group", hdr);
            addCommonPropertiesCell(notification, "schedule_state", "schedule_state", hdr);
        }
    }

    private HierarchicalDatasetCell addCommonPropertiesCell(
            CoreNode notification, String primId, String referenceName, HierarchicalDatasetRow hdr) {
        // The cell's expression is the bare reference name, which the update path evaluates
        // against the notification node. Its value is filled only when the child exists, and the
        // cell is always editable.
        HierarchicalDatasetCell notificationCell = getDatasourceHds().createCell(primId);

        CoreNode cellNode = notification.getExpectedChild(referenceName);
        notificationCell.setExpression(referenceName);

        if (notification.hasChild(referenceName)) {
            if (primId.equals("schedule_group")) {
                String targetName = null;
                try {
                    // A schedule group is shown by its group path; with no target the value stays
                    // null, and the cell is marked as allowing null.
                    CoreNode group = cellNode.getCoreNodeAttribute(CoreNode.TARGET);
                    targetName = new ScheduleGroupBase(group.getSession()).getGroupPath(group);
                } catch (CoreNotFoundException e) {
                    // no target is set - this is ok
                }
                notificationCell.setValue(targetName);
                notificationCell.setAllowNull("true");
            } else
                notificationCell.setValue(cellNode.getValueString());
        }
        notificationCell.setDelayed(false);
        notificationCell.setReadOnly(false);
        addRestrictionsToCell(cellNode, notificationCell);
        hdr.append(notificationCell);
        return notificationCell;
    }

    private void addRestrictionsToCell(CoreNode node, HierarchicalDatasetCell cell) {
        // Minimum and maximum are copied as the node's raw attribute strings, unparsed.
        cell.setMinimum(node.getAttribute(CoreNode.MINIMUM));
        cell.setMaximum(node.getAttribute(CoreNode.MAXIMUM));
    }

    private void addCell(CoreNode notificationValue, HierarchicalDatasetRow hdr,
                         CoreNode rowNode, boolean clone) {

        // node type 503 holds a list of items
        if (!notificationValue.hasChildren() && notificationValue.getNodeType() != 503)
            buildCell(notificationValue, notificationValue.getReferenceName(), hdr, rowNode); //build the base cell
        else if (notificationValue.getNodeType() == 503) {
            // For a clone row the list's item child is the template, and only a clone row is
            // built, with no data rows.
            if (clone) {
                HierarchicalDatasetTable table = getDatasourceHds().createTable();
                table.setId(notificationValue.getReferenceName());
                buildListInnerTableClone(notificationValue.getExpectedChild("item"), table);
                hdr.append(table);
            }
            else
                buildListInnerTable(notificationValue, hdr);
        }
        else {
            addRecurciveCells(notificationValue, hdr, notificationValue.getReferenceName(), rowNode);
        }
    }

    /**
     * Names are joined with no separator; for example, a parameter smtp with child server gives a
     * cell named smtpserver, and a further child port would give smtpserverport.
     */
    private void addRecurciveCells(CoreNode recurseMe, HierarchicalDatasetRow hdr, String prefix, CoreNode rowNode) {
        List children = recurseMe.getSortedChildren();
        Iterator childIter = children.iterator();
        while (childIter.hasNext()) {
            CoreNode node = (CoreNode)childIter.next();
            String thePrefix = prefix + node.getReferenceName();
            if (node.hasChildren())
                addRecurciveCells(node, hdr, thePrefix, rowNode);
            else
                buildCell(node, thePrefix, hdr, rowNode);

        }
    }

    private void buildCell(
            CoreNode notification, String name, HierarchicalDatasetRow hdr, CoreNode rowNode) {
        HierarchicalDatasetCell notificationCell = null;
        notificationCell = getDatasourceHds().createCell(name);
        notificationCell.setValue(notification.getValueString());
        // The expression is the path relative to the notification node, which is the node
        // addParameterData and updateRowCallback evaluate expressions against.
        notificationCell.setExpression(notification.getRelativePath(rowNode));
        notificationCell.setDelayed(false);
        hdr.append(notificationCell);
    }

    /**
     * Builds a table of list items. If the list's DEFINITION attribute resolves, each child of the
     * definition becomes a clone row; otherwise the first item serves as the clone template. Each
     * item with children becomes a data row.
     */
    protected void buildListInnerTable(CoreNode list, HierarchicalDatasetRow parentRow) {

        HierarchicalDatasetTable table = getDatasourceHds().createTable();
        table.setId(list.getReferenceName());

        HierarchicalDatasetRow hdr = null;
        HierarchicalDatasetCell cell = null;


        boolean builtClone = false;
        try {
            Iterator iterator = list.getCoreNodeAttribute(CoreNode.DEFINITION).getSortedChildren().iterator();
            while (iterator.hasNext())
                buildListInnerTableClone((CoreNode) iterator.next(), table);
            // The flag is set whenever the definition resolves, even one with no children, in
            // which case the table gets no clone row at all.
            builtClone = true;
        } catch (CoreNotFoundException e) {
            // ok, we simply will skip this
        }

        Iterator items = list.getSortedChildren().iterator();
        while (items.hasNext()) {
            CoreNode node = (CoreNode)items.next();

            // without a definition, the first item serves as the clone template
            if (!builtClone) {
                buildListInnerTableClone(node, table);
                builtClone = true;
            }

            // Row ids combine parent dbid and item name; for example, parent dbid 42 and item i1
            // give x42_i1.
            hdr = table.createRow("x" + node.getParentDbid() + "_" + node.getReferenceName());

            // An item without children produces no data row, although it may still have been used
            // as the clone template.
            if (node.hasChildren()) {

                Iterator children = node.getSortedChildren().iterator();
                while (children.hasNext()) {
                    CoreNode child = (CoreNode)children.next();
                    CoreNode target = null;

                    cell = getDatasourceHds().createCell(child.getReferenceName());

                    // node type 3 references another node through its target
                    if (child.getNodeType() == 3) {
                        try {
                            // A reference whose target cannot be resolved is skipped before
                            // anything is appended, so the row loses that column entirely.
                            target = child.getCoreNodeAttribute(CoreNode.TARGET);
                        } catch (CoreNotFoundException e) {
                            continue;
                        }

                        HierarchicalDatasetCell displayCell = null;
                        displayCell = getDatasourceHds().createCell("dsp_only");
                        // The value cell holds the raw TARGET attribute for editing, while the
                        // read-only dsp_only cell, appended first, shows the target's display
                        // name.
                        cell.setValue(child.getAttribute(CoreNode.TARGET));
                        cell.setExpression(child.getRelativePath(node));

                        displayCell.setValue(target.getDisplayName());
                        displayCell.setReadOnly(true);
                        displayCell.setDelayed(false);
                        hdr.append(displayCell);
                    } else {
                        cell.setValue(child.getValueString());
                        cell.setExpression(child.getRelativePath(node));
                    }
                    hdr.append(cell);
                }
                table.append(hdr);
            }
        }
        parentRow.append(table);
    }

    /**
     * Clone cells are created empty, one per child of the template. A type 3 child is preceded by
     * an empty read-only dsp_only cell, matching the data row layout. A template without children
     * yields a clone row that is never appended to the table.
     */
    private void buildListInnerTableClone(CoreNode node, HierarchicalDatasetTable table) {
        HierarchicalDatasetRow cloneRow = null;
        HierarchicalDatasetCell cloneCell = null;

        cloneRow = table.createCloneRow(node.getReferenceName());
        Iterator children;
        if (node.hasChildren()) {
            children = node.getSortedChildren().iterator();
            while (children.hasNext()) {
                CoreNode child = (CoreNode)children.next();
                cloneCell = getDatasourceHds().createCell(child.getReferenceName());

                if (child.getNodeType() == 3) {
                    HierarchicalDatasetCell displayCell = null;
                    displayCell = getDatasourceHds().createCell("dsp_only");
                    displayCell.setReadOnly(true);
                    cloneRow.append(displayCell);
                }
                cloneRow.append(cloneCell);
            }
            table.appendClone(cloneRow);
        }
    }

}
