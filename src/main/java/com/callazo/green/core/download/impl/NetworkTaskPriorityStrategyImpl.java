/*
 * Reorders a caller-owned list of prioritizable tasks by moving a chosen set of task ids to sit
 * right after or right before an anchor task. It then renumbers every task's priority as its
 * 1-based position. Both public entry points delegate to one private method that changes
 * masterTaskList in place and returns only the tasks whose priority value changed.
 */
package com.callazo.green.core.download.impl;

import com.callazo.green.common.CJException;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkTaskPrioritizable;
import com.callazo.green.core.download.api.NetworkTaskPriorityStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Default implementation of NetworkTaskPriorityStrategy.
 */
public class NetworkTaskPriorityStrategyImpl<T extends NetworkTaskPrioritizable> implements NetworkTaskPriorityStrategy<T> {

    public Collection<T> reprioritizeAfter(List<NetworkTaskId> taskIdsToReprioritize,
                                        NetworkTaskId prioritizeAfterId,
                                        List<T> masterTaskList) throws CJException {

        return reprioritize(taskIdsToReprioritize, prioritizeAfterId, masterTaskList, true);
    }

    public Collection<T> reprioritizeBefore(List<NetworkTaskId> taskIdsToReprioritize,
                                          NetworkTaskId prioritizeBeforeId,
                                          List<T> masterTaskList) throws CJException {

        return reprioritize(taskIdsToReprioritize, prioritizeBeforeId, masterTaskList, false);
    }

    // Moves the given tasks next to the insertion task and renumbers the priorities; returns the tasks whose priority changed
    private Collection<T> reprioritize(List<NetworkTaskId> taskIdsToReprioritize,
                                            NetworkTaskId prioritizeAfterId,
                                            List<T> masterTaskList,
                                            boolean after) throws CJException {
        // The anchor must not be among the moved tasks, since it would be taken out of the list
        // and indexOf would then return -1.
        if (taskIdsToReprioritize.contains(prioritizeAfterId)) {
            throw new CJException("Task to reprioritize cannot contain the before or after task.");
        }

        T insertionAtTaskItem = findMasterTaskById(prioritizeAfterId, masterTaskList);

        if (insertionAtTaskItem == null) {
            throw new CJException("Before or after task is not in master list.");
        }

        List<T> tempTaskList = new ArrayList<T>();
        // Ids not found in the master list are skipped. Each found task is prepended, so
        // tempTaskList is reversed; inserting each at one fixed index restores the order, e.g. ids
        // [A,B] give temp [B,A], B goes in at k, then A at k pushes B to k+1.
        for (NetworkTaskId taskId : taskIdsToReprioritize) {
            T nextTask = findMasterTaskById(taskId, masterTaskList);
            if(nextTask != null) {
                masterTaskList.remove(nextTask);
                tempTaskList.add(0, nextTask);
            }
        }

        // This index is taken after the removals, so it points into the shortened list; adding one
        // places the group behind the anchor.
        int beforeAfterItemIndex = masterTaskList.indexOf(insertionAtTaskItem) + (after ? 1:0);
        for (T tempNetworkTask : tempTaskList) {
            masterTaskList.add(beforeAfterItemIndex, tempNetworkTask);
        }

        List<T> updateList = new ArrayList<T>();
        // For example, [X(1),A(3),B(2)] keeps X unchanged, sets A to 2 and B to 3, and returns
        // [A,B].
        for (int i = 1; i <= masterTaskList.size(); i++) {
            T networkTask = masterTaskList.get(i-1);
            if (networkTask.getPriority() != i) {
                networkTask.setPriority(i);
                updateList.add(networkTask);
            }
        }
        return updateList;
    }

    private T findMasterTaskById(NetworkTaskId taskId, List<T> masterTaskList) {
        for (T networkTask : masterTaskList) {
            if(networkTask.getId().equals(taskId)) {
                return networkTask;
            }
        }
        return null;
    }

}
