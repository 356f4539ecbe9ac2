/*
 * Callback interface notified when application startup finishes and before exit.
 */
package com.callazo.green.config.controller;

public interface ApplicationObserver
{
	public void startupComplete();
	public void aboutToExit();
}
