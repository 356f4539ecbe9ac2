/*
 * Base for controls whose screen can be larger than the control and is scrolled with a vertical
 * and a horizontal scroll bar. Subclasses supply the screen size. setSize and sizeChanged work out
 * which bars are shown and ask the scroll simulator, if one exists yet, to reset its parameters.
 * The offsets and thumb positions are stored only through updatePaintOrigin, and the fetch methods
 * and hit tests read them back. Hit tests take points in the parent's coordinates and subtract the
 * control's location before comparing them with bar geometry.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.scrollable;

import com.callazo.green.builder.foundation.ScreenSizeChangeNotifier;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.viewbuilder.touchview.foundation.InternalImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewResourceSize;
import com.callazo.viewbuilder.touchview.foundation.view.control.ControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.scrollable.simulator.FixedThumbScrollSimulator;
import com.callazo.viewbuilder.touchview.foundation.view.control.scrollable.simulator.ScrollSimulator;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

/**
 * Base class for defining a scrollable control.
*/
public abstract class AbstractScrollableControl extends ControlBase implements ScrollableControl, ScrollableTool, ScrollableCanvas {
    /**
     * Recomputed by determineIfScrollBarsAreNeeded. They decide the minimum size, the bottom and
     * right paddings and the viewable area.
     */
    private boolean hasVerticalScrollBar = false;
    private boolean hasHorizontalScrollBar = false;
    /**
     * Set only by updatePaintOrigin. A nonzero offset keeps the matching bar shown even when the
     * screen fits.
     */
    private int screenXOffset;
    private int screenYOffset;

    /**
     * Thumb positions are measured from the inner edge of the up or left button, as the thumb hit
     * tests add that button's size.
     */
    private int verticalThumbPosition;
    private int horizontalThumbPosition;

    private VerticalScrollBar verticalScrollBar;

    private HorizontalScrollBar horizontalScrollBar;

    /**
     * Created on the first fetchSimulator call. Until then, updateScrollBarParameters skips the
     * reset.
     */
    private ScrollSimulator simulator;

    /**
     * Optional. It is set through placeScreenSizeChangeNotifier and used only by sizeChanged.
     */
    private ScreenSizeChangeNotifier screenSizeChangeNotifier;

    // Current default
    private TouchViewResourceSize resourceSize = TouchViewResourceSize.Original;

    /**
     * Field initializers run before this body, so the bars are built with the Original resource
     * size.
     */
    public AbstractScrollableControl() {
        super();
        initializeScrolling();
    }

    /**
     * For implementers to get access to their current screen size.
     */
    public abstract Size getScreenSize();

    /**
     * For implementers to set the new size of their screen.
     */
    public abstract void setScreenSize(Size size);

    public AbstractScrollableControl(final String id, final Location location) {
        super(id, location);
        initializeScrolling();
    }

    @Override
    public Sizable.Type getSizableType() {
        return Sizable.Type.All;
    }

    @Override
    public void setResourceSize(final TouchViewResourceSize resourceSize) {
        this.resourceSize = resourceSize;
        // Rebuilds both bars for the new size. The shown flags and offsets are not recomputed
        // here.
        initializeScrolling();
    }

    private void initializeScrolling() {
        verticalScrollBar = VerticalScrollBar.createWithFixedThumb(resourceSize);
        horizontalScrollBar = HorizontalScrollBar.createWithFixedThumb(resourceSize);
    }

    public void placeScreenSizeChangeNotifier(final ScreenSizeChangeNotifier screenSizeChangeListener) {
        this.screenSizeChangeNotifier = screenSizeChangeListener;
    }

    @Override
    @JsonIgnore
    public Dimension getMinimumSize() {
        // Built from the bar images alone: the horizontal bar's minimum width and the vertical
        // bar's minimum height, whether or not either bar is shown.
        return new Dimension(fetchHorizontalScrollBar().minWidth(), fetchVerticalScrollBar().minHeight());
    }
    @Override
    public void setMinimumSize(Dimension minimumSize) {
        // Always throws, because the minimum size is derived from the scroll bars.
        throw new RuntimeException("Intentionally unimplemented!");
    }

