package com.callazo.green.serviceframework;

/**
 * Life cycle states of a service.
 */
public enum ServiceState
{
    /**
     * Listed in life cycle order; reordering changes ordinal() and compareTo results.
     */
    UNKNOWN,
    INITIALIZING,
    RUNNING,
    STOPPING,
    STOPPED
}
