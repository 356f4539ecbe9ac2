package com.callazo.green.core.download.impl;

import com.callazo.green.commbase.api.TuningProperty;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJSyncTimeoutException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskController;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkTaskListener;
import com.callazo.green.core.download.api.NetworkTaskMonitorProgress;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.api.NetworkTaskProgress;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * This class handles communication monitoring of a collection of NetworkTask objects.
 *
 */
public class NetworkTaskMonitor {
    /**
     * No-op progress sink used whenever a caller passes null or omits a task progress listener, so
     * taskProgress is never null.
     */
    private static final NetworkTaskProgress DEFAULT_PROGRESS = new NetworkTaskProgress() {
        @Override
        public void updateTaskProgress(NetworkTask task, int actual) { }
    };

    // 90 minutes per task
    public static final TuningProperty syncTimeout = TuningProperty.createTimeout("download.equipment.timeout", 5400000);

    private final Object waitMonitor = new Object();    // Used for wait() and notify() calls
    private int doneSignals = 0;                         // Guarded by waitMonitor; counts done notifications
    /**
     * Only scheduled by startMonitoring when the progress interval is positive; it reschedules
     * itself from inside run().
     */
    private TimedEvent intervalUpdates = new IntervalEvent();
    private boolean autoStop = false;
    private boolean started = false;
    /**
     * Also the lock object for every collection below and for started; remainingTasks, activeTasks
     * and currentJob are only modified while holding it.
     */
    private final Set<NetworkTask> tasks = new LinkedHashSet<NetworkTask>();                // Main collection
    /**
     * A task here is always also in tasks; doneCheck removes it once it is no longer actively
     * queued.
     */
    private final Set<NetworkTask> remainingTasks = new LinkedHashSet<NetworkTask>();       // Tasks which are still actively queued
    private final Set<NetworkTask> activeTasks = new LinkedHashSet<NetworkTask>();          // Tasks which have been actively queued at one point
    /**
     * Cleared by doneCheck when remainingTasks empties, so getPercentComplete measures only the
     * job in progress.
     */
    private final Set<NetworkTask> currentJob = new LinkedHashSet<NetworkTask>();           // Task which have been actively queued and are currently still queued
    private NetworkTaskMonitorProgress monitorProgress;
    private NetworkTaskProgress taskProgress;
    private NetworkTaskController controller;

    public NetworkTaskMonitor(UserSession us) {
        this(DEFAULT_PROGRESS, new NetworkTaskMonitorProgressImpl(), us);
    }

    /**
     * Constructs a NetworkTaskMonitor with a NetworkTaskMonitorProgress instance for progress listening, task information, and control callbacks.
     * @param taskProgress - Optional override of NetworkTaskProgressImpl. Specify null to use default.
     * @param us - An instance of the user session needed to create the NetworkTaskController.
     */
    public NetworkTaskMonitor(NetworkTaskProgress taskProgress, UserSession us) {
        this(taskProgress, new NetworkTaskMonitorProgressImpl(), us);
    }

    /**
     * Constructs a NetworkTaskMonitor with a NetworkTaskMonitorProgress instance for progress listening, task information, and control callbacks.
     * @param monitorProgress - An instance of a NetworkTaskMonitorProgress.
     * @param us - An instance of the user session needed to create the NetworkTaskController.
     */
    public NetworkTaskMonitor(NetworkTaskMonitorProgress monitorProgress, UserSession us) {
        this(DEFAULT_PROGRESS, monitorProgress, us);
    }

    /**
     * Constructs a NetworkTaskMonitor with a NetworkTaskMonitorProgress instance for progress listening, task information, and control callbacks.
     * @param taskProgress - Optional override of NetworkTaskProgressImpl. Specify null to use default.
     * @param monitorProgress - An instance of a NetworkTaskMonitorProgress.
     * @param session - An instance of a CoreDataSession needed to create the NetworkTaskController.
     */
    public NetworkTaskMonitor(NetworkTaskProgress taskProgress, NetworkTaskMonitorProgress monitorProgress, CoreDataSession session) {
        if(taskProgress == null) { taskProgress = DEFAULT_PROGRESS; }
        if(monitorProgress == null) { monitorProgress = new NetworkTaskMonitorProgressImpl(); }

        this.controller = createController(session);
        this.taskProgress = taskProgress;
        this.monitorProgress = monitorProgress;
        // The progress object keeps a back reference to this monitor, so one progress instance
        // should serve only one monitor.
        this.monitorProgress.setMonitor(this);
    }


