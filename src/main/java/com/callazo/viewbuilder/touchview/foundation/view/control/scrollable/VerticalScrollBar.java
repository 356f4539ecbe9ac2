/*
 * Supplies the images and geometry of a vertical scroll bar for one resource size. Every image
 * comes from the resource map picked by the size given at creation, looked up again on each call,
 * so hit boxes, centring offsets, width and minimum height all follow whatever images that map
 * returns. Hit tests expect points relative to the control and place the up button in the
 * top-right corner and the down button at the bottom-right of the bar. getThumbSliderTrackImage
 * prefers a theme image from the view and otherwise falls back to the internal track image,
 * stretching it to the bar height when it can be scaled.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.scrollable;

import com.callazo.viewbuilder.touchview.foundation.InternalImageResource;
import com.callazo.viewbuilder.touchview.foundation.InternalScalableImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewResourceSize;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.InternalImageResourceMap;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class VerticalScrollBar
  {

    /**
     * The only way to get an instance, since the constructor is private; the resource size is kept
     * for every later image lookup.
     */
    public static final VerticalScrollBar createWithFixedThumb(TouchViewResourceSize resourceSize)
      {
        return new VerticalScrollBar(resourceSize);
      }

    private final TouchViewResourceSize resourceSize;

    private
    VerticalScrollBar(TouchViewResourceSize resourceSize)
      {
        this.resourceSize = resourceSize;
      }

    public boolean pointInScrollBarUpButtonBounds(Size size, Point controlRelativePoint)
      {
        InternalImageResource upButton = fetchScrollUpButton();
        // The up button sits at the top-right corner: with a control width of 200 and a 16x16
        // button the box is (184, 0, 16, 16), so the point (190, 5) hits it.
        Rectangle bounds = new Rectangle(size.getWidth() - upButton.getWidth(), 0, upButton.getWidth(), upButton.getHeight());
        return bounds.contains(controlRelativePoint);
      }

    public boolean pointInScrollBarDownButtonBounds(Size size, Point controlRelativePoint, int scrollBarHeight)
      {
        InternalImageResource downButton = fetchScrollDownButton();
        // The bottom edge comes from scrollBarHeight, not from the size's height: with a bar
        // height of 300 and a button 16 tall, the box starts at y 284.
        Rectangle bounds = new Rectangle(size.getWidth() - downButton.getWidth(), scrollBarHeight - downButton.getHeight(), downButton.getWidth(), downButton.getHeight());
        return bounds.contains(controlRelativePoint);
      }

    public int thumbPathOffset()
      {
        // Centres the track across the bar, using the up button's height as the bar's thickness: a
        // height of 16 and a track width of 8 give 4. Integer division drops the half pixel when
        // the difference is odd.
        return (fetchScrollUpButton().getHeight() - fetchThumbSliderTrack().getWidth()) / 2;
      }

    public int thumbOffset()
      {
        // Same centring for the thumb image: a height of 16 and a thumb width of 10 give 3.
        return (fetchScrollUpButton().getHeight() - fetchThumbSliderButton().getWidth()) / 2;
      }

    public int maxWidth()
      {
        // The bar's width is taken from the down button image alone.
        return fetchScrollDownButton().getWidth();
      }

    public int minHeight()
      {
        int baseHeight = fetchScrollUpButton().getHeight() + fetchScrollDownButton().getHeight();
        // Room for both buttons, one thumb and one extra pixel: 16 + 16 + 20 + 1 gives 53.
        return baseHeight + fetchThumbSliderButton().getHeight() + 1;
      }

    public InternalImageResource fetchScrollUpButton()
      {
        // The map is fetched again on every call, so a change to the resource size mapping shows
        // up on the next lookup.
        return TouchViewResourceSize.getImageResourceMap(resourceSize)
                .getImageResource(InternalImageResourceMap.ResourceKey.SCROLL_BAR_UP_BUTTON_TOUCHVIEW);
      }

    public InternalImageResource fetchScrollDownButton()
      {
        return TouchViewResourceSize.getImageResourceMap(resourceSize)
                .getImageResource(InternalImageResourceMap.ResourceKey.SCROLL_BAR_DOWN_BUTTON_TOUCHVIEW);
      }

    public InternalImageResource fetchThumbSliderTrack()
      {
        return TouchViewResourceSize.getImageResourceMap(resourceSize)
                .getImageResource(InternalImageResourceMap.ResourceKey.VERTICAL_THUMB_PATH_TOUCHVIEW);
      }

    public InternalImageResource fetchThumbSliderButton()
      {
        return TouchViewResourceSize.getImageResourceMap(resourceSize)
                .getImageResource(InternalImageResourceMap.ResourceKey.VERTICAL_SLIDER_TOUCHVIEW);
      }

    public ThumbSliderTrackResponse getThumbSliderTrackImage(String themeImageName,
                                                             TouchView touchView,
                                                             int scrollBarHeight)
      {
        // A theme image from the view, when one is found, takes precedence over the internal track
        // image.
        BufferedImage themedSliderTrackImage = touchView.findThemeImage(themeImageName, null);
        InternalImageResource internalThumbSliderTrackImage = fetchThumbSliderTrack();

        if(themedSliderTrackImage == null)
          {
            // Parent does not define a theme image for slider track image
            if(internalThumbSliderTrackImage instanceof InternalScalableImageResource)
              {
                InternalScalableImageResource internalThumbSliderScalableImage = (InternalScalableImageResource) internalThumbSliderTrackImage;
                // The scale is applied to the object the map returned, keeping its width and
                // stretching it to the bar height. Its image is read only after that.
                internalThumbSliderScalableImage.scale(internalThumbSliderScalableImage.getWidth(), scrollBarHeight);
                // This scaled case is the only one that answers with a false flag.
                return new ThumbSliderTrackResponse(internalThumbSliderScalableImage.getImage(), false);
              }

            // A track image that cannot be scaled is returned at its own size.
            return new ThumbSliderTrackResponse(internalThumbSliderTrackImage.getImage(), true);
          }

        return new ThumbSliderTrackResponse(themedSliderTrackImage, true);
      }
  }
