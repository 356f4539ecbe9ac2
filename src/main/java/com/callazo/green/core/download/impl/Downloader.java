package com.callazo.green.core.download.impl;

import com.callazo.green.common.CJSyncTimeoutException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.walker.NodeWalkerRule;
import com.callazo.green.core.download.NetworkActionCommander;
import com.callazo.green.core.download.api.DownloadAction;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkTaskMonitorProgress;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.api.NetworkTaskProgress;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.collectors.AffectedScheduleNodeWalkerRule;
import com.callazo.green.core.download.impl.collectors.DownloadableDeviceAndEquipmentWalkerRule;
import com.callazo.green.core.download.impl.collectors.DownloadableDeviceWalkerRule;
import com.callazo.green.core.download.impl.collectors.DownloadableDriverWalkerRule;
import com.callazo.green.core.download.impl.collectors.DownloadableEquipmentWalkerRule;
import com.callazo.green.core.download.impl.collectors.DownloadableTasksAtLocationRule;
import com.callazo.green.core.download.impl.collectors.DownloadableTasksRule;
import com.callazo.green.core.download.impl.collectors.DownloadableTasksWaitStateRule;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * A convenience mechanism for submitting network tasks and waiting for them to complete.
 */
public class Downloader {
    private static final CJTrace trace = new CJTrace(Downloader.class);

    /**
     * Shared, mutable static rule instances; reassigning one changes the filter for every caller
     * that reads it later.
     */
    public static NodeWalkerRule DEVICES = new DownloadableDeviceWalkerRule();
    public static NodeWalkerRule EQUIPMENT = new DownloadableEquipmentWalkerRule();
    public static NodeWalkerRule DEVICES_AND_EQUIPMENT = new DownloadableDeviceAndEquipmentWalkerRule();
    public static NodeWalkerRule DRIVERS = new DownloadableDriverWalkerRule();
    public static NodeWalkerRule AFFECTED_SCHEDULES = new AffectedScheduleNodeWalkerRule();
    public static DownloadableTasksRule TASKS_ALL = new DownloadableTasksRule();
    public static DownloadableTasksRule TASKS_ACTIVE = new DownloadableTasksWaitStateRule(NetworkWaitState.active);
    public static DownloadableTasksRule TASKS_PENDING = new DownloadableTasksWaitStateRule(NetworkWaitState.pending);
    public static DownloadableTasksRule TASKS_SUSPENDED = new DownloadableTasksWaitStateRule(NetworkWaitState.suspended);
    public static DownloadableTasksRule TASKS_FAILED = new DownloadableTasksWaitStateRule(NetworkWaitState.failure);
    public static DownloadableTasksRule TASKS_HERE = new DownloadableTasksAtLocationRule();

    //================ member fields =============================================================

    NetworkTaskMonitor monitor;

    //================ constructors ==============================================================

    public Downloader(UserSession us) {
        // Both callbacks are null here, so the monitor reports nothing back to the caller.
        this(null, null, us);
    }

    /**
     * This constructor uses the session overload of createMonitor, so no user session reaches the
     * monitor.
     */
    public Downloader(CoreDataSession session) { monitor = createMonitor(null, null, session); }

    /**
     * Uses a listener to receive updates on the progress of the network task.
     *
     * @param taskProgress the client's callback
     */
    public Downloader(NetworkTaskProgress taskProgress, UserSession us) {
        this(taskProgress, null, us);
    }

    /**
     * Uses a listener to receive updates all tasks as they are added to and removed from the
     * monitor.
     *
     * @param monitorProgress the client's callback
     */
    public Downloader(NetworkTaskMonitorProgress monitorProgress, UserSession us) {
        this(null, monitorProgress, us);
    }

    /**
     * Uses a listener to receive updates both on individual tasks as they progress and all tasks
     * as they are added to and removed from the monitor.
     *
     * @param taskProgress the client's callback for progress tasks
     * @param monitorProgress the client's callback for tasks added to and removed from the monitor
     */
    public Downloader(NetworkTaskProgress taskProgress,
                      NetworkTaskMonitorProgress monitorProgress,
                      UserSession us) {
        monitor = createMonitor(taskProgress, monitorProgress, us);
    }