    /**
     * Constructs a NetworkTaskMonitor with a NetworkTaskMonitorProgress instance for progress listening, task information, and control callbacks.
     * @param taskProgress - Optional override of NetworkTaskProgressImpl. Specify null to use default.
     * @param monitorProgress - An instance of a NetworkTaskMonitorProgress.
     * @param us - An instance of the user session needed to create the NetworkTaskController.
     */
    public NetworkTaskMonitor(NetworkTaskProgress taskProgress, NetworkTaskMonitorProgress monitorProgress, UserSession us) {
        if(taskProgress == null) { taskProgress = DEFAULT_PROGRESS; }
        if(monitorProgress == null) { monitorProgress = new NetworkTaskMonitorProgressImpl(); }

        this.controller = createController(us);
        this.taskProgress = taskProgress;
        this.monitorProgress = monitorProgress;
        this.monitorProgress.setMonitor(this);
    }

    /**
     * This method allows tasks to be added to our monitor while assigning listener callbacks
     * @param taskIds
     */
    public final void addTasks(List<NetworkTaskId> taskIds) {
        for(NetworkTaskId taskId : taskIds) {
            addTask(taskId);
        }
    }

    /**
     * This method allows a task to be added while assigning listener callbacks
     * @param taskId The task ID of the task to add
     */
    public final void addTask(NetworkTaskId taskId) {
        try {
            NetworkTask task = getNetworkTask(taskId);
            addTask(task);
        } catch (NetworkTaskNotFoundException ntnfe) {
            // Task doesn't exist... don't add it
        }
    }

    /**
     * Listeners are notified only after the lock is released, so a callback can call back into the
     * monitor without holding the collection lock.
     */
    private void addTask(NetworkTask task) {
        if (task == null) {
            CJProduct.logFault("Can't add a null NetworkTask to the NetworkTaskMonitor");
            return;
        }

        // Update monitor and task collections
        boolean added = false;
        boolean active = false;
        boolean queued = false;
        synchronized (tasks) {
            // A duplicate add changes no collection and fires no callback below.
            if (this.tasks.add(task)) { // If false, this task is already in our collection
                // If this task was not part of the monitor before
                added = true;
                NetworkWaitState state = task.getWaitState();
                active = state.isActive();
                if(active) {
                    this.activeTasks.add(task);
                }

                queued = state.isQueued();
                if(active || queued) {
                    // If this task is actively queued, then remaining tasks and the current job need to be updated
                    this.remainingTasks.add(task);
                    this.currentJob.add(task);
                }
            }
        }

        // Notify listeners
        if(added) {
            monitorProgress.onTaskAdded(task);
        }
        if(active) {
            monitorProgress.onTaskActivated(task);
        }
        else if(added && !queued) {
            monitorProgress.onTaskCompleted(task);
        }
    }

    /**
     * Ids that match no monitored task are ignored.
     */
    public final void removeTasks(List<NetworkTaskId> taskIds) {
        // Build a copy of tasks to remove by iterating through master tasks so we don't have to iterate over taskIds and do a lot of contains
        List<NetworkTask> tasksToRemove = new ArrayList<NetworkTask>();
        synchronized (tasks) {
            for (NetworkTask task : tasks) {
                if (taskIds.contains(task.getId())) {
                    tasksToRemove.add(task);
                }
            }
        }

        // For each task, remove the task
        for (NetworkTask task : tasksToRemove) {
            removeTask(task);
        }
    }

    /** Forces the monitor to clear its task lists and unregister any registered tasks in the controller. */
    public final void clearTasks() {
        List<NetworkTask> removedTasks = new ArrayList<NetworkTask>();
        synchronized (tasks) {
            // Reset the controller to clear old registrations. This should be ok since all tasks are getting cleared anyway.
            getController().unregister(); // This will unregister everything.
            getController().registerForAdds(); // Register for adds so we don't have a broken monitor.

            // Next, clear tasks both local and in the monitor, and notify
            removedTasks.addAll(tasks);
            tasks.clear(); // Clear all tasks
            remainingTasks.clear();
            activeTasks.clear();
            currentJob.clear();
        }

        // Notify listeners once outside of our collection lock
        for(NetworkTask task : removedTasks) {
            monitorProgress.onTaskRemoved(task);
        }
    }

