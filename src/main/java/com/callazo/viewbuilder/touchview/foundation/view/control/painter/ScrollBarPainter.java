/*
 * Draws a scrollable canvas's vertical and horizontal scroll bars onto a graphics context, using
 * the given image's right and bottom edges as anchors. paint asks the canvas which bars it has and
 * calls one routine per bar. Each routine looks up theme images by key, passing the bar's own
 * button images along. It then draws the track between the two end buttons, either tiled or
 * stretched, then the buttons, and last the thumb, but only when the thumb image fits inside the
 * slider length. The one piece of state is a tiled-image painter that every call reuses.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.scrollable.HorizontalScrollBar;
import com.callazo.viewbuilder.touchview.foundation.view.control.scrollable.ScrollableCanvas;
import com.callazo.viewbuilder.touchview.foundation.view.control.scrollable.ThumbSliderTrackResponse;
import com.callazo.viewbuilder.touchview.foundation.view.control.scrollable.VerticalScrollBar;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Paints the canvas scroll bars
 */
public class ScrollBarPainter
{
    /**
     * Reused for every track whose response asks for tiling, so a painter instance keeps a single
     * tiler across paints.
     */
    private TiledImagePainter tile;

    public ScrollBarPainter()
    {
        tile = new TiledImagePainter();
    }


    /**
     * Each bar is checked and drawn on its own, so a canvas with only one bar gets only that bar.
     * The corner routine runs only after both bars are drawn.
     */
    public void paint(Graphics2D graphics, BufferedImage bufferedImage, ScrollableCanvas scrollCanvas,
                      TouchView touchView)
    {
        if(scrollCanvas.hasVerticalScrollBar())
        {
            paintVerticalScrollBar(graphics, bufferedImage, scrollCanvas, touchView);
        }

        if(scrollCanvas.hasHorizontalScrollBar())
        {
            paintHorizontalScrollBar(graphics, bufferedImage, scrollCanvas, touchView);
        }

        if(scrollCanvas.hasVerticalScrollBar() && scrollCanvas.hasHorizontalScrollBar())
        {
            paintDeadSpaceCover(graphics, scrollCanvas, touchView);
        }
    }


    private void paintVerticalScrollBar(Graphics2D graphics, BufferedImage bufferedImage,
                                        ScrollableCanvas scrollCanvas, TouchView touchView)

    {
        VerticalScrollBar scrollBar = scrollCanvas.fetchVerticalScrollBar();

        // Index of the last pixel column, e.g. width 200 gives 199; the bar's images are
        // right-aligned against it.
        int rightEdgeOfImage = (bufferedImage.getWidth() - 1);
        int scrollBarHeight = scrollCanvas.fetchVerticalScrollBarHeight();

        BufferedImage thumbSliderButtonImage = touchView.findThemeImage(
            "scrollbar_vertical_slider",
            scrollBar.fetchThumbSliderButton().getImage());

        BufferedImage upButtonImage = touchView.findThemeImage(
            "scrollbar_vertical_top",
            scrollBar.fetchScrollUpButton().getImage());

        BufferedImage downButtonImage = touchView.findThemeImage(
            "scrollbar_vertical_bottom",
            scrollBar.fetchScrollDownButton().getImage());

        ThumbSliderTrackResponse thumbSliderTrackImageResponse = scrollBar.getThumbSliderTrackImage(
            "scrollbar_vertical_center", touchView, scrollBarHeight);

        // Track left edge: right edge minus track width minus the bar's path offset, e.g. 199 - 12
        // - 2 = 185.
        int xOffset = rightEdgeOfImage - thumbSliderTrackImageResponse.image.getWidth() -
            scrollBar.thumbPathOffset();
        int yOffset = upButtonImage.getHeight();

        // The track fills the space between the buttons, e.g. bar height 300 with 16-pixel buttons
        // gives y 16 and height 268.
        Rectangle pathArea = new Rectangle(xOffset, yOffset, thumbSliderTrackImageResponse.image.getWidth(),
            scrollBarHeight - upButtonImage.getHeight() - downButtonImage.getHeight());

        // The track response decides between repeating the image along the path and stretching one
        // copy over the whole path.
        if(thumbSliderTrackImageResponse.tileIt)
        {
            tile.paintVerticalTile(graphics, pathArea, thumbSliderTrackImageResponse.image);
        }
        else
        {
            graphics.drawImage(thumbSliderTrackImageResponse.image, pathArea.x, pathArea.y,
                pathArea.width, pathArea.height, null);
        }

        // Draw the buttons
        graphics.drawImage(upButtonImage, rightEdgeOfImage - upButtonImage.getWidth(), 1, null);
        // The down button's bottom sits one pixel above the bar height, mirroring the up button
        // drawn at y 1.
        graphics.drawImage(downButtonImage, rightEdgeOfImage - downButtonImage.getWidth(),
            scrollBarHeight - downButtonImage.getHeight() - 1, null);

        // The thumb is skipped unless its image is strictly shorter than the slider height. Its y
        // is the canvas thumb position shifted down by the up-button height, so it lands inside
        // the track.
        if(thumbSliderButtonImage.getHeight() < scrollCanvas.fetchVerticalSliderHeight())
        {
            graphics.drawImage(thumbSliderButtonImage,
                rightEdgeOfImage - thumbSliderButtonImage.getWidth() - scrollBar.thumbOffset(),
                scrollCanvas.fetchVerticalThumbPosition() + upButtonImage.getHeight(), null);
        }

    }


