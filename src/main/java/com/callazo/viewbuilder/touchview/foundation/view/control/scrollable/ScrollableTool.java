/*
 * Input-handling entry points of a scrollable control: getting its scroll simulator, and testing
 * whether a point hits a scroll button, the content area or a thumb. It also measures where on a
 * thumb a point falls.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.scrollable;

import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.scrollable.simulator.ScrollSimulator;

import java.awt.Point;

public interface ScrollableTool {
    public ScrollSimulator fetchSimulator(final TouchViewControlAdapter focusedControl, final TouchViewAdapter currentView);

    public boolean clickedScrollBarButtonAt(final Point point);

    public boolean clickedInViewArea(final Point point);

    public boolean withinVerticalThumbBounds(final Point point);

    public boolean withinHorizontalThumbBounds(final Point point);

    /**
     * In AbstractScrollableControl, the thumb offsets are -1 when the point lies outside the
     * thumb.
     */
    public int getVerticalThumbOffset(final Point point);

    public int getHorizontalThumbOffset(final Point point);
}
