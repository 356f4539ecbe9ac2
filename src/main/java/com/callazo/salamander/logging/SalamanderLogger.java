package com.callazo.salamander.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger of the SAL code, named after the class that owns it.
 */
public class SalamanderLogger
{
    private final Logger logger;

    /** True when errors are logged; callers test it before building a message. */
    public final boolean on;

    /** True when debug output is logged. */
    public final boolean verbose;

    public SalamanderLogger(Class<?> owner)
    {
        this.logger = LoggerFactory.getLogger(owner);
        // The levels are read once, when the logger is built; a level changed later at run time is
        // not reflected in these flags.
        this.on = logger.isErrorEnabled();
        this.verbose = logger.isDebugEnabled();
    }

    public void error(String message)
    {
        logger.error(message);
    }

    public void error(String message, Throwable throwable)
    {
        logger.error(message, throwable);
    }

    public void warn(String message)
    {
        logger.warn(message);
    }

    public void info(String message)
    {
        logger.info(message);
    }

    public void debug(String message)
    {
        logger.debug(message);
    }
}
