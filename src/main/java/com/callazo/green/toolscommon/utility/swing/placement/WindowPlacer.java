/*
 * Moves windows that ScreenSizeTracker judges off-screen onto the primary screen, queuing those
 * that open before screen detection finishes. screenSizeDetermined drains that queue once, and
 * later windows are handled immediately.
 */
package com.callazo.green.toolscommon.utility.swing.placement;

import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class WindowPlacer
{
	private ScreenSizeTracker screenSizeTracker;
	private List<Window> windowsToPlace;
	private AtomicBoolean hasDeterminedScreenSize;
	
	public WindowPlacer( ScreenSizeTracker screenSizeTracker )
	{
		this.screenSizeTracker = screenSizeTracker;
		windowsToPlace = new ArrayList<Window>();
		hasDeterminedScreenSize = new AtomicBoolean();
	}
	
	public synchronized void screenSizeDetermined()
	{
		// Set before draining, while holding the same lock as handleWindow, so no window can be
		// queued after the drain and then forgotten.
		hasDeterminedScreenSize.set( true );
		for( Window window : windowsToPlace )
		{
			potentiallyMoveWindow( window );
		}
		
		windowsToPlace.clear();
	}
	
	public synchronized void handleWindow( Window window )
	{
		if( hasDeterminedScreenSize.get() )
		{
			// just handle this window
			potentiallyMoveWindow( window );
		}
		else
		{
			windowsToPlace.add( window );
		}
	}
	
	private void potentiallyMoveWindow( Window window )
	{
		if( screenSizeTracker.needsToBeMoved( window ) )
		{
			moveOnScreen( window );
		}
	}

	private void moveOnScreen( Window window )
	{
		Rectangle primaryScreen = screenSizeTracker.getPrimaryScreenBounds(); 
		Rectangle bounds = window.getBounds();
		
		// Shrinks the window to fit the primary screen, then centers it. Example: a 1920x1080
		// screen at (0,0) with an 800x600 window gives x 560 and y 240, while a window 2500 wide
		// is clamped to 1920 and placed at x 0.
		bounds.width = Math.min( bounds.width, primaryScreen.width );
		bounds.height = Math.min( bounds.height, primaryScreen.height );
		
		int differenceX = primaryScreen.width - bounds.width;
		int differenceY = primaryScreen.height - bounds.height;

		int x = primaryScreen.x + ( differenceX / 2 );
		int y = primaryScreen.y + ( differenceY / 2 );

		window.setLocation( x, y );
		window.setSize( bounds.getSize() );
	}
}
