/*
 * Exposes one named web application backed by a Tomcat StandardContext that may be absent. The
 * context sits in an AtomicReference, so setContext can swap or clear it while each reader takes a
 * single snapshot. Session count, processing time, start time and servlet lists come from that
 * snapshot and fall back to zero, empty or DISABLED when there is no context. Equality, hashing
 * and ordering depend only on the name.
 */
package com.callazo.green.webserver.impl;

import com.callazo.green.common.CJProduct;
import com.callazo.green.webserver.Servlet;
import com.callazo.green.webserver.WebApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.catalina.Container;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardWrapper;
import org.jetbrains.annotations.Nullable;

public class WebAppImpl implements WebApp {
    private final String name;
    private final AtomicReference<StandardContext> contextRef = new AtomicReference<>();
    /**
     * While non-null, getState reports STARTUP_ERROR whatever the context's state is. Setting it
     * back to null lets the context state show again.
     */
    private String startupErrorMessage;

    public WebAppImpl(String name, @Nullable StandardContext context) {
        this.name = name;
        contextRef.set(context);
    }

    @Override
    public String getName() {
        return name;
    }

    public int getActiveSessions() {
        // Reads the reference once, so a concurrent setContext(null) between the check and the
        // call cannot cause a null dereference.
        StandardContext context = contextRef.get();
        return context == null ? 0 : context.getManager().getActiveSessions();
    }

    @Override
    public State getState() {
        if (startupErrorMessage != null) {
            return State.STARTUP_ERROR;
        }
        StandardContext context = contextRef.get();
        if (context == null) {
            return State.DISABLED;
        }

        // Tomcat lifecycle states are folded into the coarser WebApp states: every state before
        // STARTED maps to STARTING, and STOPPED and DESTROYED map to STOPPED.
        LifecycleState state = context.getState();
        switch (state) {
            case NEW:
            case INITIALIZING:
            case INITIALIZED:
            case STARTING_PREP:
            case STARTING:
                return State.STARTING;
            case STARTED:
            case STOPPING_PREP:
            case STOPPING:
                // a context that is being stopped or destroyed still counts as running
            case DESTROYING:
                return State.RUNNING;
            case STOPPED:
            case DESTROYED:
                return State.STOPPED;
            case FAILED:
                return State.FAILED;
            default:
                CJProduct.logFault("Got unexpected state int value from context: "+state);
                return State.UNKNOWN;
        }
    }

    public String getStartupErrorMessage() {
        return startupErrorMessage;
    }

    public void setStartupErrorMessage(String startupErrorMessage) {
        this.startupErrorMessage = startupErrorMessage;
    }

    public long getTotalProcessingTime() {
        StandardContext context = contextRef.get();
        return context == null ? 0 : context.getProcessingTime();
    }

    public List<Servlet> getServlets() {
        List<Servlet> results = new ArrayList<>();
        StandardContext context = contextRef.get();
        if (context != null) {
            // Only StandardWrapper children are wrapped as servlets; other child container types
            // are skipped.
            for (Container container : context.findChildren()) {
                if (container instanceof StandardWrapper) {
                    results.add(new ServletImpl(this,(StandardWrapper) container));
                }
            }
        }

        return results;
    }

    public ClassLoader getClassLoader() {
        final StandardContext context = getContext();
        // The loader is handed out only while the context is STARTED, so callers get null during
        // startup, shutdown or after a failure.
        return (context == null || context.getState() != LifecycleState.STARTED)
                ? null
                : context.getLoader().getClassLoader();
    }

    protected long getStartTime() {
        StandardContext context = contextRef.get();
        return context == null ? 0 : context.getStartTime();
    }

    @Override
    public String toString() {
        return "WebAppImpl{" +
                "name='" + name + '\'' +
                ", state=" + getState() +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        WebAppImpl webApp = (WebAppImpl) o;

        return name.equals(webApp.name);

    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public int compareTo(WebApp o) {
        // Expects the argument to be a WebAppImpl. Ordering is by name, which matches equals and
        // hashCode.
        return name.compareTo(((WebAppImpl)o).name);
    }

    @Nullable
    StandardContext getContext() {
        return contextRef.get();
    }

    void setContext(@Nullable StandardContext context) {
        contextRef.set(context);
    }
}
