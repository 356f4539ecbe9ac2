/*
 * Groups network tasks under one id and keeps a count of tasks in each of four wait states, along
 * with a cached lead priority. addTask and removeTask link each item to this group, and after that
 * the item calls updateCount and updatePriority whenever its wait state or priority changes.
 * Changes to the task list, the id map, the counters and the dirty flag happen while holding the
 * monitor of the tasks list. The priority is worked out lazily: updatePriority only sets a flag,
 * and the next getTasks or getPriority sorts the tasks and takes the first one's priority. Groups
 * are ordered by that priority, and empty groups go last.
 */
package com.callazo.green.web.discovery.tasks;

import com.callazo.green.common.CJException;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkWaitState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * This class tracks the number of tasks in each wait state for a group of tasks.
 */
public class NetworkTaskGroup implements Comparable
{
    /**
     * This list is also the lock object for every synchronized block in the group.
     */
    List<NetworkTask> tasks = new ArrayList<NetworkTask>();
    /**
     * Index from task id to item, kept in step with tasks by addTask and removeTask.
     */
    HashMap<NetworkTaskId, NetworkTaskItem> tasksById = new HashMap<NetworkTaskId, NetworkTaskItem>();

    /**
     * Shared no-op group for items that belong to no group. It drops added tasks, count and
     * priority updates and display path changes, so an item can always call its group.
     */
    public static final NetworkTaskGroup NULL_GROUP = new NetworkTaskGroup(new NetworkTaskId("-")) {
        @Override
        public NetworkTaskGroup addTask(NetworkTask task) {
            return this;
        }

        @Override
        public String getDisplayPath() {
            return "...";
        }

        @Override
        public NetworkTaskGroup setDisplayPath(String displayPath) {
            return this;
        }

        @Override
        void updatePriority(int priority) {
        }

        @Override
        void updateCount(NetworkWaitState previous, NetworkWaitState current) {
        }
    };

    /**
     * Only the pending, suspended, active and failure states are counted. Any other state changes
     * nothing, which lets add and remove use initial and done as the far side of a move.
     */
    int activeCount = 0;
    int pendingCount = 0;
    int pausedCount = 0;
    int failedCount = 0;

    NetworkTaskId id;
    /**
     * Holds the first sorted task's priority, and is current only while priorityChanged is false.
     */
    int priority;
    String displayPath;


    public NetworkTaskGroup(NetworkTaskId id) {
        this.id = id;
    }

    boolean priorityChanged = false;

    /**
     * Moves one task between counters. For example, pending to active gives pendingCount -1 and
     * activeCount +1, so the total is unchanged. Initial to pending adds one to the total.
     */
    void updateCount(NetworkWaitState previous, NetworkWaitState current) {
        synchronized (tasks) {
            //noinspection IfStatementWithTooManyBranches
            if (previous == NetworkWaitState.pending) {
                pendingCount--;
            } else if (previous == NetworkWaitState.suspended) {
                pausedCount--;
            } else if (previous == NetworkWaitState.active) {
                activeCount--;
            } else if (previous == NetworkWaitState.failure) {
                failedCount--;
            }

            //noinspection IfStatementWithTooManyBranches
            if (current == NetworkWaitState.pending) {
                pendingCount++;
            } else if (current == NetworkWaitState.suspended) {
                pausedCount++;
            } else if (current == NetworkWaitState.active) {
                activeCount++;
            } else if (current == NetworkWaitState.failure) {
                failedCount++;
            }
        }
    }

    /**
     * The argument is ignored. The method only marks the cached priority as stale, so the next
     * read sorts again.
     */
    void updatePriority(int priority) {
        synchronized (tasks) {
            priorityChanged = true;
        }
    }

