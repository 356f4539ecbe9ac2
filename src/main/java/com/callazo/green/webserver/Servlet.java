/*
 * Getters for a servlet's name, request and error counts, timing figures and owning WebApp.
 */
package com.callazo.green.webserver;

public interface Servlet
{
	
	public long getMaxTime();
	public String getName();
	public int getRequestCount();
	
	public WebApp getWebApp();
	
	public long getProcessingTime();
	public long getLoadTime();
	public long getClassLoadTime();
	public int getErrorCount();
}