    @Override
    public void setSize(final Size size) {
        // Mutates the Size object the caller passed in. With a minimum height of 66 and a request
        // of 30, the caller's size becomes 66 high. The minima use the bar flags from the previous
        // determination.
        if (size.getHeight() < minimumHeight()) {
            size.setHeight(minimumHeight());
        }
        if (size.getWidth() < minimumWidth()) {
            size.setWidth(minimumWidth());
        }
        super.setSize(size);
        // Must follow super.setSize, because the bar decision reads the new size field.
        updateScrollBarParameters();
    }

    @Override
    public void sizeChanged() {
        // Recomputes the bars before notifying, so the listener sees the updated state.
        updateScrollBarParameters();
        if(screenSizeChangeNotifier != null) {
            screenSizeChangeNotifier.screenSizeChanged();
        }
    }

    /**
     * Example: a vertical minimum height of 50 with a 16-pixel horizontal bar gives 66 when the
     * horizontal bar is shown, and 50 when it is not.
     */
    private int minimumHeight() {
        int minHeight = verticalScrollBar.minHeight();
        if (hasHorizontalScrollBar) {
            minHeight += horizontalScrollBar.maxHeight();
        }
        return minHeight;
    }

    private int minimumWidth() {
        int minWidth = horizontalScrollBar.minWidth();
        if (hasVerticalScrollBar) {
            minWidth += verticalScrollBar.maxWidth();
        }
        return minWidth;
    }

    private void updateScrollBarParameters() {
        determineIfScrollBarsAreNeeded();
        if (simulator != null) {
            simulator.resetScrollParameters();
        }
    }

    @Override
    public int fetchScreenMaxYOffset() {
        // Example: screen 500, control 300, horizontal bar 16 high gives 216, so the last rows can
        // scroll above the bar. A screen shorter than the control yields 0.
        int maxYOffset = getScreenSize().getHeight() - size.getHeight();
        if(hasHorizontalScrollBar) {
            maxYOffset += fetchScrollBarBottomPadding();
        }
        if(maxYOffset < 0) {
            maxYOffset = 0;
        }
        return maxYOffset;
    }

    @Override
    public int fetchScreenMaxXOffset() {
        int maxXOffset = getScreenSize().getWidth() - size.getWidth();
        if(hasVerticalScrollBar) {
            maxXOffset += fetchScrollBarRightPadding();
        }
        if(maxXOffset < 0) {
            maxXOffset = 0;
        }
        return maxXOffset;
    }

    /**
     * A vertical bar is needed when the screen is taller than the control or is already scrolled
     * vertically. The horizontal bar is then also shown when the control is taller than the screen
     * by less than a horizontal bar height, or when the vertical bar's width would leave less room
     * than the screen's width. Example: control 200 wide, bar 16, screen 190 gives 190 > 184, so a
     * vertical bar forces a horizontal one. The rule is mirrored for the other axis.
     */
    private void determineIfScrollBarsAreNeeded() {
        // Cleared first so that a bar no longer needed disappears. None of the conditions below
        // read these flags.
        hasHorizontalScrollBar = false;
        hasVerticalScrollBar = false;

        boolean needsVerticalScrollBar = getScreenSize().getHeight() > size.getHeight() || fetchYOffset() != 0;
        boolean needsHorizontalScrollBar = getScreenSize().getWidth() > size.getWidth() || fetchXOffset() != 0;

        boolean withinVerticalScrollBarWidth = size.getWidth() > getScreenSize().getWidth() && size.getWidth() < getScreenSize().getWidth() + fetchVerticalScrollBar().maxWidth();
        boolean withinHorizontalScrollBarHeight = size.getHeight() > getScreenSize().getHeight() && size.getHeight() < getScreenSize().getHeight() + fetchHorizontalScrollBar().maxHeight();
        boolean verticalScrollBarOverlap = getScreenSize().getWidth() > size.getWidth() - fetchVerticalScrollBar().maxWidth();
        boolean horizontalScrollBarOverlap = getScreenSize().getHeight() > size.getHeight() - fetchHorizontalScrollBar().maxHeight();

        if (needsHorizontalScrollBar || (needsVerticalScrollBar && (withinHorizontalScrollBarHeight || verticalScrollBarOverlap))) {
            hasHorizontalScrollBar = true;
        }
        if (needsVerticalScrollBar || (needsHorizontalScrollBar && (withinVerticalScrollBarWidth || horizontalScrollBarOverlap))) {
            hasVerticalScrollBar = true;
        }
    }

