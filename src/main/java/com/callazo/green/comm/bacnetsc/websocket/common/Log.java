package com.callazo.green.comm.bacnetsc.websocket.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@code Log} is the small logging facade of the WebSocket layer. Each instance writes to the
 * java.util.logging logger named after its class; trace and debug are the FINEST and FINE levels.
 */
public class Log
{
	/**
	 * The logger of the whole WebSocket layer; its level decides {@link #isTraceEnabled}.
	 */
	private static final Logger root = Logger.getLogger("com.callazo.green.comm.bacnetsc.websocket");

	private final Logger logger;

	public Log(Class<?> clazz)
	{
		logger = Logger.getLogger(clazz.getName());
	}

	/**
	 * Returns true if trace output of the WebSocket layer is logged.
	 */
	public static boolean isTraceEnabled()
	{
		// Asks the layer's logger, not this instance's, so a class logger set to FINEST alone
		// still gives false here.
		return root.isLoggable(Level.FINEST);
	}

	public void trace(String message)
	{
		logger.log(Level.FINEST, message);
	}

	public void debug(String message)
	{
		logger.log(Level.FINE, message);
	}

	public void info(String message)
	{
		logger.log(Level.INFO, message);
	}

	public void error(String message)
	{
		logger.log(Level.SEVERE, message);
	}

	public void error(String message, Throwable t)
	{
		logger.log(Level.SEVERE, message, t);
	}

	/**
	 * Logs a state that the code should never reach (a programming error).
	 */
	public void implementation(String message)
	{
		// Logged as SEVERE with a fixed prefix, so such messages are easy to search for.
		logger.log(Level.SEVERE, "IMPLEMENTATION ERROR: " + message);
	}
}
