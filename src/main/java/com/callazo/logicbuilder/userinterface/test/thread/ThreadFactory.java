/*
 * Wraps the Thread constructor; the returned thread is not started.
 */
package com.callazo.logicbuilder.userinterface.test.thread;

public class ThreadFactory {
    public Thread create(Runnable runnable) {
        return new Thread(runnable);
    }
}