    /**
     * Subclasses may override this to supply their own monitor; the constructors call it before
     * any subclass field is initialised.
     */
    protected NetworkTaskMonitor createMonitor(NetworkTaskProgress taskProgress,
                                               NetworkTaskMonitorProgress monitorProgress,
                                               UserSession us) {
        return new NetworkTaskMonitor(taskProgress, monitorProgress, us);
    }

    protected NetworkTaskMonitor createMonitor(NetworkTaskProgress taskProgress,
                                               NetworkTaskMonitorProgress monitorProgress,
                                               @NotNull CoreDataSession session) {
        return new NetworkTaskMonitor(taskProgress, monitorProgress, session);
    }

    //================ actions ===================================================================

    public DownloadAction getMergePendingAction(final TaskSet tasks) {
        return new DownloadAction(){
            @Override
            public boolean performAction(CoreNode node) throws IllegalNetworkTaskException {
                if(isValidTaskForNode(node, tasks)){
                    // The returned id is discarded, so this call has no visible effect here.
                    getIdFor(node);

                    NetworkStatus status = new NetworkStatus();
                    // Every related task found for the node is pended with the same task set, not
                    // just the node's own task.
                    List<NetworkTask> idlist = status.findMyRelativeTasks(node);

                    for(NetworkTask subtask: idlist){
                        addPending(subtask.getId(), tasks);
                    }
                    return true;
                }
                return false;
            }

            public void completedActions() throws IllegalNetworkTaskException {
                // Monitoring starts only after all nodes have been processed, so that every added
                // task is watched together.
                getMonitor().startMonitoring();
            }
        };
    }

    /**
     * Creates an action to add a task to the pending (download) queue.
     */
    public DownloadAction getAddPendingAction(final TaskSet tasks) {
        return new DownloadAction(){
            @Override
            public boolean performAction(CoreNode node) throws IllegalNetworkTaskException {
                if(isValidTaskForNode(node, tasks)){
                    NetworkTaskId id = getIdFor(node);
                    addPending(id, tasks);
                    return true;
                }
                return false;
            }

            public void completedActions() throws IllegalNetworkTaskException {
                getMonitor().startMonitoring();
            }
        };
    }

    /**
     * Creates an action to transition device and children to pending state.
     */
    public DownloadAction getTransitionToPendingAction() {
        return new DownloadAction() {
            @Override
            public boolean performAction(CoreNode node) throws IllegalNetworkTaskException {

                // The id belongs to the node passed in, while the task set comes from its device,
                // so children are pended with their device's marked tasks.
                NetworkTaskId id = getIdFor(node);
                try {
                    CoreHWDevice devNode = (CoreHWDevice) node.findMyDevice();
                    TaskSet tasks = devNode.getMarkedTaskSet();
                    // Marked tasks take precedence; a staged download is used only when nothing is
                    // marked. If neither applies, nothing is queued but the call still returns
                    // true.
                    if (tasks.isAny()) {
                        addPending(id, tasks);  // Add to what the marked tasks were
                    } else if (devNode.hasStagedDownload()) {  
                        // A device that supports staged download gets only the files step;
                        // otherwise it needs the install step.
                        if (devNode.supportsStagedDownload()) {
                            addPending(id, TaskSet.FILES);
                        } else {
                            addPending(id, TaskSet.INSTALL);
                        }
                        
                    }
                    return true;
                } catch (CoreNotFoundException e) {
                    // A node with no device is skipped rather than treated as an error.
                    return false;
                }
            }

            public void completedActions() throws IllegalNetworkTaskException {
                getMonitor().startMonitoring();
            }
        };
    }

    /**
     * Creates an action to add a task to the suspended (stage) queue.
     */
    public DownloadAction getAddSuspendedAction(final TaskSet tasks) {
        return new DownloadAction() {
            @Override
            public boolean performAction(CoreNode node) throws IllegalNetworkTaskException {
                if (isValidTaskForNode(node, tasks)) {
                    NetworkTaskId id = getIdFor(node);
                    addSuspended(id, tasks);
                    return true;
                }
                return false;
            }

            public void completedActions() throws IllegalNetworkTaskException {
                getMonitor().startMonitoring();
            }
        };
    }

