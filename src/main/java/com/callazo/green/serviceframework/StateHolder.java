/*
 * Holds a service's ServiceState together with an observable "state: message" string. Setters
 * update both under this object's monitor and call notifyAll, which wakes threads in waitFor that
 * loop until the target state is reached or their timer expires.
 */
package com.callazo.green.serviceframework;

import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;

/**
 * Observable holder for a service's state and status message.
 */
public class StateHolder extends CJObservableValueImpl<String> implements ServiceStatusObservable {
    /**
     * volatile so get can read the state without taking the monitor.
     */
    private volatile ServiceState state = ServiceState.UNKNOWN;
    private final static CJTrace trace = new CJTrace(StateHolder.class);

    public StateHolder() {
        // The non-null initial value lets setStatus call getValue().toString() safely before any
        // state is set.
        super("");     // initialize to something other than null
    }

    public void set(ServiceState newState) {
        // Only an actual change rewrites the message, replacing any custom status text with the
        // fixed one.
        if (state != newState) {
            synchronized (this) {
                state = newState;
                setValue(state + ": Service state changed.");
                this.notifyAll();
            }
        }
    }

    public ServiceState get() {
        return state;
    }

    public ServiceState waitFor(ServiceState waitState, int timeout) {
        CJTimer timer = new CJTimer(timeout);

        synchronized (this) {
            try {
                // Each wake rechecks the state; on timeout or interrupt the current state is
                // returned, which may not be waitState.
                while ((state != waitState) && !timer.expired()) {
                    this.wait(timeout);
                }
            } catch (InterruptedException e) {
                if (trace.general) {
                    trace.info("wait for change state ended in interrupt exception.");
                }
            }

            return state;
        }
    }

    public void setStatus(ServiceState newState, String msg) {
         synchronized (this) {
            // Skips setValue when the combined text is unchanged.
            if (!(newState + ": " + msg).equals(getValue().toString())) {
                setValue(newState + ": " + msg);
            }
            if (newState != state) {
                state = newState;
                this.notifyAll();
            }
        }

    }

    @Override
    public void setStatus(String msg) {
         synchronized (this) {
            // Keeps the current state and only replaces the message part.
            if (!(state + ": " + msg).equals(getValue().toString())) {
                setValue(state + ": " + msg);
            }
        }

    }

}
