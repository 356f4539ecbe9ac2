/*
 * Read-only view of a timeline's selected time, data range and tick interval, with hooks that push
 * them into a data session and notify registered listeners.
 */
package com.callazo.green.web.timemachine;

import com.callazo.green.core.data.CoreDataSession;

public interface Timeline {

    long getTime();
    long getEnd();
    long getStart();
    int getRange();
    long getInterval();

    boolean isActivate();

    void setupSession(CoreDataSession session);
    void releaseSession(CoreDataSession session);
    void updateSession(CoreDataSession session, boolean rangeChanged);

    void register(TimelineListener listener);
    void unregister(TimelineListener listener);
}