    /**
     * Creates an action to resume all tasks matching the tasks pattern that are not actively
     * queued.
     */
    public DownloadAction getResumeAction(TaskSet taskSet) {
        // The filtering and the state changes happen in completedActions, after the walker has
        // gathered the tasks.
        return new DownloadTasksAction(getMonitor().getController(), taskSet) {
            public void completedActions() throws IllegalNetworkTaskException {
                List<NetworkTask> tasks = getTasks();
                resume(tasks, getTaskFilter());
                getMonitor().startMonitoring();
            }
        };
    }

    public DownloadAction getResumeAction(Predicate<TaskSet> taskFilter) {
        return new DownloadTasksAction(getMonitor().getController(), taskFilter) {
            public void completedActions() throws IllegalNetworkTaskException {
                List<NetworkTask> tasks = getTasks();
                resume(tasks, getTaskFilter());
                getMonitor().startMonitoring();
            }
        };
    }

    /**
     * Creates an action to suspend all tasks matching the tasks pattern.
     */
    public DownloadAction getSuspendAction(TaskSet taskSet) {
        return new DownloadTasksAction(getMonitor().getController(), taskSet) {
            public void completedActions() throws IllegalNetworkTaskException {
                List<NetworkTask> tasks = getTasks();
                suspend(tasks, getTaskFilter());
                getMonitor().startMonitoring();
            }
        };
    }

    /**
     * Creates an action to cancel all tasks matching the tasks pattern.
     */
    public DownloadAction getCancelAction(TaskSet taskSet) {
        return new DownloadTasksAction(getMonitor().getController(), taskSet) {
            public void completedActions() throws IllegalNetworkTaskException {
                List<NetworkTask> tasks = getTasks();
                cancel(tasks, getTaskFilter());
                getMonitor().startMonitoring();
            }
        };
    }

    /**
     * Creates an action to monitor all tasks matching the tasks pattern.
     */
    public DownloadAction getMonitorAction(TaskSet taskSet) {
        return new DownloadTasksAction(getMonitor().getController(), taskSet) {
            public void completedActions() throws IllegalNetworkTaskException {
                // Every matching task is monitored whatever its wait state; nothing is queued or
                // paused.
                List<NetworkTaskId> ids = filterTasks(getTasks(), getTaskFilter());
                addMonitoredTasks(ids);
                getMonitor().startMonitoring();
            }
        };
    }

    //================ basic task controls =======================================================

    public void clearAllTasks(final CoreDataSession session) {
        try {
            // Failures are ignored, so the caller cannot tell whether the queue was cleared. The
            // session argument is not used.
            NetworkActionCommander.clearDownloadTasks();
        } catch (IllegalNetworkTaskException ignore) {
        }
    }

    /**
     * Removes all tasks that have not failed.
     */
    public void clearAllUntriedTasks(final CoreDataSession session) {
        try {
            // The rule picks the tasks and TaskSet.NONE is passed as the cancel pattern, so failed
            // tasks stay in the queue.
            DownloadableTasksRule rule = new DownloadableTasksRule() {
                public boolean isAllowed(NetworkTask task) {
                    return !task.getWaitState().isFailure();
                }
            };

            getCancelAction(TaskSet.NONE).performActionSingly(session.getRoot(), rule);
        } catch (IllegalNetworkTaskException ignore) {
        }
    }

    /**
     * Removes all failures from the queue.
     */
    public void clearAllFailures(final CoreDataSession session) {
        try {
            getCancelAction(TaskSet.NONE).performActionSingly(session.getRoot(), TASKS_FAILED);
        } catch (IllegalNetworkTaskException ignore) {
        }
    }

    //================ queuing logic =============================================================

    /**
     * Adds a task to the pending queue for download.
     *
     * @param id the task id
     * @param tasks the task set
     * @throws IllegalNetworkTaskException if illegal arguments are used
     */
    protected void addTaskAndDownload(NetworkTaskId id, TaskSet tasks) throws IllegalNetworkTaskException {
        getMonitor().getController().addPending(id, tasks);
    }

