package com.callazo.logicbuilder.userinterface.test.javascript;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * Wraps the blocking and sleeping steps so tests can replace them.
 */
public class WaitAbstraction {
    private CompletableFuture future = new CompletableFuture();

    public void waitOnWork() throws InterruptedException {
        // The pending future is shared with the notifier, so a completion signalled before this
        // line is kept and the wait returns at once. A fresh future is set up once it is consumed.
        CompletableFuture current;
        synchronized (this) {
            current = this.future;
        }

        try {
            current.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        synchronized (this) {
            if (this.future == current) {
                this.future = new CompletableFuture();
            }
        }
    }

    public void notifyWorkIsComplete() {
        // Completes the pending future, whether or not a wait has started yet. Completing a
        // future that is already complete does nothing.
        synchronized (this) {
            this.future.complete(null);
        }
    }

    public void sleep(int milliseconds) throws InterruptedException {
        Thread.sleep(milliseconds);
    }
}
