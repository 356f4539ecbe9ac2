/*
 * Simulates scrolling where the screen offset runs from 0 down to minus the maximum offset, and
 * the thumb's place is tracked as a count of discrete steps. Arrow keys shift the offset by a
 * fixed pixel amount and move the step count by one. Drags turn a pixel distance into a new
 * offset, then work the step count back out from it. After each change both values are clamped,
 * the control gets the offsets and the thumb's pixel position through updatePaintOrigin, and the
 * adapter renders a preview of the view. Sizes read from the control are cached by
 * updateScrollParameters and must be refreshed when the control changes.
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

public class DynamicThumbScrollSimulator implements ScrollSimulator
  {
    /**
     * Pixels of offset per key press and the size of one thumb step, so a maximum offset of 95
     * gives 10 steps.
     */
    private static int SCROLL_INCREMENT = 10;

    /**
     * Held at zero or below: 0 is the top or left edge, and minus the maximum offset is the far
     * end.
     */
    private int screenXOffset = 0;
    private int screenYOffset = 0;

    /**
     * Positive magnitudes read from the control; the offsets are clamped against their negatives.
     */
    private int maxScreenXOffset;
    private int maxScreenYOffset;

    private double verticalSliderHeight = 0;
    private double horizontalSliderWidth = 0;

    /**
     * Steps from the start of the track, kept between 0 and the number of steps the maximum offset
     * allows.
     */
    private int currentVerticalThumbIncrement = 0;
    private int currentHorizontalThumbIncrement = 0;

    private ScrollableControl scrollableControl;
    private TouchViewControlAdapter controlAdapter;
    private TouchViewAdapter currentView;

    public DynamicThumbScrollSimulator(ScrollableControl scrollableControl, TouchViewControlAdapter controlAdapter, TouchViewAdapter currentView)
      {
        this.scrollableControl = scrollableControl;
        this.controlAdapter = controlAdapter;
        this.currentView = currentView;

        // Caches sizes at once, so the control must already answer its size queries when the
        // simulator is built.
        updateScrollParameters();
      }

    /**
     * Updates how this scroll simulator understands the dynamics and nature of the scroll. In this case, we won't
     * recalculate the drag thumb ratio, we will simply store the new slider width and height for determining the
     * thumb's relative location.
     */
    @Override
    public void updateScrollParameters()
      {
        maxScreenXOffset = scrollableControl.fetchScreenMaxXOffset();
        maxScreenYOffset = scrollableControl.fetchScreenMaxYOffset();

        verticalSliderHeight = scrollableControl.fetchVerticalSliderHeight();
        horizontalSliderWidth = scrollableControl.fetchHorizontalSliderWidth();
      }

    @Override
    public void resetScrollParameters()
      {
        // The current offsets are kept but clamped into the refreshed range, so an offset of -300
        // becomes -200 if the new maximum is 200. Only then does the repaint happen.
        updateScrollParameters();

        assureScreenOffsetsAreValid();
        assureThumbIncrementsAreValid();

        scrollableControl.updatePaintOrigin(screenXOffset, screenYOffset, currentVerticalThumbPosition(), currentHorizontalThumbPosition());
        controlAdapter.renderPreview(currentView);
      }

    @Override
    public void move(int keyCode)
      {
        switch(keyCode)
        {
          case KeyEvent.VK_LEFT:
          {
            // Scroll the image left.
            screenXOffset += SCROLL_INCREMENT;
            // Left and up move the offset toward 0 and take the thumb one step back; right and
            // down do the opposite.
            currentHorizontalThumbIncrement--;
            break;
          }

          case KeyEvent.VK_RIGHT:
          {
            // Scroll the image right.
            screenXOffset -= SCROLL_INCREMENT;
            currentHorizontalThumbIncrement++;
            break;
          }

          case KeyEvent.VK_UP:
          {
            // Scroll the image up.
            screenYOffset += SCROLL_INCREMENT;
            currentVerticalThumbIncrement--;
            break;
          }

          case KeyEvent.VK_DOWN:
          {
            // Scroll the image down.
            screenYOffset -= SCROLL_INCREMENT;
            currentVerticalThumbIncrement++;
            break;
          }
        }

        // Any other key code leaves the values unchanged but still clamps and repaints.
        assureScreenOffsetsAreValid();
        assureThumbIncrementsAreValid();

        scrollableControl.updatePaintOrigin(screenXOffset, screenYOffset, currentVerticalThumbPosition(), currentHorizontalThumbPosition());
        controlAdapter.renderPreview(currentView);
      }

    @Override
    public void dragVertical(Point currentMousePosition, int thumbGrabPoint)
      {
        // Distance the thumb should travel so the grabbed point follows the mouse: a mouse y of
        // 150, a thumb at 120 and a grab point of 10 give 20.
        int distance = currentMousePosition.y - scrollableControl.fetchVerticalThumbsCanvasPosition().y - thumbGrabPoint;
        moveVertical(distance);
      }

    @Override
    public void dragHorizontal(Point currentMousePosition, int thumbGrabPoint)
      {
        int distance = currentMousePosition.x - scrollableControl.fetchHorizontalThumbsCanvasPosition().x - thumbGrabPoint;
        moveHorizontal(distance);
      }

    @Override
    public boolean moveVertical(int distance)
      {
        // Scroll the image based on how the thumb was dragged.
        screenYOffset = (int)(screenYOffset - (distance * Math.round((float)maxScreenYOffset / (verticalSliderHeight - scrollableControl.fetchVerticalThumbHeight()))));
        assureScreenOffsetsAreValid();
        // Working the steps back out from the new offset lets later key presses continue from
        // where the drag left the thumb.
        determineCurrentThumbPositionsAfterDrag();

        // The thumb's pixel position is taken straight from the offset rather than from the
        // rounded step count. The offset is negative, so the result is too, hence Math.abs below:
        // -200 with a maximum of 400 on a 200-pixel travel gives -100, painted at 100.
        int verticalThumbPosition = calculateThumbPosition(screenYOffset, maxScreenYOffset, verticalSliderHeight, scrollableControl.fetchVerticalThumbHeight());

        scrollableControl.updatePaintOrigin(screenXOffset, screenYOffset, Math.abs(verticalThumbPosition), currentHorizontalThumbPosition());
        controlAdapter.renderPreview(currentView);

        // Reports true whatever the distance, even when clamping left nothing changed.
        return true;
      }

    @Override
    public boolean moveHorizontal(int distance)
      {
        // Scroll the image based on how the thumb was dragged.
        screenXOffset = (int)(screenXOffset - (distance * Math.round((float)maxScreenXOffset / (horizontalSliderWidth - scrollableControl.fetchHorizontalThumbWidth()))));
        assureScreenOffsetsAreValid();
        determineCurrentThumbPositionsAfterDrag();

        int horizontalThumbPosition = calculateThumbPosition(screenXOffset, maxScreenXOffset, horizontalSliderWidth, scrollableControl.fetchHorizontalThumbWidth());

        scrollableControl.updatePaintOrigin(screenXOffset, screenYOffset, currentVerticalThumbPosition(), Math.abs(horizontalThumbPosition));
        controlAdapter.renderPreview(currentView);

        return true;
      }

    private void assureScreenOffsetsAreValid()
      {
        // Keeps each offset within [-max, 0].
        if(screenXOffset > 0)
          screenXOffset = 0;

        if(screenXOffset < -maxScreenXOffset)
          screenXOffset = -maxScreenXOffset;

        if(screenYOffset > 0)
          screenYOffset = 0;

        if(screenYOffset < -maxScreenYOffset)
          screenYOffset = -maxScreenYOffset;
      }

    private void assureThumbIncrementsAreValid()
      {
        // Keeps each step count within [0, number of steps].
        if(currentVerticalThumbIncrement < 0)
          currentVerticalThumbIncrement = 0;

        if(currentVerticalThumbIncrement > verticalThumbIncrements())
          currentVerticalThumbIncrement = verticalThumbIncrements();

        if(currentHorizontalThumbIncrement < 0)
          currentHorizontalThumbIncrement = 0;

        if(currentHorizontalThumbIncrement > horizontalThumbIncrements())
          currentHorizontalThumbIncrement = horizontalThumbIncrements();
      }

    private void determineCurrentThumbPositionsAfterDrag()
      {
        // The offset's fraction of its maximum, scaled to the step count: -200 of 400 with 40
        // steps gives 20. Math.abs undoes the negative offset, and the cast drops any fraction.
        currentVerticalThumbIncrement = (int)Math.abs(((float)screenYOffset / (float)maxScreenYOffset) * verticalThumbIncrements());
        currentHorizontalThumbIncrement = (int)Math.abs(((float)screenXOffset / (float)maxScreenXOffset) * horizontalThumbIncrements());

        assureThumbIncrementsAreValid();
      }

    private int currentHorizontalThumbPosition()
      {
        // The two ends are pinned exactly to 0 and to slider minus thumb, so the thumb meets the
        // track ends however the rounding falls.
        if(currentHorizontalThumbIncrement == 0)
          return 0;
        else if(currentHorizontalThumbIncrement == horizontalThumbIncrements())
          return (int)(horizontalSliderWidth - scrollableControl.fetchHorizontalThumbWidth());
        else
          return calculateThumbPosition(currentHorizontalThumbIncrement, horizontalThumbIncrements(), horizontalSliderWidth, scrollableControl.fetchHorizontalThumbWidth());
      }

    private int currentVerticalThumbPosition()
      {
        if(currentVerticalThumbIncrement == 0)
          return 0;
        else if(currentVerticalThumbIncrement == verticalThumbIncrements())
          return (int)(verticalSliderHeight - scrollableControl.fetchVerticalThumbHeight());
        else
          return calculateThumbPosition(currentVerticalThumbIncrement, verticalThumbIncrements(), verticalSliderHeight, scrollableControl.fetchVerticalThumbHeight());
      }

    private int calculateThumbPosition(int thumbIncrement, int numberOfIncrements, double sliderSize, int thumbSize)
      {
        // Spreads the free travel evenly over the steps: step 5 of 40 on a 220 slider with a 20
        // thumb gives 5 * 5 = 25.
        return (int)Math.round(thumbIncrement * ((sliderSize - thumbSize) / (double)numberOfIncrements));
      }

    private int horizontalThumbIncrements()
      {
        // Rounds the step count up: a maximum of 95 gives 9 with a remainder of 5, so 10 steps. A
        // maximum of 0 gives 0 steps.
        int i = maxScreenXOffset / (SCROLL_INCREMENT);
        if(maxScreenXOffset % (SCROLL_INCREMENT) > 0)
          {
            i++;
          }
        return i;
      }

    private int verticalThumbIncrements()
      {
        int i = maxScreenYOffset / (SCROLL_INCREMENT);
        if(maxScreenYOffset % (SCROLL_INCREMENT) > 0)
          {
            i++;
          }
        return i;
      }

    public boolean equals(Object that)
      {
        // Only the three collaborators take part in equality and hashing, so two simulators on the
        // same control, adapter and view are equal whatever their offsets.
        if(that instanceof DynamicThumbScrollSimulator)
          {
            DynamicThumbScrollSimulator other = (DynamicThumbScrollSimulator) that;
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
        // The reflective dump includes the offsets, sizes and step counts as well.
        return ToStringBuilder.reflectionToString(this);
      }
  }