    protected void addTask(NetworkTaskId id, TaskSet tasks) throws IllegalNetworkTaskException {
        getMonitor().getController().addSuspended(id, tasks);
    }

    protected NetworkTask getTask(NetworkTaskId id) throws NetworkTaskNotFoundException {
        return getMonitor().getController().getTask(id);
    }
    
    
    private void addPending(NetworkTaskId id, TaskSet tasks) throws IllegalNetworkTaskException {

        // A parameter mismatch is downloaded as a parameter download, and the duplicate and merge
        // checks below see the substituted set.
        if(tasks.equals(TaskSet.PARAM_MISMATCH)){
            tasks = TaskSet.PARAM_DOWN;
        }

        // The task is monitored even when it is a duplicate, so waitForComplete still waits for
        // the existing task.
        if (isDuplicateTask(id, tasks, true)) {
            // do nothing
        } else if (canStartMergedTask(id, tasks)) {
            addTaskAndDownload(id, tasks);
            if (trace.detail) {
                trace.info("Added pending task (" + tasks + ")" + tasks);
            }
        } else {
            addTask(id, tasks);
            if (trace.detail) {
                trace.info("Added suspended task (" + tasks + ")" + tasks);
            }
        }
        addMonitoredTask(id);
    }

    /**
     * Indicates if the task can be started as a pending task.
     *
     * @param id network task
     * @param tasks task set for new download
     * @return true if an active task can be replaced or pended
     */
    private boolean canStartMergedTask(NetworkTaskId id, TaskSet tasks) {
        // Memory updates skip the queue-state check and are always pended.
        if (tasks.isMemory()) {
            return true;  // Memory updates can be run immediately.
        }           
        
        try {
            NetworkTask task = getTask(id);
            TaskSet current = task.getTaskSet();
            // An existing pending task is merged with the new one; any other existing task is
            // pended again only if the new set overrides its set, and otherwise goes to suspended.
            return task.getWaitState() == NetworkWaitState.pending ||  // always start merged tasks
                    tasks.overrides(current);
        } catch (NetworkTaskNotFoundException e) {
            return true;               // if its not in the queue it can be started
        }
    }

    private void addSuspended(NetworkTaskId id, TaskSet tasks) throws IllegalNetworkTaskException {
        // For a suspend request, any existing task whose set contains the new one counts as a
        // duplicate, whatever its wait state.
        if (!isDuplicateTask(id, tasks, false)) {
            addTask(id, tasks);
        }
        addMonitoredTask(id);
    }

    /**
     * Indicates if a task covering the given task set has already been submitted.
     *
     * @param id network tasks id
     * @param pendingRequest true if the request is for a pending task, in which case only a
     *                       queued task counts as a duplicate
     * @return true if a duplicate task has already been submitted
     */
    private boolean isDuplicateTask(NetworkTaskId id, TaskSet tasks, boolean pendingRequest) {
        try {
            NetworkTask task = getTask(id);
            if (!task.getTaskSet().contains(tasks)) {
                return false;  // differing tasks (not a duplicate)
            }
            // A pending request is a duplicate only if the existing covering task is still queued;
            // otherwise it is queued again.
            return !pendingRequest || task.getWaitState().isQueued();
        } catch (NetworkTaskNotFoundException e) {
            return false; // not in the list, so not a duplicate
        }
    }

    //================ resume ================================================================

    private void resume(List<NetworkTask> tasks, Predicate<TaskSet> match) {
        List<NetworkTaskId> ids = filterTasksNoQueued(tasks, match);
        getMonitor().getController().resume(ids);
        addMonitoredTasks(ids);
    }

    private void suspend(List<NetworkTask> tasks, Predicate<TaskSet> match) {
        List<NetworkTaskId> ids = filterTasksQueuedOnly(tasks, match);
        getMonitor().getController().pause(ids);
        addMonitoredTasks(ids);
    }

