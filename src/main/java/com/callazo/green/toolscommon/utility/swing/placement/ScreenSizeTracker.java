/*
 * Records each screen's bounds and picks a primary screen, then judges whether a window's title
 * bar sits usefully on one of them. buildScreenSizes must run before needsToBeMoved or
 * getPrimaryScreenBounds give meaningful answers. A window counts as placed when some screen
 * overlaps its title bar, is at least as large as the window, and shows enough of that bar.
 */
package com.callazo.green.toolscommon.utility.swing.placement;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of the screen sizes. This is used by the WindowPlacer whenever
 * a window is opened, to make sure the window can be seen on-screen.
 *
 */
public class ScreenSizeTracker
{
	/**
	 * Filled by buildScreenSizes, which appends without clearing, so each call adds every screen
	 * again.
	 */
	private List<Rectangle> screens;
	private Rectangle primaryScreen;
	
	public ScreenSizeTracker()
	{
		this.screens = new ArrayList<Rectangle>();
		// Empty rectangle until buildScreenSizes picks a real screen.
		this.primaryScreen = new Rectangle();
	}

	/**
	 * Builds the screen sizes.
	 */
	public void buildScreenSizes()
	{
		boolean foundPrimaryScreen = false;
		GraphicsDevice[] graphicsDevices = getGraphicsDevices();
		for( GraphicsDevice graphicsDevice : graphicsDevices )
		{
			Rectangle bounds = graphicsDevice.getDefaultConfiguration().getBounds();
			screens.add( bounds );
			
			// The screen at origin (0,0) is taken as primary; if several are there, the last one
			// wins.
			if( bounds.x == 0 && bounds.y == 0 )
			{
				primaryScreen = bounds;
				foundPrimaryScreen = true;
			}
		}
		
		if( !foundPrimaryScreen )
		{
			// With no devices, as in a headless environment, the list is empty and get(0) throws
			// IndexOutOfBoundsException.
			primaryScreen = screens.get( 0 );
		}
	}

	GraphicsDevice[] getGraphicsDevices()
	{
		try
		{
			return GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		}
		catch( HeadlessException e )
		{
			return new GraphicsDevice[0];
		}
	}
	
	/**
	 * Returns true when no screen passes, which includes the case of an empty screen list.
	 */
	public boolean needsToBeMoved( Window window )
	{
		WindowSizeInfo sizeInfo = getWindowSizeInfo( window );
		for( Rectangle screenBounds : screens )
		{
			if( sizeInfo.intersectsScreen( screenBounds ) && ! sizeInfo.needsToBeMoved( screenBounds ) )
			{
				return false;
			}
		}
		
		return true;
	}
	
	private class WindowSizeInfo
	{
		private Rectangle titleBarBounds;
		private Rectangle fullWindowBounds;

		public WindowSizeInfo( Rectangle titleBarBounds, Rectangle fullWindowBounds )
		{
			this.titleBarBounds = titleBarBounds;
			this.fullWindowBounds = fullWindowBounds;
		}
		
		public boolean intersectsScreen( Rectangle screenBounds )
		{
			return screenBounds.intersects( titleBarBounds );
		}

		public boolean needsToBeMoved( Rectangle screenBounds )
		{
			if( isBiggerThanScreen( screenBounds ) )
			{
				return true;	
			}
			
			if( ! isOnScreen( screenBounds ) )
			{
				return true;
			}
			
			return false;
		}

		private boolean isBiggerThanScreen( Rectangle screenBounds )
		{
			return screenBounds.width < fullWindowBounds.width 
				|| screenBounds.height < fullWindowBounds.height;
		}
		
		private boolean isOnScreen( Rectangle screenBounds )
		{
			Rectangle intersection = screenBounds.intersection( titleBarBounds );
			// Math.abs is needed because the intersection of rectangles that don't overlap has a
			// negative size. Example: a 30-high bar overlapping a screen by 40 pixels horizontally
			// fails, while one overlapping by 60 pixels across its full height passes.
			return Math.abs( intersection.width ) >= 50 && Math.abs( intersection.height ) >= titleBarBounds.height;
		}
	}
	
	private WindowSizeInfo getWindowSizeInfo( Window window )
	{
		Rectangle bounds = window.getBounds();
		
		Insets insets = window.getInsets();
		// Gives at least 30 pixels even when the top inset is smaller, such as 0 for an
		// undecorated window.
		int titleBarHeight = Math.max( insets.top, 30 );
		
		Rectangle titleBarBounds = new Rectangle( bounds.x, bounds.y, bounds.width, titleBarHeight );
		
		return new WindowSizeInfo( titleBarBounds, bounds );
	}
	
	public Rectangle getPrimaryScreenBounds()
	{
		return primaryScreen;
	}
}
