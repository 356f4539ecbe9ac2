package com.callazo.salamander.common;

import java.util.List;

/**
 * Collects the mismatches found when two documents are compared, one entry per mismatch.
 */
public interface Differences
{
    /**
     * Records a mismatch between two nodes (either may be null).
     */
    void add(Object node1, Object node2, String message);

    /**
     * This equals the number of add calls so far, since each call records exactly one mismatch.
     */
    int getCount();

    /**
     * @return the recorded mismatches as text, in the order found
     */
    List<String> getDifferences();
}
