package com.callazo.green.common.system;

/**
 * A part of the server that is started and stopped as a unit (web server, event services, field
 * communication...). Implementations have a public no-argument constructor.
 */
public interface Subsystem {
    /**
     * Both methods may throw any exception, so callers must handle checked failures.
     */
    void start() throws Exception;

    void stop() throws Exception;
}
