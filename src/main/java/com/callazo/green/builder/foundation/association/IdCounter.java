package com.callazo.green.builder.foundation.association;

/**
 * Hands out increasing numbers, e.g. for reference names and inline text IDs, starting at 1.
 */
public class IdCounter {
    private int nextID;

    public IdCounter() {
        this(1);
    }

    public IdCounter(int firstID) {
        this.nextID = firstID;
    }

    /**
     * Returns the next number and moves past it.
     */
    public synchronized int getAndIncrement() {
        // Synchronized so two threads never get the same number; a new counter returns 1, then 2.
        return nextID++;
    }
}
