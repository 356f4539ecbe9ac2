/*
 * Callback interface for debug mode changes, passing the new state and whether the change was
 * system-initiated.
 */
package com.callazo.green.config.controller;

public interface DebugModeObserver
{
	public void debugModeChanged(boolean debugModeOn, boolean systemInitiated);
}