    public int getActiveCount() {
        return activeCount;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public int getPausedCount() {
        return pausedCount;
    }

    public int getFailedCount() {
        return failedCount;
    }

    /**
     * Only counted tasks are included. Items whose isMine is false never reach the counters, so
     * this can be less than getTasks().size().
     */
    public int getTotalCount() {
        return getActiveCount() + getPendingCount() + getPausedCount() + getFailedCount();
    }

    public List<NetworkTask> getTasks() {
        synchronized (tasks) {
            sortTasks();

            // Returns a read-only copy, so callers can iterate after the lock is released.
            return Collections.unmodifiableList(new ArrayList<NetworkTask>(tasks));
        }
    }

    public NetworkTaskItem getTaskById(NetworkTaskId id) throws CJException {
        synchronized (tasks) {
            NetworkTaskItem task = tasksById.get(id);

            // NetworkTaskGroupList.getTaskById relies on this exception to move on to the next
            // group.
            if (null == task) {
                throw new CJException("No active device with id " + id + " under network " + getDisplayPath());
            }

            return task;
        }
    }

    public NetworkTaskGroup addTask(NetworkTask task) {
        synchronized (tasks) {
            // make sure to create and set the group before the priority changes
            final NetworkTaskItem item = (NetworkTaskItem) task;
            tasks.add(item);
            tasksById.put(item.getId(), item);
            // The group is set before counting, so later wait state and priority changes on the
            // item reach this group.
            item.setGroup(this);

            // A new item is counted as if it were moving out of initial into its current state.
            if (item.isMine())
                updateCount(NetworkWaitState.initial, item.getWaitState());
            updatePriority(item.getPriority());
        }

        return this;
    }

    public NetworkTaskGroup removeTask(NetworkTaskItem task) {
        synchronized (tasks) {
            tasks.remove(task);
            tasksById.remove(task.getId());
            // The item is pointed at NULL_GROUP, so its later changes no longer touch these
            // counters.
            task.setGroup(NULL_GROUP);
            if (task.isMine())
                updateCount(task.getWaitState(), NetworkWaitState.done);
            // If the removed task may have held the cached lead priority, the flag is set so the
            // next read recomputes it.
            if (task.getPriority() == priority)
                updatePriority(priority);
        }

        return this;
    }

    public NetworkTaskId getId() {
        return id;
    }

    public String getPath() {
        // Removes each ".group" in the id path, so "/trees/network.group" gives "/trees/network".
        return id.getPath().replace(".group", "");
    }

    public boolean isActive() {
        synchronized (tasks) {
            return activeCount > 0;
        }
    }

    public int getPriority() {
        synchronized (tasks) {
            sortTasks();
            return priority;
        }
    }

    public String getDisplayPath() {
        return displayPath;
    }

    public NetworkTaskGroup setDisplayPath(String displayPath) {
        this.displayPath = displayPath;
        return this;
    }


    /**
     * Sorts by the tasks' natural order and takes the first priority. On an empty list the old
     * priority is kept. The flag is cleared either way.
     */
    private void sortTasks() {
        synchronized (tasks) {
            if (priorityChanged) {
                Collections.sort(tasks);
                if (tasks.size() > 0)
                    priority = tasks.get(0).getPriority();

                priorityChanged = false;
            }
        }
    }

    @Override
    public int compareTo(Object o) {
        // Empty groups sort after non-empty ones. Calling getPriority may sort each group's tasks
        // as a side effect.
        if (o instanceof NetworkTaskGroup) {
            NetworkTaskGroup nas = ((NetworkTaskGroup) o);

            if (tasks.isEmpty()) {
                if (nas.tasks.isEmpty())
                    return 0;

                return 1;
            }

            if (nas.tasks.isEmpty())
                return -1;

            int p1 = getPriority();
            int p2 = nas.getPriority();
            if (p1 == p2) {
                return 0;
            }

            // Only the sign is used, so lower priority values come first: p1=2 and p2=5 give -1.
            final int delta = p1 - p2;
            return (delta > 0) ? 1 : -1;
        }

        // Any object that is not a group compares as -1.
        return -1;
    }

    @Override
    public String toString() {
        // getPriority may sort the task list as a side effect.
        return getDisplayPath() + " (" + getId() + ") priority:" + getPriority();
    }
}
