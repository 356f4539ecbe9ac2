package com.callazo.green.web.servlets.lvl5.util;

import com.callazo.green.common.CJTimer;
import com.callazo.green.common.ListenerList;

import javax.servlet.http.HttpServletRequest;

/**
 * Supports mechanism for reporting workspace-wide performance information.
 */
public class BeginEndPage
{
    /**
     * Static, so one listener list is shared by every request and page in the workspace.
     */
    private static final ListenerList<PerfListener> listeners = new ListenerList<PerfListener>();

    /**
     * Add a listener.
     * @param listener the listener to add
     */
    public static void addPerfListener(PerfListener listener) {
        // addIfNew keeps a listener from being registered twice, so each one is notified once per
        // page.
        listeners.addIfNew(listener);
    }

    /**
     * Remove a listener
     * @param listener the listener to remove
     */
    public static void removePerfListener(PerfListener listener) {
        listeners.remove(listener);
    }

    /**
     * Mark the beginning of request processing on a page
     * @param req the request
     */
    public static void doAtBegin(HttpServletRequest req)
    {
        // A timer is only attached while someone is listening; with no listeners no per-request
        // object is created.
        if (listeners.size() > 0) {
            req.setAttribute("BeginEndPage_Timer", new CJTimer());
        }
    }

    /**
     * Mark the end of request processing on a page
     * @param req the request
     */
    public static void doAtEnd(HttpServletRequest req)
    {
        if (listeners.size() > 0) {
            // The timer may be absent when a listener was added after doAtBegin ran for this
            // request, so null is checked rather than assumed.
            CJTimer timer = (CJTimer) req.getAttribute("BeginEndPage_Timer");
            if (timer != null) {
                long time = timer.elapsed();
                // Message is built only when a timer exists, e.g. "Processing /x took 12 msecs."
                notifyListeners("Processing " + req.getRequestURI() + " took " + time + " msecs.");
            }
        }
    }

    /**
     * Inform all listeners that performance data is available
     * @param data the data to pass along
     */
    private static void notifyListeners(String data)
    {
        for (PerfListener listener : listeners) {
            listener.notify(data);
        }
    }

    /**
     * PerfListener is used to report performance information else where.
     */
    public interface PerfListener
    {
        /**
         * Notify the listener of data
         * @param data the performance data as a string
         */
        public void notify(String data);
    }
}
