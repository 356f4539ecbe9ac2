/*
 * Mutable state holder for one queued network task, filled in by the controller from its request.
 * Setters return this for chaining, and they throw IllegalArgumentException on null for the wait
 * state, stage and task set. setPriority keeps the replaced value in previousPriority. compareTo
 * orders tasks by priority alone.
 */
package com.callazo.green.core.download.impl;

import com.callazo.green.core.download.NetworkResults;
import com.callazo.green.core.download.api.NetworkFailureType;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.download.api.TaskSet;

/**
 * Implementation of the NetworkTask.
 */
public class NetworkTaskImpl implements NetworkTask {

    public NetworkTaskImpl(NetworkTaskId id){
        this.id = id;
    }

    @Override
    public NetworkTaskId getId() {
        return id;
    }

    @Override
    public NetworkWaitState getWaitState() {
        return waitState;
    }

    @Override
    public NetworkTask setWaitState(NetworkWaitState state) {
        if ( state == null ) {
            throw new IllegalArgumentException("Can't set wait state to null");
        }
        this.waitState = state;
        return this;
    }

    @Override
    public NetworkStage getStage() {
        return stage;
    }

    @Override
    public NetworkTask setStage(NetworkStage stage) {
        if ( stage == null ) {
            throw new IllegalArgumentException("Can't set stage to null");
        }
        this.stage = stage;
        return this;
    }

    @Override
    public String getStageDetails() {
        return stageDetails;
    }

    @Override
    public NetworkTask setStageDetails(String stageDetails) {
        this.stageDetails = stageDetails;
        return this;
    }

    @Override
    public TaskSet getTaskSet() {
        return task;
    }

    @Override
    public NetworkTask setTaskSet(TaskSet task) {
        if ( task == null ) {
            throw new IllegalArgumentException("Can't set TaskSet to null");
        }
        this.task = task;
        return this;
    }

    @Override
    public NetworkFailureType getFailureType() {
        return failureType;
    }

    @Override
    public String getFailureDetails() {
        return failureDetails;
    }

    @Override
    public NetworkTask setFailure(NetworkFailureType failureType, String failureDetails) {
        this.failureType = failureType;
        this.failureDetails = failureDetails;
        return this;
    }

    @Override
    public int getPercent() {
        return percent;
    }

    @Override
    public NetworkTask setPercent(int percent) {
        this.percent = percent;
        return this;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public NetworkTask setPriority(int priority) {
        // Example: with priority 5, calling setPriority(8) leaves previousPriority at 5 and
        // priority at 8.
        setPreviousPriority(this.priority);
        this.priority = priority;
        return this;
    }

    @Override
    public int getPreviousPriority() {
        return previousPriority;
    }

    @Override
    public NetworkTask setPreviousPriority(int previousPriority) {
        this.previousPriority = previousPriority;
        return this;
    }

    @Override
    public NetworkTask setNetworkResults(NetworkResults results) {
        this.results = results;
        return this;
    }

    @Override
    public NetworkResults getNetworkResults() {
        return results;
    }

    @Override
    public int compareTo(Object o) {
        if ( o instanceof NetworkTask task){
            // Only -1, 0 or 1 is returned. Example: comparing priority 3 with priority 7 takes the
            // negative branch and gives -1.
            if ( getPriority() == task.getPriority() ) {
                return 0;
            }
            return getPriority() - task.getPriority() > 0 ? 1 : -1;
        }
        // A null or non-NetworkTask argument makes this task compare as smaller.
        return -1;
    }

    @Override
    public String toString(){
        // Stage and percent are included only while the wait state reports itself active.
        if (  getWaitState().isActive() ) {
            return getId() + " state:" + getWaitState() + " priority:" + getPriority() + " stage:" + getStage() + " " + getPercent() + "%";
        }
        return getId() + " state:" + getWaitState() + " priority:" + getPriority();
    }

    protected NetworkTaskId id;

    protected int percent;

    protected int priority;

    protected int previousPriority;

    /**
     * Until real values are copied in, a new task reads as done, with TaskSet.NONE, stage None and
     * failure type None.
     */
    protected NetworkWaitState waitState = NetworkWaitState.done;

    protected TaskSet task = TaskSet.NONE;

    protected NetworkStage stage = NetworkStage.None;

    protected NetworkResults results;

    protected NetworkFailureType failureType = NetworkFailureType.None;

    protected String failureDetails;

    protected String stageDetails;
}
