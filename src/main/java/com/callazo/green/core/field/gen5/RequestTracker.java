/*
 * Remembers only the most recent reference request: its node path, request type, saved flag and
 * time. It reports whether an identical request follows it within 1000 ms.
 */
package com.callazo.green.core.field.gen5;

import com.callazo.green.core.data.CoreNode;

import java.util.Objects;
import java.util.function.LongSupplier;

public class RequestTracker {
    public static final RequestTracker INSTANCE = new RequestTracker();
    private final LongSupplier clock;
    private String nodePath;
    private String requestType;
    private boolean isSaved;
    private long lastRequestTime;

    private RequestTracker() {
        this(System::currentTimeMillis);
    }

    RequestTracker(LongSupplier clock) {
        this.clock = clock;
    }

    public boolean recordReferenceRequest(CoreNode node, String requestType, boolean isSaved) {
        synchronized (this) {
            String path = node.getPath();
            boolean isSame = Objects.equals(nodePath, path)
                    && Objects.equals(this.requestType, requestType)
                    && this.isSaved == isSaved;

            boolean tooSoon = false;
            long time = clock.getAsLong();
            if (isSame) {
                // For example, if the previous identical request was at 5000 ms, a call at 5800 ms
                // gives 800 < 1000 and returns true, while a call at 6000 ms returns false.
                tooSoon = (time - lastRequestTime < 1000);
            }

            // State is updated even when a request is too soon. Identical calls every 600 ms
            // therefore keep returning true.
            this.nodePath = path;
            this.requestType = requestType;
            this.isSaved = isSaved;
            this.lastRequestTime = time;

            return tooSoon;
        }
    }
}
