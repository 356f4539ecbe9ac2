package com.callazo.viewbuilder.touchview.foundation.view.control.scrollable;

import com.callazo.green.builder.foundation.entities.MinimumSize;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewResourceSize;

import java.awt.Point;

/**
 * Interface to be implemented by a {@link com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter}
 * for foundational scrolling capabilities.
 */
public interface ScrollableControl extends ScrollableTool, ScrollableScreenSizeChangeListener, MinimumSize {
    /**
     * Size of the control itself, as opposed to the screen it scrolls over. Offsets run from 0 to
     * fetchScreenMaxXOffset/YOffset, which include a shown bar's thickness so content under that
     * bar stays reachable.
     */
    Size getSize();

    /**
     * The maximum value for the Y offset based on the associated screen
     */
    public int fetchScreenMaxYOffset();

    /**
     * The maximum value for the X offset based on the associated screen
     */
    public int fetchScreenMaxXOffset();

    /**
     * The width of the horizontal thumb
     */
    public int fetchHorizontalThumbWidth();

    /**
     * The height of the vertical thumb
     */
    public int fetchVerticalThumbHeight();

    /**
     * The height of the vertical slider
     */
    public double fetchVerticalSliderHeight();

    /**
     *  The length of the horizontal slider
     */
    public double fetchHorizontalSliderWidth();

    /**
     * The canvas position of the top of the vertical thumb
     */
    public Point fetchVerticalThumbsCanvasPosition();

    /**
     * The canvas position of the left of the horizontal thumb
     */
    public Point fetchHorizontalThumbsCanvasPosition();

    /**
     * Updates the canvas to paint from a specified location
     */
    public void updatePaintOrigin(final int xOffset, final int yOffset, final int verticalThumbPosition, final int horizontalThumbPosition);

    /**
     * Sets the ResourceSize for the scrolling thumbs & paths & buttons of the scroll bars
     */
    public void setResourceSize(final TouchViewResourceSize resourceSize);
}