    /** Starts the monitor itself. */
    public final void startMonitoring() {
        // The interval is read before taking the lock so the progress callback runs outside it.
        int interval = monitorProgress.getInterval();
        synchronized (tasks) {
            if (started) {
                return;
            }
            getController().registerForAdds();
            registerAllTasks();
            if(interval > 0) {
                // Set a timer so we fire callbacks on interval periods
                intervalUpdates.schedule(interval);
            }
            started = true;
        }

        // Without this, a monitor whose tasks are all finished would never fire onTasksComplete,
        // because no update event would arrive.
        doneCheck(); // Do a done check in case we didn't register for anything
    }

    public boolean isMonitoring() {
        return started;
    }

    private void registerAllTasks() {
        // Look up every task through the controller so it gets registered again
        for (NetworkTask task : this.tasks) {
            try {
                // Looking the task up through the controller registers it again; this matters
                // after stopMonitoring has unregistered everything.
                getNetworkTask(task.getId()); // Cause the controller to register this task
            } catch (NetworkTaskNotFoundException ntnfe) { /* Nothing to do */ }
        }
    }

    /**
     * Terminates the monitor.
     */
    public final void stopMonitoring() {
        synchronized (tasks) {
            getController().unregister(); // This will unregister everything
            intervalUpdates.unschedule();
            started = false;
        }
    }

    /**
     * Tells the monitor to stop itself when the remaining tasks collection reaches zero.
     */
    public final void stopMonitoringWhenNoneRemaining() {
        autoStop = true;
    }

    /**
     * This method returns an unmodifiable remaining tasks collection.
     *
     * @return The remaining tasks collection in an unmodifiable form.
     */
    public final Set<NetworkTask> getTasksRemaining() {
        // The returned view is live and reads the collection without the lock, so callers should
        // copy it before iterating while tasks may change.
        synchronized (tasks) {
            return Collections.unmodifiableSet(remainingTasks);
        }
    }

    /**
     * Unlike getTasksRemaining, this reads each task's current wait state and returns a new
     * snapshot set.
     */
    public final Set<NetworkTask> getTasksActive() {
        synchronized (this.tasks) {
            Set<NetworkTask> active = new LinkedHashSet<NetworkTask>();
            for (NetworkTask task : tasks) {
                if (task.getWaitState().isActive()) {
                    active.add(task);
                }
            }
            return active;
        }
    }

    public final Set<NetworkTask> getTasksFailed() {
        synchronized (this.tasks) {
            Set<NetworkTask> failures = new LinkedHashSet<NetworkTask>();
            for (NetworkTask task : tasks) {
                if (task.getWaitState().isFailure()) {
                    failures.add(task);
                }
            }
            return failures;
        }
    }

    /**
     * Returns the count of tasks remaining in the remaining tasks collection.
     *
     * @return Size of the remaining tasks collection.
     */
    public final int getRemainingTaskCount() {
        synchronized (tasks) {
            return remainingTasks.size();
        }
    }

    public Set<NetworkTask> getJob() {
        synchronized (tasks) {
            return Collections.unmodifiableSet(currentJob);
        }
    }

    public int getJobCount() {
        synchronized (tasks) {
            return currentJob.size();
        }
    }

    /**
     * This method returns an unmodifiable tasks collection.
     *
     * @return The tasks collection in an unmodifiable form.
     */
    public final Set<NetworkTask> getTasks() {
        synchronized (tasks) {
            return Collections.unmodifiableSet(tasks);
        }
    }

    /**
     * Returns the count of tasks in the tasks collection.
     *
     * @return Size of the tasks collection.
     */
    public final int getTaskCount() {
        synchronized (tasks) {
            return tasks.size();
        }
    }

    public NetworkTask getTask(NetworkTaskId id) throws NetworkTaskNotFoundException {
        synchronized (tasks) {
            for(NetworkTask task : tasks){
            	if(task.getId().equals(id)){
            		return task;
            	}
            }
        }
        throw new NetworkTaskNotFoundException("Network task " + id + " not found.");
    }

