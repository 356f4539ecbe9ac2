package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.common.VbImage;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;

/**
 * This interface specifies all final constants desired by the BacvieView to render itself and attach functionality
 */
public interface BacviewDisplayConstants {

	/**
	 * Get the background image that goes under the top of the bacview text area
	 * @return the image that sits at the top of the text area (a solid or gradient color typically)
	 */
	public Image getBackgroundImageTop();

	/**
	 * Get the background image that goes under each display line of the bacview text area
	 * @return the image that is tiled for each display line of the text area (a line of pixels typically)
	 */
	public Image getBackgroundImageDisplayLine();

	/**
	 * Get the background image that goes under the bottom of the bacview text area
	 * @return the image that sits at the bottom of the text area (a solid or gradient color typically)
	 */
	public Image getBackgroundImageBottom();

	/**
	 * Get the size of the text area (not the overall display size)
	 * @return the size of the text area
	 */
	public Dimension getSize();

	/**
	 * Get the location of the top left corner of the text area - should be (0, 0), but might not be
	 * @return the location of the top left corner of the text area - should be (0, 0), but might not be
	 */
	public Point getAuthoringAreaLocation();
	
	/**
	 * @return default location of the system screen message
	 */
	public Point getSystemScreenMessageLocation();

	/**
	 * Get the number of lines of text on the bacview
	 * @return the number of lines of text on the bacview
	 */
	public int getPortalViewLineCount();

	/**
	 * Returns integer value of the BacviewDisplay
	 * @return integer value of Exec6 or ExecB for the bacview
	 */
	public int getType();

	/**
	 * Returns how many lines header and footer line are allowed in the display
	 * @return the header & footer message count allowed in the display (header+footer count allowed)
	 */
	public int getAllowedHeaderAndFooterCount();

	/**
	 * @return the size of the cells
	 */
	public Dimension getCellSize();

	/**
	 * @return the number of columns in the display
	 */
	public int columnCount();

	/**
	 * @return the number of rows in the display
	 */
	public int rowCount();

	/**
	 * @return the grid width (space between each cell)
	 */
	public int getGridWidth();
	/**
	 * 
	 * @return logical Copy of the display's state
	 */
	public BacviewDisplayConstants copy();	
	
	/**
	 * @return the array of buttons present on the bacview
	 */
	public BacviewButton[] getButtons();

	/**
	 * @return file save extension for saving view as unique value
	 */
	public String getSaveFileExtension();

	/**
	 * @return the resources supporting this display, (typically images)
	 */
	public DisplayResources getDisplayResources();

	
	/**
	 * Title, image and tool tip resources for a display; the title key can also name a button, for
	 * example on hover.
	 */
	public interface DisplayResources {
		
		/**
		 * return the string key of an external resource that can be used to name
		 * a resource like the display or one of the buttons (on hover for example)
		 */
		public String getTitleResourceKey();
		
		
		/**
		 * return the vbImage resource of this Display
		 */
		public VbImage getVbImage();
		
		
		/**
		 * return the string key of the tool tip resource
		 */
		public String getToolTipResourceKey();
		
	}
}