    @Override
    public boolean hasVerticalScrollBar() {
        return hasVerticalScrollBar;
    }

    @Override
    public boolean hasHorizontalScrollBar() {
        return hasHorizontalScrollBar;
    }

    @Override
    public int fetchVerticalScrollBarHeight() {
        // Shortened by the horizontal bar's height when that bar is shown, so the two bars do not
        // overlap in the corner.
        return size.getHeight() - fetchScrollBarBottomPadding();
    }

    @Override
    public int fetchHorizontalScrollBarWidth() {
        return size.getWidth() - fetchScrollBarRightPadding();
    }

    @Override
    public double fetchVerticalSliderHeight() {
        // Track length between the two buttons. Example: control 300, buttons 16 each, horizontal
        // bar 16 gives 252.
        return size.getHeight() - verticalScrollBar.fetchScrollUpButton().getHeight() - verticalScrollBar.fetchScrollDownButton().getHeight() - fetchScrollBarBottomPadding();
    }

    @Override
    public double fetchHorizontalSliderWidth() {
        return size.getWidth() - horizontalScrollBar.fetchScrollLeftButton().getWidth() - horizontalScrollBar.fetchScrollRightButton().getWidth() - fetchScrollBarRightPadding();
    }

    @Override
    public int fetchVerticalThumbHeight() {
        return verticalScrollBar.fetchThumbSliderButton().getHeight();
    }

    @Override
    public int fetchHorizontalThumbWidth() {
        return horizontalScrollBar.fetchThumbSliderButton().getWidth();
    }

    @Override
    public int fetchXOffset() {
        return screenXOffset;
    }

    @Override
    public int fetchYOffset() {
        return screenYOffset;
    }

    @Override
    public int fetchVerticalThumbPosition() {
        return verticalThumbPosition;
    }

    @Override
    public int fetchHorizontalThumbPosition() {
        return horizontalThumbPosition;
    }

    @Override
    public VerticalScrollBar fetchVerticalScrollBar() {
        return verticalScrollBar;
    }

    @Override
    public HorizontalScrollBar fetchHorizontalScrollBar() {
        return horizontalScrollBar;
    }

    @Override
    public ScrollSimulator fetchSimulator(final TouchViewControlAdapter focusedControl, final TouchViewAdapter currentView) {
        if (simulator == null) {
            simulator = createScrollSimulator(focusedControl, currentView);
        }
        return simulator;
    }

    private ScrollSimulator createScrollSimulator(final TouchViewControlAdapter focusedControl, final TouchViewAdapter currentView) {
        return new FixedThumbScrollSimulator(this, focusedControl, currentView);
    }

    @Override
    public boolean clickedScrollBarButtonAt(final Point point) {
        // With no bars shown there are no buttons, so no hit test is done.
        if (!hasVerticalScrollBar && !hasHorizontalScrollBar) {
            return false;
        }
        Point controlRelativePoint = new Point(point.x - location.getLeft(), point.y - location.getTop());

        // Buttons are tested in the order up, down, left, right. The first match passes its arrow
        // key code to the simulator.
        if (verticalScrollBar.pointInScrollBarUpButtonBounds(size, controlRelativePoint)) {
            simulator.move(KeyEvent.VK_UP);
            return true;
        } else if (verticalScrollBar.pointInScrollBarDownButtonBounds(size, controlRelativePoint, fetchVerticalScrollBarHeight())) {
            simulator.move(KeyEvent.VK_DOWN);
            return true;
        } else if (horizontalScrollBar.pointInScrollBarLeftButtonBounds(size, controlRelativePoint)) {
            simulator.move(KeyEvent.VK_LEFT);
            return true;
        } else if (horizontalScrollBar.pointInScrollBarRightButtonBounds(size, controlRelativePoint, fetchHorizontalScrollBarWidth())) {
            simulator.move(KeyEvent.VK_RIGHT);
            return true;
        }

        return false;
    }

    @Override
    public boolean clickedInViewArea(final Point point) {
        int width = size.getWidth();
        int height = size.getHeight();
        if (hasVerticalScrollBar) {
            width = width - verticalScrollBar.maxWidth();
        }
        if (hasHorizontalScrollBar) {
            height = height - horizontalScrollBar.maxHeight();
        }
        Rectangle bounds = new Rectangle(location.getLeft(), location.getTop(), width, height);
        return bounds.contains(point);
    }

