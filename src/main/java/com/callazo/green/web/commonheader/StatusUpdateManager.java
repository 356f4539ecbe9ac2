/*
 * Declares getHeaderUpdates, returning a String, and isCollectorValid, returning a boolean.
 */
package com.callazo.green.web.commonheader;

public interface StatusUpdateManager
{
	public String getHeaderUpdates();

	public boolean isCollectorValid();
}
