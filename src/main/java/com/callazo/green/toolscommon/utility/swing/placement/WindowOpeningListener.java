/*
 * Forwards each newly opened window from the toolkit's global event stream to the WindowPlacer.
 */
package com.callazo.green.toolscommon.utility.swing.placement;

import java.awt.AWTEvent;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;

public class WindowOpeningListener implements AWTEventListener
{
	private WindowPlacer windowPlacer;

	public WindowOpeningListener( WindowPlacer windowPlacer )
	{
		this.windowPlacer = windowPlacer;
	}

	public void eventDispatched( AWTEvent event )
	{
		// Only WINDOW_OPENED events are passed on, so windows are checked once, when they first
		// appear.
		if( event.getID() == WindowEvent.WINDOW_OPENED )
		{
			Object src = event.getSource();
			if( src instanceof Window )
			{
				Window windowSource = ( Window ) src;
				windowPlacer.handleWindow( windowSource );
			}
		}
	}
}
