/*
 * Display and close hooks, content panel and title for a debug tab.
 */
package com.callazo.logicbuilder.userinterface.debug;

import java.awt.Component;

public interface DebugTab
{
	void aboutToBeDisplayed();

	void aboutToBeClosed();

	Component getMainPanel();

	String getName();
}
