package com.callazo.green.trendframework.codec;

/**
 * States a ternary filter reports while records are read, ending in DONE.
 */
public enum AggregationBufferFilterState {
    /** Means that the filter is still waiting for the resolution condition to occur
     *
     */
    WAITING,
    /** Means that the filter is still in the process of reading all the resolution sample(s)
     * unable to complete the READ due to a buffer limit, an exception or end of data period
     *
     */
    CONTINUING,
    /** Means the filter has collected all needed Sample Conditions and is ready to continue
     *  the read process
     */
    RESOLVED,

    /** Reading the Aggregation Buffer is completed
     *
     */
    DONE
}
