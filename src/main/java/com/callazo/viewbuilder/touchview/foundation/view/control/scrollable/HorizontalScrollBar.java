/*
 * Supplies the images and geometry of the horizontal scroll bar for one resource size. Each image
 * is looked up again on every call from that size's resource map, so all measurements follow the
 * current images. The bar lies along the control's bottom edge. The left button starts at x 0, and
 * the right button ends at the bar width the caller passes in.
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

public class HorizontalScrollBar {

    private final TouchViewResourceSize resourceSize;

    /**
     * The only way to build a bar, since the constructor is private.
     */
    public final static HorizontalScrollBar createWithFixedThumb(TouchViewResourceSize resourceSize) {
        return new HorizontalScrollBar(resourceSize);
    }

    private HorizontalScrollBar(TouchViewResourceSize resourceSize) {
        this.resourceSize = resourceSize;
    }

    public boolean pointInScrollBarLeftButtonBounds(final Size size, final Point controlRelativePoint) {
        InternalImageResource leftButton = fetchScrollLeftButton();
        // Bottom-left corner of the control, in control-relative coordinates.
        Rectangle bounds = new Rectangle(0, size.getHeight() - leftButton.getHeight(), leftButton.getWidth(), leftButton.getHeight());
        return bounds.contains(controlRelativePoint);
    }

    public boolean pointInScrollBarRightButtonBounds(final Size size, final Point controlRelativePoint, int scrollBarWidth) {
        InternalImageResource rightButton = fetchScrollRightButton();
        // Placed against scrollBarWidth rather than the control width. The caller passes a width
        // already shortened by any vertical bar.
        Rectangle bounds = new Rectangle(scrollBarWidth - rightButton.getWidth(), size.getHeight() - rightButton.getHeight(), rightButton.getWidth(), rightButton.getHeight());
        return bounds.contains(controlRelativePoint);
    }

    public int maxHeight() {
        // The left button's height is taken as the height of the whole bar.
        return fetchScrollLeftButton().getHeight();
    }

    /**
     * Example: buttons 16 wide each and a 20-wide thumb give 16 + 16 + 20 + 1 = 53.
     */
    public int minWidth() {
        int baseWidth = fetchScrollLeftButton().getWidth() + fetchScrollRightButton().getWidth();
        return baseWidth + fetchThumbSliderButton().getWidth() + 1;
    }

    public int thumbPathOffset() {
        // Offset that centers the track vertically within the bar height. Integer division rounds
        // down: a bar 16 high and a track 7 high give 4.
        return (fetchScrollLeftButton().getHeight() - fetchThumbSliderTrack().getHeight()) / 2;
    }

    public int thumbOffset() {
        // Same centering for the thumb image.
        return (fetchScrollLeftButton().getHeight() - fetchThumbSliderButton().getHeight()) / 2;
    }

    public InternalImageResource fetchScrollLeftButton() {
        return TouchViewResourceSize.getImageResourceMap(resourceSize).getImageResource(InternalImageResourceMap.ResourceKey.SCROLL_BAR_LEFT_BUTTON_TOUCHVIEW);
    }

    public InternalImageResource fetchScrollRightButton() {
        return TouchViewResourceSize.getImageResourceMap(resourceSize).getImageResource(InternalImageResourceMap.ResourceKey.SCROLL_BAR_RIGHT_BUTTON_TOUCHVIEW);
    }

    public InternalImageResource fetchThumbSliderTrack() {
        return TouchViewResourceSize.getImageResourceMap(resourceSize).getImageResource(InternalImageResourceMap.ResourceKey.HORIZONTAL_THUMB_PATH_TOUCHVIEW);
    }

    public InternalImageResource fetchThumbSliderButton() {
        return TouchViewResourceSize.getImageResourceMap(resourceSize).getImageResource(InternalImageResourceMap.ResourceKey.HORIZONTAL_SLIDER_TOUCHVIEW);
    }

    /**
     * A theme image found under the given name is used as-is and tiled. Otherwise a scalable
     * internal track has scale called on it, to the bar width and its own height, and is returned
     * untiled. Any other internal track is tiled.
     */
    public ThumbSliderTrackResponse getThumbSliderTrackImage(String themeImageName, TouchView touchView, int scrollBarWidth) {
        BufferedImage themedSliderTrackImage = touchView.findThemeImage(themeImageName, null);
        InternalImageResource internalThumbSliderTrackImage = fetchThumbSliderTrack();
        if(themedSliderTrackImage == null) {
            if (internalThumbSliderTrackImage instanceof InternalScalableImageResource) {
                InternalScalableImageResource internalThumbSliderScalableImage = (InternalScalableImageResource) internalThumbSliderTrackImage;
                internalThumbSliderScalableImage.scale(scrollBarWidth, internalThumbSliderScalableImage.getHeight());
                return new ThumbSliderTrackResponse(internalThumbSliderScalableImage.getImage(), false);
            }
            return new ThumbSliderTrackResponse(internalThumbSliderTrackImage.getImage(), true);
        } else {
            // Use theme image with path being tiled
            return new ThumbSliderTrackResponse(themedSliderTrackImage, true);
        }
    }
}