    @Override
    public boolean withinVerticalThumbBounds(final Point point) {
        InternalImageResource thumbSliderButton = verticalScrollBar.fetchThumbSliderButton();
        Point controlRelativePoint = new Point(point.x - location.getLeft(), point.y - location.getTop());

        // The thumb sits against the control's right edge, below the up button by the current
        // thumb position.
        Rectangle rectangle = new Rectangle(size.getWidth() - thumbSliderButton.getWidth(),
                fetchVerticalThumbPosition() + verticalScrollBar.fetchScrollUpButton().getHeight(), thumbSliderButton.getWidth(), thumbSliderButton.getHeight());
        return rectangle.contains(controlRelativePoint);
    }

    @Override
    public int getVerticalThumbOffset(final Point point) {
        if (withinVerticalThumbBounds(point)) {
            int controlRelativeY = point.y - location.getTop();
            int verticalThumbBottomPosition = fetchVerticalThumbPosition() + verticalScrollBar.fetchScrollUpButton().getHeight();
            return controlRelativeY - verticalThumbBottomPosition;
        }
        return -1;
    }

    @Override
    public boolean withinHorizontalThumbBounds(final Point point) {
        InternalImageResource thumbSliderButton = horizontalScrollBar.fetchThumbSliderButton();
        Point controlRelativePoint = new Point(point.x - location.getLeft(), point.y - location.getTop());

        // The thumb sits against the control's bottom edge, right of the left button by the
        // current thumb position.
        Rectangle rectangle = new Rectangle(fetchHorizontalThumbPosition() + horizontalScrollBar.fetchScrollLeftButton().getWidth(),
                size.getHeight() - thumbSliderButton.getHeight(), thumbSliderButton.getWidth(), thumbSliderButton.getHeight());
        return rectangle.contains(controlRelativePoint);
    }

    @Override
    public int getHorizontalThumbOffset(final Point point) {
        if (withinHorizontalThumbBounds(point)) {
            int controlRelativeX = point.x - location.getLeft();
            int horizontalThumbBottomPosition = fetchHorizontalThumbPosition() + horizontalScrollBar.fetchScrollLeftButton().getWidth();
            return controlRelativeX - horizontalThumbBottomPosition;
        }
        return -1;
    }

    @Override
    public void updatePaintOrigin(final int xOffset, final int yOffset, final int verticalThumbPosition, final int horizontalThumbPosition) {
        screenXOffset = xOffset;
        screenYOffset = yOffset;
        this.verticalThumbPosition = verticalThumbPosition;
        this.horizontalThumbPosition = horizontalThumbPosition;
    }

    @Override
    public Dimension fetchViewableArea() {
        int width = getSize().getWidth();
        if (hasVerticalScrollBar()) {
            width = width - fetchVerticalScrollBar().maxWidth();
        }
        int height = getSize().getHeight();
        if (hasHorizontalScrollBar()) {
            height = height - fetchHorizontalScrollBar().maxHeight();
        }

        return new Dimension(width, height);
    }

    /**
     * Room taken by the horizontal bar at the bottom, or 0 when it is hidden.
     */
    private int fetchScrollBarBottomPadding() {
        return hasHorizontalScrollBar() ? fetchHorizontalScrollBar().maxHeight() : 0;
    }

    private int fetchScrollBarRightPadding() {
        return hasVerticalScrollBar() ? fetchVerticalScrollBar().maxWidth() : 0;
    }

    @Override
    public Point fetchVerticalThumbsCanvasPosition() {
        int x = location.getLeft() + size.getWidth() - verticalScrollBar.fetchThumbSliderButton().getWidth();
        int y = location.getTop() + verticalScrollBar.fetchScrollDownButton().getHeight() + fetchVerticalThumbPosition();
        return new Point(x, y);
    }

    @Override
    public Point fetchHorizontalThumbsCanvasPosition() {
        int x = location.getLeft() + horizontalScrollBar.fetchScrollLeftButton().getWidth() + fetchHorizontalThumbPosition();
        int y = location.getTop() + size.getHeight() - horizontalScrollBar.fetchThumbSliderButton().getHeight();
        return new Point(x, y);
    }
}
