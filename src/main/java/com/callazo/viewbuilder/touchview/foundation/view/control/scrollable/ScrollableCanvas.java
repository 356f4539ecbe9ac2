/*
 * Read-only scroll state a painter needs: which bars are shown, the screen offsets, thumb
 * positions, bar and track lengths, the bar objects and the room left for content.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.scrollable;

import java.awt.Dimension;

public interface ScrollableCanvas {
    boolean hasVerticalScrollBar();

    boolean hasHorizontalScrollBar();

    int fetchXOffset();

    int fetchYOffset();

    int fetchVerticalThumbPosition();

    int fetchHorizontalThumbPosition();

    double fetchVerticalSliderHeight();

    double fetchHorizontalSliderWidth();

    int fetchVerticalScrollBarHeight();

    int fetchHorizontalScrollBarWidth();

    VerticalScrollBar fetchVerticalScrollBar();

    HorizontalScrollBar fetchHorizontalScrollBar();

    Dimension fetchViewableArea();
}