    public NetworkTaskController getController() {
        return controller;
    }

    /**
     * Calculates the overall percent complete of the current job from the finished tasks and the percent of each
     * remaining task. Returns 100 only when nothing remains.
     *
     * @return the percent complete of the current job
     */
    public int getPercentComplete() {
        // Go off of the original task count
        synchronized (tasks) {
            // If there are no remaining tasks then we are done
            int remaining = remainingTasks.size();
            // An empty job counts as complete, which also keeps the division below from dividing
            // by zero.
            if (currentJob.size() == 0) {
                return 100;
            }
            // Go through remaining tasks and total up the percentages remaining
            if (remaining > 0) {
                // Each job task is worth 100 points; finished tasks count in full and remaining
                // ones add their own percent. For example, 4 job tasks with 1 remaining at 50%
                // give (300 + 50) / 400, which is 87%.
                float total = currentJob.size() * 100;
                float completed = (currentJob.size() - remaining) * 100;
                for (NetworkTask task : remainingTasks) {
                    completed += task.getPercent();
                }
                // The value will be floored here.
                int percent = (int) (completed / total * 100);
                // 100 is reserved for the state where nothing remains, so a rounded-up partial job
                // reports 99.
                if( percent == 100 ){ percent = 99; } // Never hit 100
                return percent;
            } else {
                return 100;
            }
        }
    }

    /**
     * This method blocks until all tasks have been removed from the "remaining tasks" collection. It automatically calculates a timeout
     * period of (# of tasks in the collection) * (sync timeout).
     *
     * @throws CJSyncTimeoutException if the tasks do not complete before the timeout period has expired.
     */
    public final void waitForTasksToComplete() throws CJSyncTimeoutException {
        if(!tasks.isEmpty()) { // Without tasks there is nothing to wait for
            // For example, 3 tasks with the 90 minute default give a 270 minute timeout.
            long timeout = syncTimeout.getValue() * tasks.size();
            waitForTasksToComplete(timeout);
        }
    }

    /**
     * This method blocks until all tasks have been removed from the "remaining tasks" collection, or if the timeout period expires.
     *
     * @param timeout -
     *            The number of milliseconds to allow before time out and throwing a CJSyncTimeoutException.
     * @throws CJSyncTimeoutException if the tasks do not complete before the timeout period has expired.
     */
    public final void waitForTasksToComplete(long timeout) throws CJSyncTimeoutException {

        // Ensure we are monitoring
        synchronized (tasks) {
            if (!started) {
                startMonitoring();
            }
        }

        CJTimer waitTimer = new CJTimer(timeout);
        // Loop until the timer has expired or we are notified
        while (!waitTimer.expired()) {
            int signals;
            synchronized (waitMonitor) { signals = doneSignals; }
            if (doneCheck()) { break; }
            // Otherwise wait to be notified, and retry
            synchronized(waitMonitor) {
                try {
                    // The wait is repeated until doneCheck succeeds or the timer expires, so early
                    // wakeups are harmless.
                    if (signals == doneSignals) { waitMonitor.wait(timeout); }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new CJSyncTimeoutException(remainingTasks.size() + " download tasks did not complete before the wait was interrupted");
                }
            }
        }

        // If we are done because we timed out, then throw an exception
        if (waitTimer.expired()) {
            // The unit in the message depends only on the timeout size; for example 5400000 ms is
            // reported as 90 minutes.
            if(timeout > 60000L){
                throw new CJSyncTimeoutException(remainingTasks.size() + " download tasks did not complete within the " + "expected time of " + timeout / 60000L + " minutes");
            }else if(timeout > 1000L){
                throw new CJSyncTimeoutException(remainingTasks.size() + " download tasks did not complete within the " + "expected time of " + timeout / 1000L + " seconds");
            }else{
                throw new CJSyncTimeoutException(remainingTasks.size() + " download tasks did not complete within the " + "expected time of " + timeout + " milliseconds");
            }
        }
    }

