/*
 * Keeps a hierarchical web table of network task groups and their tasks in step with a
 * NetworkTaskGroupList taken from the factory. Listener callbacks (add, replaced, update) and
 * expand/collapse edits lead into the updateRow overloads, which add or delete rows in a
 * DataEntryDataSource and raise the changed flag. getTableString returns the whole sorted table
 * and clears pending changes, so later getTableChanges calls return only the differences since
 * then. Expanded group ids are kept in expandedGroups and decide which task rows are shown. Row
 * work is synchronized on tableData.
 */
package com.callazo.green.web.discovery.tasks;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.core.download.DownloadTaskMasker;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkTaskListener;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.ui.Closeable;
import com.callazo.green.web.cjx.DataSetListener;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.OperationDelete;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.transaction.XmlChangeValue;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.DataEntryDataSource;
import com.callazo.green.web.data.GenericContentHandler;
import com.callazo.green.web.data.GenericDataEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class NetworkTaskTableData implements Closeable, NetworkTaskListener {
    private static final CJTrace trace = new CJTrace(NetworkTaskTableData.class);

    public static final String TABLE_NAME = "tasks";

    /**
     * Backing table; it is also the monitor for every synchronized block in this class, including
     * the callback's row lookup.
     */
    private DataEntryDataSource tableData;
    private NetworkTaskGroupList groupList;
    NetworkTaskItemFactory factory;

    /**
     * Set by initialize and cleared by close; isClosed reports its negation.
     */
    private boolean initialized;
    /**
     * Raised on every row add or delete and lowered when either table getter returns; while it is
     * false, getTableChanges skips the data source and returns an empty CHANGES element.
     */
    private boolean changed;

    // should keep track of expand/collapse state (for expanded rows and child rows)
    private Set<NetworkTaskId> expandedGroups = new HashSet<NetworkTaskId>();

    /**
     * Localized text from the "network-messages" bundle, looked up with keys built from enum names
     * such as "NetworkWaitState_" plus a state name.
     */
    private PropertyResource resource;

    /**
     * Registers one content handler per table column, the edit callback and a sorter per column,
     * then fills the table from the group list through initialize.
     */
    public NetworkTaskTableData(NetworkTaskItemFactory factory, final Locale locale) {
        this.factory = factory;
        groupList = factory.getGroupList();

        resource = new PropertyResource(locale, "network-messages");

        List<GenericContentHandler> tableHandlers = new ArrayList<GenericContentHandler>();
        tableHandlers.add(new GenericContentHandler(NetworkTaskAttribute.STATE_DISPLAY.attr()));
        tableHandlers.add(new GenericContentHandler(NetworkTaskAttribute.STATE_DETAILS.attr()));
        tableHandlers.add(new GenericContentHandler(NetworkTaskAttribute.SORT.attr()));
        tableHandlers.add(new GenericContentHandler(NetworkTaskAttribute.IS_NETWORK.attr()));
        // Only group rows set IS_NETWORK to "true", so only they allow the expanded flag to be
        // edited; task rows set it to "false".
        tableHandlers.add(new GenericContentHandler(NetworkTaskAttribute.IS_EXPANDED.attr()) {
            @Override
            public boolean isEditable(final DataEntry entry) {
                return "true".equals(entry.getAttribute(NetworkTaskAttribute.IS_NETWORK.attr()));
            }
        });
        tableHandlers.add(new GenericContentHandler(NetworkTaskAttribute.MODEL.attr()));
        tableHandlers.add(new GenericContentHandler(NetworkTaskAttribute.GROUP_ID.attr()));
        tableHandlers.add(new GenericContentHandler(NetworkTaskAttribute.LOCATION.attr()));

        // dataset change listener; only expand/collapse updates are handled
        DataSetListener changer = new DataSetListener() {
            // Client-side row adds and deletes are not acted on: the add callback returns no row
            // and the delete callback returns false.
            public HierarchicalDatasetRow addRowCallback(OperationAdd atomicAddTransaction, HierarchicalDatasetTable parentTable) {
                return null;
            }

            public void changesCompleteCallback(XmlChangeSet changesApplied, HierarchicalDatasetTable table) {
            }

            public boolean deleteRowCallback(OperationDelete atomicDeleteTransaction, HierarchicalDatasetRow currentRow) {
                return false;
            }

            // Maps the edited row back to its NetworkTaskId and throws if the row is unknown; of
            // the changed values, only IS_EXPANDED has an effect.
            public boolean updateRowCallback(OperationUpdate atomicUpdateTransaction, HierarchicalDatasetRow currentRow) throws AbstractDataSourceCallbackException {
                NetworkTaskId id;
                synchronized (tableData) {
                    id = (NetworkTaskId) tableData.getEntryIdForRow(currentRow.getId());
                }
                if (id == null)
                    throw new AbstractDataSourceCallbackException("Could not find entry in device table for row " + currentRow.getId());
                List<XmlChangeValue> changeValues = Arrays.asList(atomicUpdateTransaction.getLinearValueList());
                for (XmlChangeValue changeValue : changeValues) {
                    NetworkTaskAttribute attribute = NetworkTaskAttribute.valueOf(changeValue.getPrimitiveId());
                    if (attribute == NetworkTaskAttribute.IS_EXPANDED) {
                        // Any value other than exactly "true" counts as a collapse.
                        boolean expanded = "true".equals(changeValue.getPrimitiveValue());
                        setExpandedById(id, expanded);
                    }
                }
                return true;
            }
        };


        tableData = new DataEntryDataSource(TABLE_NAME, changer, tableHandlers, true);

        // The same comparator instance serves every column key registered above.
        Comparator stringComparator = new StringWithNumbersComparator(locale);
        for (GenericContentHandler tableHandler : tableHandlers)
            tableData.getTable().addSorter(tableHandler.getKey(), stringComparator);

        tableData.getTable().setCurrentSortOrderAscending();
        // The default order is ascending on SORT: a group row holds its priority, for example "3",
        // and its task rows hold "3_1", "3_2", so task keys share their group's prefix.
        tableData.getTable().setCurrentSort(new String[]{NetworkTaskAttribute.SORT.toString()});

        initialize();
    }

    /**
     * A null group is ignored and an unchanged state does nothing. Otherwise the group row and all
     * of its task rows are rebuilt, because isTaskShown depends on whether the group is expanded.
     */
    public void setExpanded(NetworkTaskGroup group, boolean expanded) {
        if (group == null)
            return;

        boolean changed = (expanded != expandedGroups.contains(group.getId()));

        if (changed) {
            if (expanded) {
                if (trace.general) trace.info("Expanding " + group.getId());
                expandedGroups.add(group.getId());
            } else {
                if (trace.general) trace.info("Collapsing " + group.getId());
                expandedGroups.remove(group.getId());
            }
            updateRowAndTasks(group);
        }

    }

    /**
     * Used by the edit callback; if no group has this id, the CJException is swallowed and the
     * edit is dropped.
     */
    private void setExpandedById(NetworkTaskId id, boolean expanded) {
        try {
            setExpanded(getTaskGroupById(id), expanded);
        }
        catch (CJException e) {
            // didn't set it -- that's ok
        }

    }

    /**
     * The initialized guard stops the rows from being added twice. Sorting and then clearing
     * changes makes the first diff exclude the initial rows, which the client gets through
     * getTableString.
     */
    private void initialize() {
        synchronized (tableData) {
            if (!initialized) {
                initialized = true;

                if (trace.general) trace.info("Initializing table with " + groupList.getGroups().size() + " rows");
                for (NetworkTaskGroup group : groupList.getGroups()) {
                    updateRowAndTasks(group);
                }

                tableData.getTable().sort();
                tableData.getDataSet().clearChanges();
            }
        }
    }

    /**
     * Empties the data set and marks the instance closed; later getTableChanges or getTableString
     * calls still work on the emptied set.
     */
    public void close() {
        synchronized (tableData) {
            tableData.resetDataSet();
            initialized = false;
        }
    }

    public boolean isClosed() {
        return !initialized;
    }

    public String getTableString() {
        synchronized (tableData) {
            // clear the changes so that this set diff is next and we won't resend everything again
            // must remember that this has been called, for use with getTableChanges()

            tableData.getTable().sort();
            tableData.getDataSet().clearChanges();
            // Changes were cleared just above, so this snapshot and the next diff share a
            // baseline.
            final String xml = tableData.getDataSet().asPrettyXml();
            if (trace.detail) trace.info("Getting full table: " + xml);
            changed = false;
            return xml;
        }
    }

    /**
     * Sorts first so that reordering is part of the change set; getChangesAndClear then resets the
     * baseline together with the flag.
     */
    public String getTableChanges() {
        synchronized (tableData) {
            if (changed) {
                tableData.getTable().sort();
                final XmlChangeSet changeSet = tableData.getChangesAndClear();
                final String xml = changeSet.toString();
                if (trace.detail) {
                    int numChanges = changeSet.numberOfChanges();
                    if (numChanges > 0)
                        trace.info("Getting table changes: " + xml);
                }
                changed = false;
                return xml;
            } else {
                // The empty reply still names the table id, so it has the same outer form as a
                // real change set.
                return "<CHANGES id=\"" + tableData.getTable().getId() + "\"></CHANGES>";
            }
        }
    }

    public void applyChanges(XmlChangeSet changes) throws AbstractDataSourceCallbackException {
        synchronized (tableData) {
            tableData.getDataSet().applyChanges(changes);
        }
    }

    /**
     * Refreshes the group row first and then every task in the group; each task row decides for
     * itself whether it is shown or removed.
     */
    private void updateRowAndTasks(NetworkTaskGroup group) {
        synchronized (tableData) {
            if (trace.verbose) trace.info("Updating row for network " + group);
            updateRow(group);
            for (NetworkTask task : group.getTasks())
                updateRow((NetworkTaskItem) task);
        }
    }

    /**
     * A group whose total count is zero has its row deleted instead of rebuilt; the flag is raised
     * in both branches.
     */
    private void updateRow(NetworkTaskGroup group) {
        synchronized (tableData) {
            if (group.getTotalCount() > 0) {
                if (trace.verbose) trace.info("Updating row for network " + group);
                // The row id is the group's NetworkTaskId and its label is the display path;
                // IS_EXPANDED mirrors expandedGroups so the client's toggle starts in the right
                // state.
                GenericDataEntry entry = new GenericDataEntry(group.getId(), group.getDisplayPath(), null);
                entry.setAttribute(NetworkTaskAttribute.IS_EXPANDED.attr(), expandedGroups.contains(group.getId()) ? "true" : "false");
                entry.setAttribute(NetworkTaskAttribute.IS_NETWORK.attr(), "true");
                entry.setAttribute(NetworkTaskAttribute.STATE_DISPLAY.attr(), getWaitStateHtml(group));
                entry.setAttribute(NetworkTaskAttribute.SORT.attr(), String.valueOf(group.getPriority()));
                entry.setAttribute(NetworkTaskAttribute.GROUP_ID.attr(), String.valueOf(group.getId()));
                // The display path is HTML-escaped before it is placed in the span markup.
                entry.setAttribute(NetworkTaskAttribute.LOCATION.attr(), "<span class=\"TableCtrl-text\">" + CJIO.html(group.getDisplayPath()) + "</span>");
                tableData.addRow(entry);
            } else {
                if (trace.verbose && (tableData.getRowId(group.getId()) != null)) trace.info("Removing row for network " + group);
                deleteRow(group.getId());
            }
            changed = true;
        }
    }

    /**
     * Builds a comma-separated summary of non-zero counts. Example: pending 2, paused 0, failed 1
     * gives the pending icon, "2" and its label, then ", " and the failure icon, "1" and its
     * label; all zero gives an empty nobr element.
     */
    private String getWaitStateHtml(final NetworkTaskGroup group) {
        int pendingCount = group.getPendingCount();
        int suspendedCount = group.getPausedCount();
        int failedCount = group.getFailedCount();

        StringBuilder stateStr = new StringBuilder("<nobr class=\"TableCtrl-text group\">");

        if (pendingCount > 0) {
            appendStateCountHml(NetworkWaitState.pending, pendingCount, stateStr);
        }

        if (suspendedCount > 0) {
            if (pendingCount > 0)
                stateStr.append(", ");
            appendStateCountHml(NetworkWaitState.suspended, suspendedCount, stateStr);
        }

        if (failedCount > 0) {
            // A separator is added only if an earlier part was written, so there is never a
            // leading comma.
            if (pendingCount > 0 || suspendedCount > 0)
                stateStr.append(", ");
            appendStateCountHml(NetworkWaitState.failure, failedCount, stateStr);
        }

        stateStr.append("</nobr>");
        return stateStr.toString();
    }

    private void appendStateCountHml(NetworkWaitState state, int count, StringBuilder builder) {
            // Writes the state icon, the count and the localized state name; for example, the
            // failure state looks up "NetworkWaitState_failure".
            builder.append("<img class=\"TableCtrl-state-icon\" src=\"").append(getStateIcon(state)).append("\"/> ").append(count).append(" ").append(resource.lookup("NetworkWaitState_" + state.name()));
    }

    /**
     * Maps each wait state to its icon path; states other than the four listed get a blank image.
     */
    public static String getStateIcon(NetworkWaitState state) {
        switch (state) {
            case pending:
                return "/_common/lvl5/graphics/icons/download/pending.png";
            case active:
                return "/_common/lvl5/graphics/icons/download/download.png";

            case suspended:
                return "/_common/lvl5/graphics/icons/download/onhold.png";

            case failure:
                return "/_common/lvl5/graphics/icons/download/failure.png";

            default:
                return "/_common/lvl5/graphics/main/blank.gif";
        }        
    }

    /**
     * Same mapping as getStateIcon but with the "_dis" images, and the same blank fallback.
     */
    public static String getStateIconDisabled(NetworkWaitState state) {
        switch (state) {
            case pending:
                return "/_common/lvl5/graphics/icons/download/pending_dis.png";
            case active:
                return "/_common/lvl5/graphics/icons/download/download_dis.png";

            case suspended:
                return "/_common/lvl5/graphics/icons/download/onhold_dis.png";

            case failure:
                return "/_common/lvl5/graphics/icons/download/failure_dis.png";

            default:
                return "/_common/lvl5/graphics/main/blank.gif";
        }
    }

    /**
     * Adds or replaces the task's row when isTaskShown allows it, and deletes it otherwise; both
     * branches raise the changed flag.
     */
    private void updateRow(NetworkTaskItem task) {
        synchronized (tableData) {
            if (isTaskShown(task)) {
                if (trace.verbose) trace.info("Updating or Adding row for device " + task);
                GenericDataEntry entry = new GenericDataEntry(task.getId(), task.getName(), null);
                entry.setAttribute(NetworkTaskAttribute.STATE_DISPLAY.attr(), getWaitStateHtml(task));
                entry.setAttribute(NetworkTaskAttribute.STATE_DETAILS.attr(), task.getFailureDetails());
                entry.setAttribute(NetworkTaskAttribute.GROUP_ID.attr(), String.valueOf(task.getGroup().getId()));
                entry.setAttribute(NetworkTaskAttribute.IS_NETWORK.attr(), "false");
                // Combined key made of the group priority and the task priority; for example,
                // group 4 and task 2 give "4_2".
                entry.setAttribute(NetworkTaskAttribute.SORT.attr(), task.getGroup().getPriority() + "_" + task.getPriority());
                entry.setAttribute(NetworkTaskAttribute.MODEL.attr(), task.getModel());
                // Unlike the name, the icon URL is inserted without escaping.
                entry.setAttribute(NetworkTaskAttribute.LOCATION.attr(), "<img src=\"" + task.getIcon() + "\" class=\"TableCtrl-icon\"/><span class=\"TableCtrl-text \">" + CJIO.html(task.getName()) + "</span>");
                tableData.addRow(entry);
                changed = true;
            } else {
                if (trace.verbose && (tableData.getRowId(task.getId()) != null)) trace.info("Removing row for device " + task);
                deleteRow(task.getId());
                changed = true;
            }
        }
    }

    /**
     * An active task is shown even in a collapsed group, so a running task stays visible. Unqueued
     * tasks and tasks whose isMine is false are never shown.
     */
    private boolean isTaskShown(NetworkTaskItem task) {
        if (!isExpanded(task.getGroup()) && !task.isActive())
            return false;
        if (task.getWaitState().isUnqueued())
            return false;
        if (!task.isMine())
            return false;
        return true;
    }

    /**
     * Returns an empty string when the task set reports no members; otherwise it returns the
     * localized label for the set's resource key.
     */
    private String getTaskSetString(final TaskSet taskSet) {
        if (!taskSet.isAny())
            return "";
        
        StringBuilder b = new StringBuilder(50);
        b.append(resource.lookup(taskSet.toResourceKey()));

        return b.toString();
    }

    private String getWaitStateHtml(final NetworkTaskItem task) {
        String taskString = getTaskSetString(task.getTaskSet());
        // For the "cmnet" protocol with a parameter mismatch, the label comes from a fixed TaskSet
        // built from the mask "-P---" in place of the task's own set.
        if (task.getProtocol() != null && task.getProtocol().equals("cmnet") && task.getTaskSet().isParameterMismatch()) {
            taskString = getTaskSetString(new TaskSet(new DownloadTaskMasker("-P---")));
        }
        String icon = "<img class=\"TableCtrl-state-icon\" src=\"" + getStateIcon(task.getWaitState()) + "\"/>";
        // Pending and suspended tasks show icon and label; active tasks add percent, stage text
        // and a progress bar; failures add a hover handler and the localized reason; any other
        // state prints its raw name.
        switch (task.getWaitState()) {
            case pending:
            case suspended:
                return "<div class=\"task\"><nobr class=\"TableCtrl-text\">" + icon + " " + taskString + "</nobr></div>";
            case active:
                String stageString = resource.lookup("NetworkStage_" + task.getStage().name());
                // The progress bar width reuses the same percent, so 40 renders as "width:40%".
                return "<div class=\"task\"><div class=\"TableCtrl-state-text\"><nobr>" + icon + task.getPercent() + "% " + taskString + " - </nobr><nobr>" + stageString + "</nobr></div>" +
                        "<div class=\"TableCtrl-state-bar\"><div class=\"TableCtrl-state-pct\" style=\"width:" + task.getPercent() + "%;\"></div></div></div>";
            case failure:
                String hoverHandler = "onmouseover=\"stateRowHandler_HoverText(this)\"";
                String failReason = resource.lookup("NetworkFailureType_" + task.getFailureType());
                // Only this branch HTML-escapes the task-set label and the reason text.
                return "<div class=\"task\"><div class=\"TableCtrl-text\" " + hoverHandler + "><nobr>" + icon + " " + CJIO.html(taskString) + " - </nobr><nobr><span class=\"TableCtrl-state-fail\">" + CJIO.html(failReason) + "</span></nobr></div></div>";
            default:
                return "<div class=\"task\"><nobr class=\"TableCtrl-text\">" + task.getWaitState() + " " + taskString + "</nobr></div>";
        }
    }

    /**
     * Every row removal passes through here, so any removal raises the changed flag.
     */
    private void deleteRow(NetworkTaskId id) {
        synchronized (tableData) {
            tableData.deleteRow(id);
            changed = true;
        }
    }

    /**
     * Returns the first task of the first group; it throws if there are no groups or if that group
     * has no tasks.
     */
    public NetworkTaskItem getFirstTask() throws CJException {
        synchronized (tableData) {
            List<NetworkTaskGroup> groups = groupList.getGroups();
            if (groups.size() <= 0)
                throw new CJException("Task list is empty");

            return getFirstTask(groups.get(0));
        }
    }

    /**
     * Mirror of getFirstTask that uses the last group and its last task.
     */
    public NetworkTaskItem getLastTask() throws CJException {
        synchronized (tableData) {
            List<NetworkTaskGroup> groups = groupList.getGroups();
            if (groups.size() <= 0)
                throw new CJException("Task list is empty");

            return getLastTask(groups.get(groups.size() - 1));
        }
    }

    public NetworkTaskItem getFirstTask(NetworkTaskGroup group) throws CJException {
        synchronized (tableData) {
            List<NetworkTask> tasks = group.getTasks();
            if (tasks.size() <= 0)
                throw new CJException("Group's task list is empty");

            return (NetworkTaskItem) tasks.get(0);
        }
    }

    /**
     * Returns the first task whose wait state is not active. The "empty" message is also thrown
     * when the group has tasks but all of them are active.
     */
    public NetworkTaskItem getFirstInactiveTask(NetworkTaskGroup group) throws CJException {
        synchronized (tableData) {
            for (NetworkTask task : group.getTasks()) {
                if (!task.getWaitState().isActive()) {
                    return (NetworkTaskItem) task;
                }
            }
            throw new CJException("Group's task list is empty");
        }
    }

    public NetworkTaskItem getLastTask(NetworkTaskGroup group) throws CJException {
        synchronized (tableData) {
            List<NetworkTask> tasks = group.getTasks();
            if (tasks.size() <= 0)
                throw new CJException("Group's task list is empty");

            return (NetworkTaskItem) tasks.get(tasks.size() - 1);
        }
    }

    public NetworkTaskItem getTaskById(NetworkTaskId id) throws CJException {
        return groupList.getTaskById(id);
    }

    /**
     * Walks groups and tasks in list order without taking the table lock, and keeps only tasks
     * whose isMine is true.
     */
    public List<NetworkTaskItem> getTasks() {
        List<NetworkTaskItem> tasks = new ArrayList<NetworkTaskItem>();
        for (NetworkTaskGroup group : groupList.getGroups()) {
            for (NetworkTask task : group.getTasks()) {
                if (((NetworkTaskItem) task).isMine())
                    tasks.add((NetworkTaskItem) task);
            }
        }

        return tasks;
    }

    /**
     * Rejects a null row id; for any other id, whatever the data source maps it to is passed on to
     * the group list lookup.
     */
    public NetworkTaskItem getTaskByRowId(String rowId) throws CJException {
        synchronized (tableData) {
            if (rowId == null)
                throw new CJException("row id can't be null when looking up task");
            NetworkTaskId targetId = (NetworkTaskId) tableData.getEntryIdForRow(rowId);
            return getTaskById(targetId);
        }
    }

    public NetworkTaskGroup getTaskGroupById(NetworkTaskId id) throws CJException {
        return groupList.getGroupById(id);
    }


    /**
     * Same lookup as getTaskByRowId, but for groups and without synchronizing on tableData.
     */
    public NetworkTaskGroup getTaskGroupByRowId(String rowId) throws CJException {
        if (rowId == null)
            throw new CJException("row id can't be null when looking up task group");
        NetworkTaskId targetId = (NetworkTaskId) tableData.getEntryIdForRow(rowId);
        return getTaskGroupById(targetId);
    }

    private boolean isExpanded(NetworkTaskGroup group) {
        return expandedGroups.contains(group.getId());
    }

    /**
     * Delegates to the factory and passes null as the second argument.
     */
    public NetworkTaskItem getNetworkTask(final NetworkTaskId taskId) {
        return factory.getNetworkTask(taskId, null);
    }

    /**
     * Only tasks whose isMine is true are processed. update itself does not check this, but
     * isTaskShown hides such rows.
     */
    public void add(final NetworkTask task) {
        if (isMine(task))
            update(task);
    }

    private boolean isMine(NetworkTask task) {
        NetworkTaskItem networkTaskItem = (NetworkTaskItem) task;
        return networkTaskItem.isMine();
    }

    /**
     * Only the replaced task is refreshed; the replacing task is not touched here.
     */
    public void replaced(final NetworkTask replacedTask, final NetworkTask replacedByTask) {
        if (replacedTask != null)
            update(replacedTask);
    }

    /**
     * An unqueued task is taken out of its group and its row is deleted; the group is then
     * refreshed, or removed if it has no tasks left. Otherwise the group row is rebuilt first so
     * its counts match, and then the task row.
     */
    public void update(final NetworkTask task) {
        NetworkTaskItem myTask = (NetworkTaskItem) task;
        if (myTask == null)
            new Exception("NULL!!!!!!").printStackTrace();
        NetworkTaskGroup myGroup = myTask.getGroup();
        if (myTask.getWaitState().isUnqueued()) {
            removeTask(myTask);
            if (myGroup.getTasks().size() > 0)
                updateRowAndTasks(myGroup);
            else
                removeTaskGroup(myGroup);
        } else {
            updateRow(myGroup);
            updateRow(myTask);
        }
    }

    /**
     * Removes the group from the shared list and deletes its row; its task rows are not touched
     * here.
     */
    private void removeTaskGroup(NetworkTaskGroup group) {
        groupList.removeGroup(group);
        deleteRow(group.getId());
    }

    /**
     * Takes the task out of its group's list before deleting its row, so later group refreshes no
     * longer see it.
     */
    private void removeTask(NetworkTaskItem task) {
        NetworkTaskGroup group = task.getGroup();
        group.removeTask(task);
        deleteRow(task.getId());
    }

}
