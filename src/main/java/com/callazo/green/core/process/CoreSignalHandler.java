package com.callazo.green.core.process;

/**
 * Handles a signal raised on a process. Returning 1 means the signal is fully handled; any other
 * value lets the process's default handling run as well.
 */
public interface CoreSignalHandler
{
    int handle(CoreSignal signal);
}
