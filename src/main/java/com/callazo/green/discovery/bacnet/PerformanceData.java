/*
 * Times nested operations with a stack of timestamps. beginTimestamp pushes an entry and
 * endTimestamp pops it, then traces the elapsed milliseconds indented by how many operations are
 * still open. Calls must be paired: endTimestamp on an empty stack makes pop throw
 * EmptyStackException.
 */
package com.callazo.green.discovery.bacnet;

import com.callazo.green.core.utility.PrefixedTraceFacade;
import com.callazo.green.core.utility.TimestampData;

import java.util.Stack;

/**
 * Stack of timestamps used to trace how long nested operations take.
 */
public class PerformanceData extends Stack<TimestampData> {

    private PrefixedTraceFacade tracer;

    public PerformanceData(PrefixedTraceFacade tracer) {
        this.tracer = tracer;
    }

    public synchronized void beginTimestamp(String id, String msg) {
        TimestampData myData = new TimestampData(id, msg);
        this.push(myData);
    }

    public  synchronized void endTimestamp(String id) {
        TimestampData myData = this.pop();

        // The size after the pop counts the enclosing operations still open, so with one outer
        // operation left the line gets 3 spaces.
        String indent = buildIndent(this.size() * 3);
        if (id.equals(myData.getId())) {
            tracer.traceInfo(indent + (System.currentTimeMillis() - myData.getStartTime()) + "ms " + myData.getMsg(), true);
        } else {
            // If the ids differ, the popped entry is reported as not completed and popping
            // recurses until the id matches or the stack empties, so an id never begun drains the
            // whole stack.
            tracer.traceInfo("Failed to complete operation " + myData.getId(), true);
            if (!this.empty()) {
                endTimestamp(id);
            }
        }
    }

    private String buildIndent(int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            sb.append(" ");
        }
        return sb.toString();
    }
}
