/*
 * Defines the wait states of a network task and, in a static initializer, gives each state the
 * list of states it may move to, which canTransitionTo searches. The remaining methods group
 * states for callers: finished covers done, failure and cancelled, while actively queued covers
 * active and pending.
 */
package com.callazo.green.core.download.api;

public enum NetworkWaitState {
    done,

    cancelled,

    suspended,

    failure,

    active,

    pending,

    initial;

    static {
        // Every list except initial's contains its own state, so staying put is allowed; initial
        // appears in no list and cannot be re-entered once left, and done and cancelled list only
        // themselves, making them terminal.
        done.init(done);
        cancelled.init(cancelled);
        initial.init(done, pending, active, suspended, failure, cancelled);
        pending.init(pending, active, cancelled, suspended);
        active.init(active, failure, done);
        failure.init(failure, cancelled, pending);
        suspended.init(suspended, cancelled, pending, failure);
    }

    public boolean isUnqueued() {
        return this == done || this == cancelled;
    }

    // Canceled, failed, or done
    public boolean isFinished() {
        return this == done || this == failure || this == cancelled;
    }

    public boolean isDoneOrCancelled() { return this == done || this == cancelled; }

    public boolean isActivelyQueued() {
        return this == active || this == pending;
    }

    public boolean isDone() {
        return this == done;
    }

    public boolean isActive() {
        return this == active;
    }

    public boolean isFailure() {
        return this == failure;
    }

    public boolean isCancelled() {
        return this == cancelled;
    }

    public boolean isQueued() {
        return this == pending;
    }

    public boolean isSuspended() {
        return this == suspended;
    }

    public boolean canTransitionTo(NetworkWaitState requestedTransitionToWaitState) {
        // A linear scan is enough because no list holds more than six entries.
        for (NetworkWaitState allowedTransitionToWaitState : transitionToStates) {
            if (requestedTransitionToWaitState == allowedTransitionToWaitState) return true;
        }
        return false;
    }

    /**
     * Starts empty so a state without an init call would allow no transitions; the static block
     * gives every constant a list.
     */
    private NetworkWaitState[] transitionToStates = new NetworkWaitState[0];

    private void init(NetworkWaitState... transitionToStates) {
        this.transitionToStates = transitionToStates;
    }
}
