/*
 * Hands help-topic display to one shared common viewer, created once with a null argument, and
 * reports whether it succeeded.
 */
package com.callazo.green.config.utility;

import java.awt.Component;

public class HTMLViewer
{

	private static final com.callazo.green.common.foundation.HTMLViewer commonHTMLViewer =
			new  com.callazo.green.common.foundation.HTMLViewer(null);

	public static boolean runViewer(String topic, Component parentWindow)
	{
		return commonHTMLViewer.displayHelpFileAtAddress(topic, parentWindow);
	}


}
