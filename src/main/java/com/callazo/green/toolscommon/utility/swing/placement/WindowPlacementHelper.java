/*
 * Installs a global window-opened listener and detects screen sizes on a background thread,
 * sharing one WindowPlacer so windows opened before detection finishes are placed afterwards.
 */
package com.callazo.green.toolscommon.utility.swing.placement;

import java.awt.AWTEvent;
import java.awt.Toolkit;

/**
 * Moves windows Java applications opened so that they will not be completely
 * off screen, but ALWAYS visible.
 * 
 */
public class WindowPlacementHelper
{
	/**
	 * Created eagerly when the class loads, so initialize mainly forces loading; its null check
	 * then finds an instance already there.
	 */
	private static WindowPlacementHelper instance = new WindowPlacementHelper();
	private ScreenSizeTracker screenSizeTracker;
	private WindowPlacer windowPlacer;
	
	public synchronized static void initialize()
	{
		if( instance == null )
		{
			instance = new WindowPlacementHelper();
		}
	}
	
	private WindowPlacementHelper()
	{
		screenSizeTracker = new ScreenSizeTracker();
		windowPlacer = new WindowPlacer( screenSizeTracker );
		
		addListener();
		// Runs after the listener is added; windows opened while detection is still running are
		// queued by WindowPlacer rather than judged against empty screen data.
		startThreadToBuildScreenSizes();
	}

	private void startThreadToBuildScreenSizes()
	{
		Thread thread = new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				buildScreenSizes();
			}
		});
		
		thread.start();
	}
	
	private void buildScreenSizes()
	{
		screenSizeTracker.buildScreenSizes();
		windowPlacer.screenSizeDetermined();
	}

	private void addListener()
	{
		Toolkit.getDefaultToolkit().addAWTEventListener( new WindowOpeningListener( windowPlacer ), AWTEvent.WINDOW_EVENT_MASK);
	}
}
