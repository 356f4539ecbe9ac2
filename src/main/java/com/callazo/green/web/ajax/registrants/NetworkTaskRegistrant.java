/*
 * Serves AJAX queries and changesets for a network task table by turning each command into calls
 * on a NetworkTaskController and replying with the table's pending changes wrapped as XML string
 * payloads. NetworkTaskTableData holds the task and group rows shown to the client. It is given to
 * the controller at construction, as its listener in the second constructor, so controller actions
 * come back to the client through getTableChanges. Client selections arrive as "rowId" parameters,
 * and each one is resolved as either a task or a group. Pause, cancel and resume act only on tasks
 * for which isMine is true. close unregisters the controller and closes the table, after which
 * runtime failures in handleQuery are absorbed.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.bacnet.discovery.CoreDiscoveryKey;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.DownloadTaskMasker;
import com.callazo.green.core.download.api.DownloadAction;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskController;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.core.download.impl.MarkParNeedsWritingExpandDeviceDownloadAction;
import com.callazo.green.core.download.impl.NetworkTaskControllerImpl;
import com.callazo.green.discovery.bacnet.DiscoveryFactory;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.ajax.payload.XValueChangesetPayload;
import com.callazo.green.web.ajax.payload.XValueQueryPayload;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.discovery.bacnet.WebBacnetDiscovery;
import com.callazo.green.web.discovery.tasks.NetworkTaskControllerMock;
import com.callazo.green.web.discovery.tasks.NetworkTaskGroup;
import com.callazo.green.web.discovery.tasks.NetworkTaskGroupList;
import com.callazo.green.web.discovery.tasks.NetworkTaskItem;
import com.callazo.green.web.discovery.tasks.NetworkTaskItemFactory;
import com.callazo.green.web.discovery.tasks.NetworkTaskTableData;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class NetworkTaskRegistrant extends CjxRegistrant {
	private static final CJTrace trace = new CJTrace(NetworkTaskRegistrant.class);

	public static final String COMMAND_PARAM = "command";

	/**
	 * Values are read from the "command" query parameter with valueOf, so parameter text must
	 * match a constant name exactly. changedData and initializeData return false from
	 * isUserInitiated and every other command returns true; this only matters when a failure is
	 * absorbed after close.
	 */
	public enum Command  { changedData { public boolean isUserInitiated() { return false; }}, initializeData{ public boolean isUserInitiated() { return false;}}, retrieveData, changePriority, add, pause, resume, cancel, top, bottom, clearLogs;
		public boolean isUserInitiated ()
		{
			return true;
		}
	}

    /**
     * Table model shared by every handler; each mutating command ends by reading getTableChanges
     * from it to build the reply.
     */
    NetworkTaskTableData networkTaskData;
    /**
     * Set to null by close; a command reaching it afterwards throws a RuntimeException, which
     * handleQuery absorbs once the table is closed.
     */
    NetworkTaskController commander;
    /**
     * Localized lookups from the "network-messages" bundle in the operator's locale; only the
     * session constructor sets it.
     */
    PropertyResource resource;

    /**
     * Stays null under the second constructor, in which case initializeDeviceFinders does nothing.
     */
    CoreDataSession cds;

	public NetworkTaskRegistrant(WebBrowserSession wbs)
	{
		super(wbs);
        resource = new PropertyResource(wbs.getOperator().getUserLocale(), "network-messages");

        // One factory is shared by the table data and the controller, so both build task items
        // from the same location.
        NetworkTaskItemFactory factory = new NetworkTaskItemFactory(wbs.getCurrentLocation());
        networkTaskData = new NetworkTaskTableData(factory, wbs.getOperator().getUserLocale());
        commander = new NetworkTaskControllerImpl(factory, networkTaskData, wbs);

		commander.registerForAdds();


        cds = wbs.getCurrentLocation().getSession();

		if (trace.general)
			trace.info("NetworkTaskRegistrant created");

        // Runs after the controller is wired to the table, so the rows loaded here come from the
        // same controller that later reports changes.
        initializeTasks();
	}

    /**
     * Builds the registrant with no browser session, an empty NetworkTaskGroupList and the US
     * locale, then wires the factory and the table as listener into the supplied controller before
     * copying its current tasks into the table.
     */
    public NetworkTaskRegistrant(NetworkTaskControllerMock commander)
    {
		super(null);

        NetworkTaskItemFactory factory = new NetworkTaskItemFactory(new NetworkTaskGroupList());
        networkTaskData = new NetworkTaskTableData(factory,  Locale.US);
        commander.setFactory(factory);
        commander.setListener(networkTaskData);
        this.commander = commander;

        long start = System.currentTimeMillis();

        List<NetworkTask> tasks = commander.getTasks();
        start = System.currentTimeMillis();

        for (NetworkTask task : tasks) {
            networkTaskData.add(task);
        }
    }

    /**
     * Copies every task the controller currently reports into the table, in the order the
     * controller returns them.
     */
    private void initializeTasks() {
        long start = System.currentTimeMillis();

        List<NetworkTask> tasks = commander.getTasks();
        start = System.currentTimeMillis();

        for (NetworkTask task : tasks) {
            networkTaskData.add(task);
        }
    }

    public List handleQuery(XValueQueryPayload queryPayload)
    {
        QueryParameters parms = queryPayload.getParms();
        QueryParameter commandParam = parms.getParameter(COMMAND_PARAM);
        // Command lookup happens outside the try block, so a missing parameter or an unknown
        // command name propagates to the caller rather than being absorbed.
        Command command = Command.valueOf(commandParam.getValue());

        if (trace.detail)
            trace.info("handleQuery. command=[" + command + "]");

        // Stays empty for clearLogs and for any command whose handler sets nothing else.
        List<SimpleXmlStringPayload> payload = Collections.emptyList();

        try
        {
            switch(command)
            {
            case changedData:
            {
                List<String> messages = new ArrayList<String>();
                messages.add(networkTaskData.getTableChanges());

                // The table changes are always sent; the no-privilege message is appended after
                // them when the session lacks functional privilege 211.
                if (!wbs.hasFunctionalPrivilege(211))
                    messages.add(createUnprivilegedErrorMessage());

                payload = createPayLoads(messages);
                break;
            }
            case initializeData:
            {
                List<String> messages = new ArrayList<String>();
                // Unlike changedData, this sends the whole table rather than only the changes
                // since the last read.
                messages.add(networkTaskData.getTableString());
                payload = createPayLoads(messages);
                break;
            }
            case retrieveData:
            {
                payload = createPayLoads(Collections.singletonList(networkTaskData.getTableString()));
                break;
            }
            case changePriority:
            {
                payload = setPriority(commandParam);
                break;
            }
            case add:
            {
               payload = addTasks(commandParam);
               break;
            }
            case pause:
            {
               payload = setPaused(commandParam);
               break;
            }
            case resume:
            {
               payload = setResume(commandParam);
               break;
            }
            case cancel:
            {
               payload = setCancel(commandParam);
               break;
            }
            case top:
            {
               payload = setPriorityTop(commandParam);
               break;
            }
            case bottom:
            {
               payload = setPriorityBottom(commandParam);
               break;
            }
            // Reply stays empty; the client gets no table update from this command.
            case clearLogs:
                clearLogs();
                break;
            default:
               System.out.println("Unimplemented command: " + command);
               break;
            }

            if (trace.detail)
                trace.info("handleQuery command=[" + command + "] - Complete");


            return payload;
        }
        catch(RuntimeException e)
        {
            // While the table is open, failures propagate unchanged. Once it is closed, every
            // RuntimeException is absorbed and an empty reply is returned.
            if (!networkTaskData.isClosed())
                throw e;

            // For user-initiated commands, wbs.navigated() is still called, even though the
            // command failed after close.
            if (command.isUserInitiated())
                updateNavigationTimeout();

            return Collections.emptyList();
        }
    }

    /**
     * Opens a discovery for the current location and clears its messages; the finally block closes
     * the discovery even if clearing throws.
     */
    private void clearLogs() {
        WebBacnetDiscovery discovery = new WebBacnetDiscovery(wbs.getCurrentLocation());
        try {
            discovery.clearAllMessagesBelow();
        } finally {
            discovery.close();
        }
    }

    private void updateNavigationTimeout() {
        wbs.navigated();
    }

    public NetworkTaskItem getTaskById(NetworkTaskId id) throws CJException {
        return networkTaskData.getTaskById(id);
    }

    public List<NetworkTaskItem> getTasks() throws CJException {
        return networkTaskData.getTasks();
    }

    /**
     * Builds a TaskSet from the "taskset" parameter and tries to add it, in a suspended state, to
     * each node named by a "dbid" parameter. Each rejected node adds a localized HTML line to one
     * error string. The reply is the table changes, followed by that error string if it is not
     * empty.
     */
    private List<SimpleXmlStringPayload> addTasks(QueryParameter commandParam) {
        // get taskset
        String taskSetStr = getParameter(commandParam, "taskset");

        TaskSet taskSet = new DownloadTaskMasker(taskSetStr).toTaskSet();

        CoreDataSession session = wbs.getCurrentLocation().getSession();

        // Closed in the finally block below, whatever happens while the rows are processed.
        Downloader downloader = new Downloader(wbs);
        String errors = "";

        try {
            DownloadAction addSuspendedAction = downloader.getAddSuspendedAction(taskSet);

            // loop all dbids
            QueryParameter[] rowIdParameters = commandParam.getParameters("dbid");
            for (int i=0; i<rowIdParameters.length; i++) {
                String dbidStr = rowIdParameters[i].getValue();

                try {
                    Long dbid = Long.parseLong(dbidStr);
                    CoreNode node = session.getNode(dbid);

                    final boolean forceParameters = true;

                    // With forceParameters fixed at true, this depends only on the task set being
                    // non-memory and parameter-down. The wrapped action replaces
                    // addSuspendedAction for this row and all later rows.
                    if (!taskSet.isMemory() && (taskSet.isParameterDown()&& forceParameters))
                        addSuspendedAction = new MarkParNeedsWritingExpandDeviceDownloadAction(addSuspendedAction);

                    try {
                        // is node a valid candidate for this task (but don't add)
                        if (downloader.isValidTaskForNode(node, taskSet))
                            addSuspendedAction.performAction(node);
                        else {
                            // With SimpleNetTree supported, an equipment node the task set rejects
                            // falls back to its device. If the device is also rejected, the error
                            // names the device rather than the equipment.
                            if (Feature.SimpleNetTree.isSupported() && node instanceof CoreEquipmentNode) {
                                // try master device if this could be a valid candidate for this task
                                CoreNode device = node.findMyDevice();
                                if (downloader.isValidTaskForNode(device, taskSet)) {
                                    addSuspendedAction.performAction(device);
                                }
                                else
                                    errors += getIllegalTaskError(device, taskSet);
                            }
                            else
                                errors += getIllegalTaskError(node, taskSet);
                        }
                    } catch (IllegalNetworkTaskException e) {
                        // A rejection raised during performAction produces the same message as a
                        // node rejected by isValidTaskForNode.
                        errors += getIllegalTaskError(node, taskSet);
                    }
                } catch (Throwable e) {
                    // Any other failure only writes a trace, including a dbid that is not a number
                    // or a lookup that throws. The row is skipped and no message reaches the
                    // client.
                    trace.error("Failed to add new (" + taskSet + ") task for " + dbidStr);
                }
            }
        }
        finally {
            downloader.close();
        }
        List<String> messages = new ArrayList<String>();
        messages.add(networkTaskData.getTableChanges());

        if (errors.length() > 0)
            messages.add("<ERROR_MESSAGE>" + CJIO.xml(errors) + "</ERROR_MESSAGE>");

        return createPayLoads(messages);

    }

    /**
     * Formats "Illegal_network_task_X_for_Y" with the node's display path and the task set's
     * localized name, HTML-escapes the result, and ends it with a line break so several errors
     * stack one per line.
     */
    private String getIllegalTaskError(CoreNode node, TaskSet task) {
        String[] details = new String[] { node.getDisplayPath(), resource.lookup(task.toResourceKey())};
        return CJIO.html(resource.lookup("Illegal_network_task_X_for_Y", details)) + "<br/>";
    }

    /**
     * Tries the target row as a group first and, on CJException, as a single task, so group rows
     * are moved as groups and task rows as tasks. If the target resolves as neither, the reply is
     * empty and carries no table changes. The "active" error is added when any selected item is
     * active, but the reorder is still attempted.
     */
    private List<SimpleXmlStringPayload> setPriority(QueryParameter commandParam) {
		String targetRowId = getParameter(commandParam, "targetRow");
        // True only for the exact text "true"; a missing parameter gives null and so false.
        boolean afterTarget = "true".equals(getParameter(commandParam, "afterTarget"));
		boolean hasActive = false;

		try
		{
			NetworkTaskGroup target = networkTaskData.getTaskGroupByRowId(targetRowId);

			List<NetworkTaskGroup> groups = getGroupsByRowId(commandParam);
			hasActive = isAnyTaskInGroupActive(groups);

			setPriorityGroups(target, groups, afterTarget);
		}
		catch(CJException e)
		{
			try {
				NetworkTaskItem target = networkTaskData.getTaskByRowId(targetRowId);

				List<NetworkTaskItem> tasks = getTasksByRowId(commandParam);
				hasActive = isAnyTaskActive(new ArrayList<NetworkTask>(tasks));
				setPriorityTasks(target, tasks, afterTarget);
			}
			catch(CJException e2) {
				trace.error("Failed to find target for row " + targetRowId + " when changing priority");
				return Collections.emptyList();
			}
		}

		List<String> messages = new ArrayList<String>();
		messages.add(networkTaskData.getTableChanges());

		if (hasActive)
			messages.add(createActiveErrorMessage());

		return createPayLoads(messages);
	}

	/**
	 * Moves every task of the given groups, with no ownership filter, either after the target
	 * group's last task or before its first task. An empty list does nothing, and a failed first
	 * or last lookup is only traced.
	 */
	public void setPriorityGroups(NetworkTaskGroup targetGroup, List<NetworkTaskGroup> groups, boolean afterTarget) {
		if (groups.size() > 0)
		{
			try
			{
				NetworkTaskId id;
				if (afterTarget)
				{
					id = networkTaskData.getLastTask(targetGroup).getId();
					commander.setPriorityAfter(getTaskIdsFromGroups(groups, false), id);
				}
				else
				{
					id = networkTaskData.getFirstTask(targetGroup).getId();
					commander.setPriorityBefore(getTaskIdsFromGroups(groups, false), id);
				}
			}
			catch(CJException e) {
				trace.error("Failed to find task to shift group priority", e);
			}
		}
	}

	/**
	 * Reorders tasks within the target's group only. An active target is replaced by its group's
	 * first inactive task, and the move then always goes before it. The caller's list is filtered
	 * in place. Example: selected A (active, g1), B (inactive, g1) and C (inactive, g2), with a
	 * target in g1, leaves only B to be moved. Throws CJException if no inactive target can be
	 * found.
	 */
	public void setPriorityTasks(NetworkTaskItem targetTask, List<NetworkTaskItem> tasks, boolean afterTarget) throws CJException {
		if (tasks.size() > 0)
		{
			if (targetTask.isActive())
			{
				targetTask = networkTaskData.getFirstInactiveTask(targetTask.getGroup());
				afterTarget = false; // if target is active then we always set priority to occur before target
			}

			NetworkTaskGroup targetGroup = targetTask.getGroup();

			// keep only inactive tasks from the target's group
			for (Iterator<NetworkTaskItem> iterator = tasks.iterator(); iterator.hasNext();)
			{
				NetworkTaskItem task = iterator.next();
				if (!task.isActive() && targetGroup.equals(task.getGroup()))
					continue;

				iterator.remove();
			}

			if (afterTarget)
				commander.setPriorityAfter(getTaskIds(tasks, false), targetTask.getId());
			else
				commander.setPriorityBefore(getTaskIds(tasks, false), targetTask.getId());
		}

	}

	/**
	 * The same row ids are resolved both as tasks and as groups; each id keeps only the kind it
	 * matches, so mixed selections work.
	 */
	private List<SimpleXmlStringPayload> setPaused(QueryParameter commandParam) {
		List<NetworkTaskItem> tasks = getTasksByRowId(commandParam);
		List<NetworkTaskGroup> groups = getGroupsByRowId(commandParam);

		setPausedTasks(tasks);
		setPausedGroups(groups);

		return createStandardChangePayload(tasks, groups);
	}

	public void setPausedGroups(List<NetworkTaskGroup> groups) {
		if (groups.size() > 0)
			commander.pause(getTaskIdsFromGroups(groups, true));
	}

	public void setPausedTasks(List<NetworkTaskItem> tasks) {
		if (tasks.size() > 0)
			commander.pause(getTaskIds(tasks, true));
	}


	/**
	 * Selected tasks and the caller's own tasks from selected groups are merged in a HashSet, so a
	 * task picked both ways is resumed once. HashSet order is not preserved. The active-task check
	 * in the reply still uses the original task and group lists.
	 */
	private List<SimpleXmlStringPayload> setResume(QueryParameter commandParam) {
		Set<NetworkTaskItem> taskItems = new HashSet<NetworkTaskItem>();

		List<NetworkTaskItem> tasks = getTasksByRowId(commandParam);
		List<NetworkTaskGroup> groups = getGroupsByRowId(commandParam);

		taskItems.addAll(tasks);
		taskItems.addAll(getTasksFromGroups(groups));

		setResumeTasks(new ArrayList<NetworkTaskItem>(taskItems));

		return createStandardChangePayload(tasks, groups);
	}

    /**
     * Returns the group tasks whose isMine is true, in group order. Each task is cast to
     * NetworkTaskItem, so a group holding another NetworkTask type would throw ClassCastException.
     */
    private List<NetworkTaskItem> getTasksFromGroups(List<NetworkTaskGroup> groups) {
		List<NetworkTaskItem> taskList = new ArrayList<NetworkTaskItem>();

		if (groups.size() > 0)
		{
			// skip any task not owned by this session
			for (NetworkTaskGroup group : groups)
			{
				for (NetworkTask task : group.getTasks()) {
                    NetworkTaskItem thisTask = (NetworkTaskItem) task;
                    if (thisTask.isMine())
						taskList.add(thisTask);
				}
			}
		}
		return taskList;
	}

	public void setResumeGroups(List<NetworkTaskGroup> groups) {
		if (groups.size() > 0) {
            // Device finders are prepared for the tasks' networks before the controller is asked
            // to resume them.
            List<NetworkTaskId> ids = getTaskIdsFromGroups(groups, true);
            initializeDeviceFinders(ids);

			commander.resume(ids);
		}
	}

	public void setResumeTasks(List<NetworkTaskItem> tasks) {
		if (tasks.size() > 0)
		{
            List<NetworkTaskId> ids = getTaskIds(tasks, true);
            initializeDeviceFinders(ids);

			commander.resume(ids);
		}
	}

    private List<SimpleXmlStringPayload> setCancel(QueryParameter commandParam) {
		List<NetworkTaskItem> tasks = getTasksByRowId(commandParam);
		List<NetworkTaskGroup> groups = getGroupsByRowId(commandParam);

		setCancelTasks(tasks);
		setCancelGroups(groups);

		return createStandardChangePayload(tasks, groups);
	}

	public void setCancelGroups(List<NetworkTaskGroup> groups) {
		if (groups.size() > 0)
			commander.cancel(getTaskIdsFromGroups(groups, true));
	}

	public void setCancelTasks(List<NetworkTaskItem> tasks) {
		if (tasks.size() > 0)
			commander.cancel(getTaskIds(tasks, true));
	}

    private List<SimpleXmlStringPayload> setPriorityTop(QueryParameter commandParam) {
		List<NetworkTaskItem> tasks = getTasksByRowId(commandParam);
		List<NetworkTaskGroup> groups = getGroupsByRowId(commandParam);

		setPriorityTopTasks(tasks);
		setPriorityTopGroups(groups);

		return createStandardChangePayload(tasks, groups);
	}

	/**
	 * The target is the group of the table's first task, and the selected groups go before it. A
	 * failed lookup is only traced.
	 */
	public void setPriorityTopGroups(List<NetworkTaskGroup> sourceGroups) {
		// move groups before the first task's group
		if (sourceGroups.size() > 0) {
			try {
                NetworkTaskItem task = networkTaskData.getFirstTask();
                setPriorityGroups(task.getGroup(), sourceGroups, false);
            }
			catch(CJException e) {
                trace.error("Failed to find task to shift group priority to the top", e);
            }
		}
	}

	/**
	 * Each group's selected tasks move before that group's first inactive task, so tasks never
	 * leave their own group. A failure in one group is traced and the other groups are still
	 * processed.
	 */
	public void setPriorityTopTasks(List<NetworkTaskItem> sourceTasks) {
		if (sourceTasks.size() > 0) {
			Collection<List< com.callazo.green.web.discovery.tasks.NetworkTaskItem>> tasksByGroup = getTasksOrganizedByGroup(sourceTasks);

			for (List<NetworkTaskItem> networkTasks : tasksByGroup) {
				try {
                    NetworkTaskItem task = networkTasks.get(0);
                    NetworkTaskItem topTaskInGroup = networkTaskData.getFirstInactiveTask(task.getGroup());
                    setPriorityTasks(topTaskInGroup, networkTasks, false);
                }
				catch(CJException e) {
                    trace.error("Failed to find task to shift task priority to the top", e);
                }
			}
		}
	}

	private List<SimpleXmlStringPayload> setPriorityBottom(QueryParameter commandParam) {
		List<NetworkTaskItem> tasks = getTasksByRowId(commandParam);
		List<NetworkTaskGroup> groups = getGroupsByRowId(commandParam);

		setPriorityBottomTasks(tasks);
		setPriorityBottomGroups(groups);

		return createStandardChangePayload(tasks, groups);
	}

	/**
	 * The target is the group of the table's last task, and the selected groups go after it.
	 */
	public void setPriorityBottomGroups(List<NetworkTaskGroup> sourceGroups) {
		if (sourceGroups.size() > 0) {
			// move groups after the last task's group
			try {
                NetworkTaskItem task = networkTaskData.getLastTask();
                setPriorityGroups(task.getGroup(), sourceGroups, true);
            }
			catch(CJException e) {
                trace.error("Failed to find task to shift group priority to the top", e);
            }
		}
	}

	public void setPriorityBottomTasks(List<NetworkTaskItem> sourceTasks) {
		if (sourceTasks.size() > 0) {
			Collection<List< com.callazo.green.web.discovery.tasks.NetworkTaskItem>> tasksByGroup = getTasksOrganizedByGroup(sourceTasks);

			for (List<NetworkTaskItem> networkTasks : tasksByGroup) {
				try {
                    NetworkTaskItem task = networkTasks.get(0);
					NetworkTaskItem bottomTaskInGroup = networkTaskData.getLastTask(task.getGroup());
					// If the group's last task is active, setPriorityTasks retargets to the first
					// inactive task and inserts before it.
					setPriorityTasks(bottomTaskInGroup, networkTasks, true);
                }
				catch(CJException e) {
                    trace.error("Failed to find task to shift task priority to the top", e);
                }
			}
		}
	}

	/**
	 * Buckets tasks by group id, keeping the order in which groups are first seen and the task
	 * order within each group. Example: A(g1), B(g2), C(g1) gives [[A, C], [B]]. The returned
	 * lists are fresh, so setPriorityTasks may filter them safely.
	 */
	private Collection<List<NetworkTaskItem>> getTasksOrganizedByGroup(List<NetworkTaskItem> sourceTasks) {
		Map<NetworkTaskId, List<NetworkTaskItem>> tasksByGroup = new LinkedHashMap<NetworkTaskId, List<NetworkTaskItem>>();

		// organize incoming tasks by group
		for (NetworkTaskItem task : sourceTasks) {
            List<NetworkTaskItem> bucket = tasksByGroup.get(task.getGroup().getId());
            if (bucket == null) {
                bucket = new ArrayList<NetworkTaskItem>();
                tasksByGroup.put(task.getGroup().getId(), bucket);
            }

            bucket.add(task);
        }
		return tasksByGroup.values();
	}


	private List<SimpleXmlStringPayload> createStandardChangePayload(List<NetworkTaskItem> tasks, List<NetworkTaskGroup> groups) {
		// The check runs on the requested lists, after the operation, so the message warns about
		// active items without showing what was skipped.
		boolean activeTasks = isAnyTaskActive(new ArrayList<NetworkTask>(tasks)) || isAnyTaskInGroupActive(groups);

		List<String> messages = new ArrayList<String>();
		messages.add(networkTaskData.getTableChanges());

		if (activeTasks)
			messages.add(createActiveErrorMessage());

		return createPayLoads(messages);
	}

	private String createActiveErrorMessage() {
		return "<ERROR_MESSAGE>" + CJIO.xml(resource.lookup("Active_Task_Not_Modifiable"))+ "</ERROR_MESSAGE>";
	}

	private String createUnprivilegedErrorMessage() {
		return "<ERROR_MESSAGE>" + CJIO.xml(resource.lookup("No_download_privilege"))+ "</ERROR_MESSAGE>";
	}

	/**
	 * Applies client-side edits to the table and replies with the changes they produced. A
	 * CJException is traced and gives an empty reply.
	 */
	public List<SimpleXmlStringPayload> handleChange(XValueChangesetPayload changesetPayload)
	{
        try
        {
            long start = System.currentTimeMillis();

            networkTaskData.applyChanges(changesetPayload.getChangeSet());
            return createPayLoads(Arrays.asList(networkTaskData.getTableChanges()));
        }
        catch(CJException e)
        {
            trace.error("Failed to set value in network tasks table", e);
            return Collections.emptyList();
        }
    }

	/**
	 * Produces one payload per message, in the same order; an empty list gives an empty mutable
	 * list.
	 */
	private List createPayLoads(List<String> messages) {
		if (messages.size() == 0)
			return new ArrayList<Object>();

		List payloads = new ArrayList<Object>();

		for (String message : messages)
			payloads.add(new SimpleXmlStringPayload(message));

		return payloads;
	}

	/**
	 * Row ids that do not name a group are silently skipped. The result is sorted by the groups'
	 * natural ordering, so the selection order does not matter.
	 */
	private List<NetworkTaskGroup> getGroupsByRowId(QueryParameter commandParam) {
		List<NetworkTaskGroup> groups = new ArrayList<NetworkTaskGroup>();

		QueryParameter[] rowIdParameters = commandParam.getParameters("rowId");
		for (int i=0; i<rowIdParameters.length; i++) {
			String rowId = rowIdParameters[i].getValue();
			try {
				groups.add(networkTaskData.getTaskGroupByRowId(rowId));
			} catch (CJException e) {
			}
		}

		Collections.sort(groups);

		return groups;
	}

    /**
     * Collects the distinct groups that own the given tasks; the HashSet drops repeats.
     */
    private Set<NetworkTaskGroup> getGroupsFromTasks(List<NetworkTaskItem> tasks) {
		Set<NetworkTaskGroup> groups = new HashSet<NetworkTaskGroup>();

        for (NetworkTaskItem task : tasks)
            groups.add(task.getGroup());

		return groups;
	}

	/**
	 * Row ids that do not name a task are silently skipped, and the result is sorted by the tasks'
	 * natural ordering.
	 */
	private List<NetworkTaskItem> getTasksByRowId(QueryParameter commandParam) {
		List<NetworkTaskItem> tasks = new ArrayList<NetworkTaskItem>();

		QueryParameter[] rowIdParameters = commandParam.getParameters("rowId");
		for (int i=0; i<rowIdParameters.length; i++) {
			String rowId = rowIdParameters[i].getValue();
			try {
                tasks.add(networkTaskData.getTaskByRowId (rowId));
			} catch (CJException e) {
			}
		}

		Collections.sort(tasks);

		return tasks;
	}

	/**
	 * With restrictToMine false every id is kept; with true, only tasks for which isMine holds.
	 * Pause, cancel and resume pass true, and priority changes pass false.
	 */
	private List<NetworkTaskId> getTaskIds(List<NetworkTaskItem> tasks, boolean restrictToMine) {
		List<NetworkTaskId> ids = new ArrayList<NetworkTaskId>();

        for (NetworkTaskItem task : tasks) {
            boolean mine = !restrictToMine || task.isMine();
            if (mine)
                ids.add(task.getId());
        }
		return ids;
	}

	private List<NetworkTaskId> getTaskIdsFromGroups(List<NetworkTaskGroup> groups, boolean restrictToMine) {
		List<NetworkTaskId> ids = new ArrayList<NetworkTaskId>();

        for (NetworkTaskGroup group : groups) {
            for (NetworkTask task : group.getTasks()) {
                // The cast assumes every group task is a NetworkTaskItem; it is evaluated only
                // when restrictToMine is true, because of short-circuiting.
                boolean mine = !restrictToMine || ((NetworkTaskItem) task).isMine();
                if (mine)
                    ids.add(task.getId());
            }
        }
		return ids;
	}

	private boolean isAnyTaskInGroupActive(List<NetworkTaskGroup> groups)
	{
		for (NetworkTaskGroup group : groups)
		{
			if (isAnyTaskActive(group.getTasks()))
				return true;
		}
		return false;
	}

	/**
	 * A task counts as active when its wait state reports active; an empty list gives false.
	 */
	private boolean isAnyTaskActive(List<NetworkTask> tasks)
	{
		for (NetworkTask task : tasks) {
			if (task.getWaitState().isActive())
				return true;
		}
		return false;
    }

	/**
	 * Returns null when the named sub-parameter is absent, so callers must allow for null.
	 */
	private String getParameter(QueryParameter commandParam, String paramId) {
		QueryParameter p = commandParam.getParameter(paramId);
		if (p != null)
			return p.getValue();
		else
			return null;
	}

    /**
     * Resolves each task id's path from the session root to a node and collects that node's
     * network. The LinkedHashSet keeps each network once, in first-seen order. Paths that fail to
     * evaluate are skipped.
     */
    private void initializeDeviceFinders(List<NetworkTaskId> tasks)
    {
        if (cds != null) {
            // gather network nodes from all tasks to be executed
            Set<CoreNetwork> networkNodes = new LinkedHashSet<>();
            for (NetworkTaskId taskId : tasks) {
                try {
                    CoreNode taskNode = cds.getRoot().evalToNode(taskId.getPath());
                    networkNodes.add((CoreNetwork) taskNode.findMyNetwork());
                } catch (CJException e) {
                }
            }

            initializeDeviceFinders(networkNodes);
        }
    }

    /**
     * For each network, requests a discovery from DiscoveryFactory under a key built from that
     * network. The returned discovery is not kept here, and a CJException for one network does not
     * stop the others.
     */
    private void initializeDeviceFinders(Set<CoreNetwork> networks)
    {
        // access DeviceFinder for all unique networks implied by tasks
        for (CoreNetwork network : networks) {
            try {
                CoreDiscoveryKey discoveryKey = new CoreDiscoveryKey(network);
                DiscoveryFactory.instance().getDiscovery(discoveryKey);
                if (trace.verbose)
                    trace.info("getting device finder for " + network.getNetworkNumber());
            } catch (CJException e) {
            }
        }
    }

    /**
     * Unregisters the controller and then closes the table. From then on, handleQuery absorbs
     * runtime failures instead of throwing them.
     */
    public void close() {
		super.close();

		commander.unregister();
		commander = null;

        networkTaskData.close();

		if (trace.general)
			trace.info("NetworkTaskRegistrant closed");
	}
}
