/*
 * Simulates scrolling where offsets run from 0 up to the maximum and the thumb is tracked in
 * pixels along its track. The offset is always derived as the thumb position times a ratio:
 * maximum offset over slider length minus thumb length. Arrow keys move the thumb a few pixels
 * through moveVertical and moveHorizontal, and drags turn the mouse position into a thumb distance
 * along the same path. The offsets are negated when handed to updatePaintOrigin.
 * updateScrollParameters keeps the current offset and recomputes the thumb from it, while
 * resetScrollParameters returns everything to zero.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.scrollable.simulator;

import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.scrollable.ScrollableControl;

import java.awt.Point;
import java.awt.event.KeyEvent;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class FixedThumbScrollSimulator implements ScrollSimulator
  {
    /**
     * Thumb pixels per arrow key press, not screen pixels.
     */
    private static int KEY_MOVE_INCREMENT = 5;

    private int screenXOffset = 0;
    private int screenYOffset = 0;

    private int maxScreenXOffset;
    private int maxScreenYOffset;

    private double verticalSliderHeight = 0;
    private double horizontalSliderWidth = 0;

    /**
     * Screen pixels scrolled per pixel of thumb travel, recomputed whenever sizes are refreshed.
     */
    private double currentVerticalScrollRatio;
    private double currentHorizontalScrollRatio;

    /**
     * Thumb pixel positions, kept between 0 and slider length minus thumb length.
     */
    private int relativeVerticalThumbPosition = 0;
    private int relativeHorizontalThumbPosition = 0;

    private ScrollableControl scrollableControl;
    private TouchViewControlAdapter controlAdapter;
    private TouchViewAdapter currentView;

    public FixedThumbScrollSimulator(ScrollableControl scrollableControl, TouchViewControlAdapter controlAdapter, TouchViewAdapter currentView)
      {
        this.scrollableControl = scrollableControl;
        this.controlAdapter = controlAdapter;
        this.currentView = currentView;

        updateScrollParameters();
      }

    /**
     * Updates how this scroll simulator understands the dynamics and nature of the scroll. In this case, we will
     * recalculate the drag thumb ratio, thus changing how far the image scrolls with every pixel of mouse drag.
     */
    @Override
    public void updateScrollParameters()
      {
        // Recalculate the scroll area parameters, as the scrollable control or its container may have changed.
        calculateScrollAreaParameters();

        // The offset is clamped to the new maximum first, and the thumb is then worked back out
        // from it: an offset of 300 with a ratio of 2 gives a thumb at 150, clamped again in case
        // the track shrank.
        assureScreenOffsetsAreValid();
        relativeVerticalThumbPosition = (int)((double)screenYOffset / currentVerticalScrollRatio);
        relativeHorizontalThumbPosition = (int)((double)screenXOffset / currentHorizontalScrollRatio);
        assureRelativeThumbPositionsAreValid();

        // Repaints the origin here, but no preview render is requested, unlike in the move
        // methods.
        scrollableControl.updatePaintOrigin(-screenXOffset, -screenYOffset, relativeVerticalThumbPosition, relativeHorizontalThumbPosition);
      }

    public void resetScrollParameters()
      {
        calculateScrollAreaParameters();

        // Reset drops the position entirely rather than keeping it, and also does not render a
        // preview.
        screenXOffset = 0;
        screenYOffset = 0;

        relativeVerticalThumbPosition = 0;
        relativeHorizontalThumbPosition = 0;

        scrollableControl.updatePaintOrigin(-screenXOffset, -screenYOffset, relativeVerticalThumbPosition, relativeHorizontalThumbPosition);
      }

    @Override
    public void move(int keyCode)
      {
        switch(keyCode)
        {
          case KeyEvent.VK_LEFT:
          {
            // Left and up pass a negative distance, so the thumb moves back toward 0.
            moveHorizontal(-KEY_MOVE_INCREMENT);
            break;
          }

          case KeyEvent.VK_RIGHT:
          {
            moveHorizontal(KEY_MOVE_INCREMENT);
            break;
          }

          case KeyEvent.VK_UP:
          {
            moveVertical(-KEY_MOVE_INCREMENT);
            break;
          }

          case KeyEvent.VK_DOWN:
          {
            moveVertical(KEY_MOVE_INCREMENT);
            break;
          }
        }
      }

    @Override
    public void dragVertical(Point currentMousePosition, int thumbGrabPoint)
      {
        // The mouse y minus the thumb's canvas y minus the grab point gives how far the thumb must
        // move to stay under the cursor.
        int distance = currentMousePosition.y - scrollableControl.fetchVerticalThumbsCanvasPosition().y - thumbGrabPoint;
        moveVertical(distance);
      }

    public void dragHorizontal(Point currentMousePosition, int thumbGrabPoint)
      {
        int distance = currentMousePosition.x - scrollableControl.fetchHorizontalThumbsCanvasPosition().x - thumbGrabPoint;
        moveHorizontal(distance);
      }

    public boolean moveVertical(int distance)
      {
        int oldScreenYOffset = screenYOffset;
        int oldRelativeVerticalThumbPosition = relativeVerticalThumbPosition;

        // Scroll the image based on how the thumb was dragged.
        relativeVerticalThumbPosition += distance;
        // The thumb is clamped first, so the offset is always derived from an in-range thumb. The
        // offset is then clamped against its own maximum as well.
        assureRelativeThumbPositionsAreValid();

        // A thumb at 100 with a ratio of 2 gives an offset of 200. The cast drops any fraction.
        screenYOffset = (int)(relativeVerticalThumbPosition * currentVerticalScrollRatio);
        assureScreenOffsetsAreValid();

        scrollableControl.updatePaintOrigin(-screenXOffset, -screenYOffset, relativeVerticalThumbPosition, relativeHorizontalThumbPosition);
        controlAdapter.renderPreview(currentView);

        // Tells the caller whether the scroll position actually changed.
        return (oldScreenYOffset != screenYOffset) || (oldRelativeVerticalThumbPosition != relativeVerticalThumbPosition);
      }

    public boolean moveHorizontal(int distance)
      {
        int oldScreenXOffset = screenXOffset;
        int oldRelativeHorizontalThumbPosition = relativeHorizontalThumbPosition;

        // Scroll the image based on how the thumb was dragged.
        relativeHorizontalThumbPosition += distance;
        assureRelativeThumbPositionsAreValid();

        // Mirrors moveVertical on the horizontal axis, with the same clamp order.
        screenXOffset = (int)(relativeHorizontalThumbPosition * currentHorizontalScrollRatio);
        assureScreenOffsetsAreValid();

        scrollableControl.updatePaintOrigin(-screenXOffset, -screenYOffset, relativeVerticalThumbPosition, relativeHorizontalThumbPosition);
        controlAdapter.renderPreview(currentView);

        // Tells the caller whether the scroll position actually changed.
        return (oldScreenXOffset != screenXOffset) || (oldRelativeHorizontalThumbPosition != relativeHorizontalThumbPosition);
      }

    private void calculateScrollAreaParameters()
      {
        maxScreenXOffset = scrollableControl.fetchScreenMaxXOffset();
        maxScreenYOffset = scrollableControl.fetchScreenMaxYOffset();

        verticalSliderHeight = scrollableControl.fetchVerticalSliderHeight();
        horizontalSliderWidth = scrollableControl.fetchHorizontalSliderWidth();

        // A maximum of 400, a slider of 220 and a thumb of 20 give a ratio of 2.0.
        currentVerticalScrollRatio = (double)maxScreenYOffset / (verticalSliderHeight - scrollableControl.fetchVerticalThumbHeight());
        currentHorizontalScrollRatio = (double)maxScreenXOffset / (horizontalSliderWidth - scrollableControl.fetchHorizontalThumbWidth());
      }

    private void assureRelativeThumbPositionsAreValid()
      {
        if(relativeVerticalThumbPosition < 0)
          relativeVerticalThumbPosition = 0;

        // The upper bound is the free travel. The cast drops any fractional part of the slider
        // length.
        if(relativeVerticalThumbPosition > (verticalSliderHeight - scrollableControl.fetchVerticalThumbHeight()))
          relativeVerticalThumbPosition = (int)(verticalSliderHeight - scrollableControl.fetchVerticalThumbHeight());

        if(relativeHorizontalThumbPosition < 0)
          relativeHorizontalThumbPosition = 0;

        if(relativeHorizontalThumbPosition > (horizontalSliderWidth - scrollableControl.fetchHorizontalThumbWidth()))
          relativeHorizontalThumbPosition = (int)(horizontalSliderWidth - scrollableControl.fetchHorizontalThumbWidth());
      }

    private void assureScreenOffsetsAreValid()
      {
        // Keeps each offset within [0, max].
        if(screenXOffset < 0)
          screenXOffset = 0;

        if(screenXOffset > maxScreenXOffset)
          screenXOffset = maxScreenXOffset;

        if(screenYOffset < 0)
          screenYOffset = 0;

        if(screenYOffset > maxScreenYOffset)
          screenYOffset = maxScreenYOffset;
      }

    public boolean equals(Object that)
      {
        // Only the three collaborators take part in equality and hashing; scroll state is ignored.
        if(that instanceof FixedThumbScrollSimulator)
          {
            FixedThumbScrollSimulator other = (FixedThumbScrollSimulator) that;
            EqualsBuilder builder = new EqualsBuilder();
            builder.append(this.scrollableControl, other.scrollableControl);
            builder.append(this.controlAdapter, other.controlAdapter);
            builder.append(this.currentView, other.currentView);

            return builder.isEquals();
          }
        else
            return false;
      }

    public int hashCode()
      {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(this.scrollableControl);
        builder.append(this.controlAdapter);
        builder.append(this.currentView);

        return builder.toHashCode();
      }

    public String toString()
      {
        return ToStringBuilder.reflectionToString(this);
      }
  }