    // ~ Private Methods ----------------------------------

    private void paintHorizontalScrollBar(Graphics2D graphics, BufferedImage bufferedImage,
                                          ScrollableCanvas scrollCanvas, TouchView touchView)

    {
        HorizontalScrollBar scrollBar = scrollCanvas.fetchHorizontalScrollBar();

        // Index of the last pixel row, e.g. height 150 gives 149; the bar's images are
        // bottom-aligned against it.
        int bottomEdgeOfImage = (bufferedImage.getHeight() - 1);
        int scrollBarWidth = scrollCanvas.fetchHorizontalScrollBarWidth();

        BufferedImage thumbSliderButtonImage = touchView.findThemeImage(
            "scrollbar_horizontal_slider",
            scrollBar.fetchThumbSliderButton().getImage());

        BufferedImage slideLeftButtonImage = touchView.findThemeImage(
            "scrollbar_horizontal_left",
            scrollBar.fetchScrollLeftButton().getImage());

        BufferedImage slideRightButtonImage = touchView.findThemeImage(
            "scrollbar_horizontal_right",
            scrollBar.fetchScrollRightButton().getImage());

        ThumbSliderTrackResponse thumbSliderTrackImageResponse = scrollBar.getThumbSliderTrackImage(
            "scrollbar_horizontal_center",
            touchView, scrollBarWidth);

        // Draw the thumb slider path

        int xOffset = slideLeftButtonImage.getWidth();
        // Track top: bottom edge minus track height minus the path offset, e.g. 149 - 12 - 2 =
        // 135.
        int yOffset = bottomEdgeOfImage - thumbSliderTrackImageResponse.image.getHeight() -
            scrollBar.thumbPathOffset();

        // Width is the bar width minus both end buttons, e.g. 400 - 16 - 16 = 368, starting at x
        // 16.
        Rectangle pathArea = new Rectangle(xOffset, yOffset,
            scrollBarWidth - slideLeftButtonImage.getWidth() - slideRightButtonImage.getWidth(),
            thumbSliderTrackImageResponse.image.getHeight());

        if(thumbSliderTrackImageResponse.tileIt)
        {
            tile.paintHorizontalTile(graphics, pathArea, thumbSliderTrackImageResponse.image);
        }
        else
        {
            graphics.drawImage(thumbSliderTrackImageResponse.image,
                pathArea.x, pathArea.y, pathArea.width, pathArea.height, null);
        }

        // Draw the buttons
        graphics.drawImage(slideLeftButtonImage, 1, bottomEdgeOfImage - slideLeftButtonImage.getHeight(), null);
        // The right button's right edge sits one pixel inside the bar width, matching the left
        // button drawn at x 1.
        graphics.drawImage(slideRightButtonImage, scrollBarWidth - slideRightButtonImage.getWidth() - 1,
            bottomEdgeOfImage - slideRightButtonImage.getHeight(), null);

        // As with the vertical bar, the thumb is drawn only when its image is narrower than the
        // slider width.
        if(thumbSliderButtonImage.getWidth() < scrollCanvas.fetchHorizontalSliderWidth())
        {
            graphics.drawImage(thumbSliderButtonImage,
                scrollCanvas.fetchHorizontalThumbPosition() + slideRightButtonImage.getWidth(),
                bottomEdgeOfImage - thumbSliderButtonImage.getHeight() - scrollBar.thumbOffset(), null);
        }
    }

    private void paintDeadSpaceCover(Graphics2D graphics, ScrollableCanvas scrollCanvas, TouchView touchView)
    {
    }
}
