/*
 * Defers the reset of EventRequestProcessor's initialised state to the commit of the session that
 * wrote a node attribute, by queuing an OnCommitHandler on that session from postWrite.
 */
package com.callazo.green.core.event;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.handler.OnCommitHandler;
import com.callazo.green.core.data.handler.PostWriteHandler;

/**
 * Creates an OnCommitHandler that resets the event request processor when the session commits.
 */
public class IgnoreEventsPostWriteHandler implements PostWriteHandler {

    private final static CJTrace trace = new CJTrace(IgnoreEventsPostWriteHandler.class);
    
    public void postWrite(final String handlerKey,
                          final CoreNode node,
                          final NodeAttribute na,
                          final String oldValue,
                          final String arg) {
        // Only the node is used, to reach its session; the handler key, attribute, old value and
        // argument are ignored.
        final IgnoreEventsOnCommitHandler handler = new IgnoreEventsOnCommitHandler();
        node.getSession().addNewOnCommitTask(handler);
    }

    public static class IgnoreEventsOnCommitHandler implements OnCommitHandler {
        public void doWork() {
            EventRequestProcessor.resetInitialized();
        }
    }
}