    private void cancel(List<NetworkTask> tasks, Predicate<TaskSet> match) {
        List<NetworkTaskId> ids = filterTasks(tasks, match);
        getMonitor().getController().cancel(ids);
        addMonitoredTasks(ids);
    }

    private List<NetworkTaskId> filterTasksNoQueued(List<NetworkTask> tasks, Predicate<TaskSet> match) {
        List<NetworkTaskId> ids = new ArrayList<>();
        for (NetworkTask task : tasks) {
            // Resume skips tasks that are already actively queued, so they are not queued a second
            // time.
            if (match.test(task.getTaskSet()) && !task.getWaitState().isActivelyQueued()) {
                ids.add(task.getId());
            }
        }
        return ids;
    }

    private List<NetworkTaskId> filterTasksQueuedOnly(List<NetworkTask> tasks, Predicate<TaskSet> match) {
        List<NetworkTaskId> ids = new ArrayList<>();
        for (NetworkTask task : tasks) {
            // Only actively queued tasks can be paused; the resume filter covers the opposite set.
            if (match.test(task.getTaskSet()) && task.getWaitState().isActivelyQueued()) {
                ids.add(task.getId());
            }
        }
        return ids;
    }

    private List<NetworkTaskId> filterTasks(List<NetworkTask> tasks, Predicate<TaskSet> match) {
        List<NetworkTaskId> ids = new ArrayList<>();
        for (NetworkTask task : tasks) {
            if (match.test(task.getTaskSet())) {
                ids.add(task.getId());
            }
        }
        return ids;
    }

    //================ monitoring ================================================================

    /**
     * Waits indefinitely for all tasks started in this downloader to complete.
     */
    public void waitForComplete() throws CJSyncTimeoutException {
        monitor.waitForTasksToComplete();
    }

    /**
     * Waits for up to timeoutInSeconds for all tasks started in this downloader to complete.
     *
     * @throws CJSyncTimeoutException on timeout
     */
    public void waitForComplete(long timeoutInSeconds) throws CJSyncTimeoutException {
        monitor.waitForTasksToComplete(timeoutInSeconds);
    }

    public NetworkTaskMonitor getMonitor() {
        return monitor;
    }

    protected void addMonitoredTask(NetworkTaskId id){
        getMonitor().addTask(id);
    }                

    protected void addMonitoredTasks(List<NetworkTaskId> ids){
        getMonitor().addTasks(ids);
    }

    public List<NetworkTask> getMonitoredTasks() {
        // A copy is returned, so callers can change the list without touching the monitor's state.
        return new ArrayList<>(monitor.getTasks());
    }

    public List<NetworkTask> getMonitoredFailures() {
        return new ArrayList<>(monitor.getTasksFailed());
    }

    public NetworkTask getMonitoredTask(CoreEquipmentNode eq) throws NetworkTaskNotFoundException {
        return monitor.getTask(getIdFor(eq));
    }

    public NetworkTask getMonitoredTask(CoreHWDevice dev) throws NetworkTaskNotFoundException {
        return monitor.getTask(getIdFor(dev));
    }

    private NetworkTaskId getIdFor(CoreNode equipment){
        return new NetworkTaskId(equipment);
    }

    private List<NetworkTask> getMyTasks() {
        return new ArrayList<>(monitor.getTasks());
    }

    //================ cancel and close ==========================================================

    /**
     * Halts any further monitoring and stops any further announcements of download completion.
     */
    public void close() {
        monitor.stopMonitoring();
    }

    public void closeOnComplete() {
        monitor.stopMonitoringWhenNoneRemaining();
    }

    public boolean isValidTaskForNode(CoreNode node, TaskSet tasks){

        // Discovered nodes are never valid download targets.
        if(node.isDiscovered()){
            return false;
        }

        // node categories for equipment (8192) and drivers (1048576)
        boolean isEquipmentOrDriver = node.isInCategory(8192) || node.isInCategory(1048576);

        // A device-only task set is refused for equipment and driver nodes, so those rely on their
        // device to carry the task.
        if(tasks.isDeviceOnly() && isEquipmentOrDriver){
            return false;
        }

        return true;
    }
}
