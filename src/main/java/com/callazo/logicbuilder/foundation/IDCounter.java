package com.callazo.logicbuilder.foundation;

/**
 * The <code>IDCounter</code> generates IDs from a timeStamp value.
 * <p/>
 * The counter maintains and uses a timeStamp value.
 * <p/>
 */
public class IDCounter {
    /**
     * The maintained and incremented time stamp value.
     */
    private long timeStamp = System.currentTimeMillis();

    /**
     * Starts the counter at the current time, or past the last ID the given item used if that is later.
     *
     * @param modifiedItem the item whose last used id must not be reused.
     */
    public IDCounter(IDCounter.Identifiable modifiedItem) {
        // Keeps new IDs above any ID the item has already used, even when the item's last ID is
        // later than the clock.
        if (timeStamp < modifiedItem.getLastIDUsed()) {
            timeStamp = modifiedItem.getLastIDUsed() + 1;
        }
    }

    /**
     * Get the next timestamp id and increment the time stamp.
     *
     * @return The next timestamp value to use.
     */
    public long getNextID() {
        // Pre-increment: the first ID is at least one more than the start value. Not synchronized,
        // so callers on separate threads could get the same ID.
        return ++timeStamp;
    }

    ////
    //// Inner classes
    ////

    /**
     * Gives access to the last ID used by an object.
     */
    public interface Identifiable {
        /**
         * @return last id used for this object.
         */
        public long getLastIDUsed();
    }
}
