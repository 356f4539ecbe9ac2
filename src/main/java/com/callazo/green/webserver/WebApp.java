package com.callazo.green.webserver;

import java.util.List;

/**
 * A web application running (or known) in the embedded web server: its name, its lifecycle state
 * and its servlet statistics. Web apps are ordered by name.
 */
public interface WebApp extends Comparable<WebApp>
{
	/**
	 * Coarse lifecycle state of a web app.
	 */
	public enum State { STARTING, RUNNING, STOPPED, FAILED, DISABLED, STARTUP_ERROR, UNKNOWN }

	/**
	 * @return the web app's name (also the last part of its context path)
	 */
	public String getName();

	/**
	 * @return the current lifecycle state
	 */
	public State getState();

	/**
	 * @return the error recorded while starting the web app, or null
	 */
	public String getStartupErrorMessage();

	/**
	 * Records (or clears, with null) the error met while starting the web app.
	 */
	public void setStartupErrorMessage(String startupErrorMessage);

	/**
	 * @return the number of active sessions
	 */
	public int getActiveSessions();

	/**
	 * @return the total processing time of all requests, in milliseconds
	 */
	public long getTotalProcessingTime();

	/**
	 * @return the servlets of this web app
	 */
	public List<Servlet> getServlets();

	/**
	 * @return the class loader of a started web app, or null
	 */
	public ClassLoader getClassLoader();
}