    /**
     * Manages all tasks to determine if done. Checks if they were just completed, just activated, or were removed. In addition, changes
     * sync mode to notify() if all tasks are done. This check is used both by update callbacks and the wait timeout loop.
     */
    private boolean doneCheck() {
        // This runs from callers, update events and the interval timer, and returns true once
        // remainingTasks is empty.
        int remaining = 0;
        boolean changed = false;
        List<NetworkTask> completed = new ArrayList<NetworkTask>();
        List<NetworkTask> activated = new ArrayList<NetworkTask>();
        synchronized (tasks) {
            // Monitor all tasks, and service monitor events (tasks complete, activated)
            Iterator<NetworkTask> taskIterator = this.remainingTasks.iterator();
            while (taskIterator.hasNext()) {
                NetworkTask task = taskIterator.next();

                // Check for activation
                if (task.getWaitState().isActive() && activeTasks.add(task)) {
                    activated.add(task); // The add call returns false if item was already part
                                         // of the activeTasks collection. If it's the first time
                                         // it's active, we will add it to our list for notifications
                                         // afterwards.
                }
                
                if (task.getWaitState().isActivelyQueued()){
                	currentJob.add(task);
                }

                // isTaskComplete may call into the controller while the collection lock is held.
                if (isTaskComplete(task)) {
                    // One less remaining task, it was just completed, and it will no longer be active
                    taskIterator.remove();
                    activeTasks.remove(task);
                    completed.add(task); // Collect task for notification later
                    changed = true;
                }
            }
            remaining = this.remainingTasks.size();
        }

        // notify activated listeners once outside of our lock
        for(NetworkTask task : activated) {
            monitorProgress.onTaskActivated(task);
        }

        // notify completed listeners once outside of our lock
        for(NetworkTask task : completed) {
            monitorProgress.onTaskCompleted(task);
        }

        if (changed) {
            if (remaining == 0) {
                // Notify all the onTasksComplete listeners once outside of our lock
                monitorProgress.onTasksComplete();
                // This runs after the lock has been released.
                currentJob.clear();
            }
        }

        // With autoStop set, this stops the monitor once no tasks remain.
        if(started && autoStop && remaining == 0) {
            // Make sure if autoStop is on that we stop fussing with the remaining tasks collection in case someone leaves a stray task
            stopMonitoring();
        }


        synchronized (waitMonitor) {
            // If no more remaining tasks, then call notify so any waiting threads will wake up and return.
            if (remaining == 0) {
                // Only one waiting thread is woken; any other waiter wakes on its own wait
                // timeout.
                doneSignals++;
                waitMonitor.notify();
                return true;
            }
            return false;
        }
    }

    /**
     * This method determines if the supplied task is complete enough to be removed from the master tasks collection.
     *
     * @param task
     * @return True if the task is complete enough. False if it is still a valid actively queued task.
     */
    private boolean isTaskComplete(NetworkTask task) {
        try {
            // First, get the task in case it has been replaced
            task = getNetworkTask(task.getId());
        } catch (NetworkTaskNotFoundException ntnfe) { // If the task is not found, assume it is finished.
            // Something happened to our task. The Task Controller may have been rebuilt
            task.setWaitState(NetworkWaitState.done);
            task.setPercent(0);
            return true;
        }

        // If we find no activelyQueued items in our collection, we must be in "sync" mode and have just finished.
        return !task.getWaitState().isActivelyQueued();
    }

    /**
     * This method allows someone to specify a handler for new (actively surveyed) network tasks.
     *
     * @param us - UserSession
     */
    protected NetworkTaskController createController(UserSession us) {
        return new NetworkTaskControllerImpl(new NetworkTaskImplFactory(), new UpdateListener(), us);
    }

    /**
     * This method allows someone to specify a handler for new (actively surveyed) network tasks.
     *
     * @param session - CoreDataSession
     */
    protected NetworkTaskController createController(CoreDataSession session) {
        return new NetworkTaskControllerImpl(new NetworkTaskImplFactory(), new UpdateListener(), session);
    }

    private class UpdateListener implements NetworkTaskListener {
        /**
         * This method receives a Task that has been added to the queue and calls the callback to re-add the task.
         * @param task that was added
         */
        public void add(NetworkTask task) {
            // The progress object may decline a newly queued task; the default always accepts it.
            if(monitorProgress.onTaskAddedToQueue(task)) {
                // If this isn't a task we have seen before, then add it and update our progress
                addTask(task);
                taskProgress.updateTaskProgress(task, getPercentComplete()); // Update the progress of the newly added task
            }
        }

