package com.callazo.green.builder.userinterface.graphical.system;

/**
 * Told when the operator session on a system opens or closes.
 */
public interface SystemSessionObserver {
    /**
     * Both callbacks receive the session itself rather than a flag, so an observer can read it
     * directly.
     */
    void sessionOpened(SystemSession session);

    void sessionClosed(SystemSession session);
}
