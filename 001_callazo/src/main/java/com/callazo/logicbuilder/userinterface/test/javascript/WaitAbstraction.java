package com.callazo.logicbuilder.userinterface.test.javascript;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * Wraps the blocking and sleeping steps so tests can replace them.
 */
public class WaitAbstraction {
    private CompletableFuture future;

    public void waitOnWork() throws InterruptedException {
        // A new future is created on every wait, so a completion signalled before this line is
        // lost and the wait never ends.
        this.future = new CompletableFuture();

        try {
            this.future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    public void notifyWorkIsComplete() {
        // Throws NullPointerException if no wait has started yet. Completing a future that is
        // already complete does nothing.
        this.future.complete(null);
    }

    public void sleep(int milliseconds) throws InterruptedException {
        Thread.sleep(milliseconds);
    }
}