        /**
         * This method receives a Task that is to be updated and calls
         * the callback to re-add the task.
         * 
         * @param task the NetworkTask to update
         */
        public void update(NetworkTask task) {
            boolean update = false;

            if (task == null) {
                CJProduct.logFault("NetworkTask should not be null");
                return;
            }

            // If our monitor has not yet been started, then lets just ignore this event.
            // This will prevent stuff like partial timer statistics from being part of our old remaining tasks collection.
            // No adds, no updates, we will make these clean again when we start again :)
            // Also, its possible that we haven't registered anyway yet...
            synchronized (tasks) {
                // Events that arrive before start or after stop are dropped; startMonitoring
                // re-registers and rechecks every task.
                if (!started) {
                    return;
                }
            }

            boolean reactivated = false;
            synchronized (tasks) {
                // Now we are in a started and waiting state
                // Determine if we already know about this task.
                update = remainingTasks.contains(task);

                // A tracked task that is active again but no longer remaining missed its
                // activation event, so it is put back into the job.
                if(!update && task.getWaitState().isActivelyQueued() && tasks.contains(task)) {
                    // It wasn't found in our remaining task list, but it was in our monitored task list
                    // In addition, it still looks active

                    // We must have missed the initial activation event for this task, so lets get it restarted

                    // Go ahead and add it back into a couple of our collections
                    remainingTasks.add(task);
                    currentJob.add(task);
                    reactivated = true;
                    update = true;
                }
            }

            if (update) {
                // Since our event is trusted and the task is being tracked - update is now true.
                // Update the master task. It will restart wait mode if no tasks found.
                doneCheck();

                // We always want to fire off the progress update even if it isn't reactivated
                taskProgress.updateTaskProgress(task, getPercentComplete());

                // Now that progress has been updated, if it was reactivated notify the listener
                if(reactivated) {
                    monitorProgress.onTaskReactivated(task);
                }
            }
        }

        /**
         * This method is called when a NetworkTask is replaced with
         * a new one.
         * 
         */
        public void replaced(NetworkTask replacedTask, NetworkTask replacedByTask) {
            // First, add the new added task
            if(replacedByTask != null) {
                // The new task is added before the old one is removed so the monitor never briefly
                // holds neither.
                addTask(replacedByTask);
            }

            // Next, remove the old replaced task
            if(replacedTask != null) {
                removeTask(replacedTask);
            }

            // Do a doneCheck to make sure we don't miss the completed event because of doing a replace.
            // This won't do much for the remainingTasks collection, since both values won't be there,
            // but the ones collected will be accounted for if the timeout checker checks
            doneCheck();

            if (replacedByTask != null) {
                taskProgress.updateTaskProgress(replacedByTask, getPercentComplete());
            }
        }
    }

    /**
     * Will remove the provided NetworkTask from our local collections and notify the listeners if it was monitored.
     * @param task The task to remove.
     */
    private void removeTask(NetworkTask task) {
        // Remove from our local collection
        boolean removed = false;
        synchronized(this.tasks) {
            // Only a task that was monitored is removed from the other collections and reported to
            // listeners.
            if (tasks.remove(task)) {
                removed = true;
                remainingTasks.remove(task);
                activeTasks.remove(task);
                currentJob.remove(task);
            }
        }

        if(removed) {
            monitorProgress.onTaskRemoved(task);
        }
    }

    protected NetworkTask getNetworkTask(NetworkTaskId taskId) throws NetworkTaskNotFoundException {
        return getController().getTask(taskId);
    }

    /** Allows us to make sure we get calls and progress updates even if we miss an actual add/update event */
    private class IntervalEvent extends TimedEvent {
        public String getName() {
            return "NetworkTaskMonitorIntervalEvent";
        }

        public void run() {
            doneCheck(); // Given we might have missed an add/update event, we should make sure we are not still waiting for something.
            monitorProgress.onInterval(); // Call the onInterval to notify listeners.
            reschedule(monitorProgress.getInterval());
        }
    }

    /**
     * This drops the controller registrations when the monitor is garbage collected.
     */
    @Override
    protected void finalize() throws Throwable {
        // Stop listening to get any pending update calls that we don't care about
        getController().unregister();
    }
}
