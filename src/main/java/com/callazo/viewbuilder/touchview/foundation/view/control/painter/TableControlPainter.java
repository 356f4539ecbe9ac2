/*
 * Renders a table control into an ARGB image of the control's size. The table screen's image is
 * painted into a viewable area placed at the control's x and y offsets, then scroll bars are drawn
 * over it. An optional one-pixel border is drawn last. The graphics colour is restored before
 * disposal.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.color.TouchViewColor;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableScreen;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * The painter for the table view screen.
 */
public class TableControlPainter extends AbstractTouchViewPainter
{
    private static final Color SCROLL_BACKGROUND_COLOR = TouchViewColor.EquipmentTouchBackground.getColor();

    public BufferedImage paint(TouchViewControlAdapter controlAdapter,
                                TouchView touchView)
    {
        TableControl tableControl = (TableControl) controlAdapter.getTouchViewControl();

        int xOffset = tableControl.fetchXOffset();
        int yOffset = tableControl.fetchYOffset();

        TableScreen tableScreen = tableControl.getTableScreen();
        Size tableControlSize = tableControl.getSize();
        // The screen stores its border colour as an int; Color(int) reads it as RGB, so the border
        // is opaque.
        Color borderColor = new Color(tableScreen.getBorderColor());
        Color backgroundColor = tableScreen.getBackgroundAsColor();
        BufferedImage bufferedImage =
            new BufferedImage(tableControlSize.getWidth(), tableControlSize.getHeight(), BufferedImage.TYPE_INT_ARGB);

        Graphics2D graphics = bufferedImage.createGraphics();

        Color oldColor = graphics.getColor();
        // The bounds cover the whole table screen shifted by the control's offsets, so scrolling
        // moves the screen while the control's frame stays put.
        Rectangle screenBounds =
            new Rectangle(xOffset, yOffset, tableScreen.getSize().getWidth(), tableScreen.getSize().getHeight());

        paintViewableArea(tableControl, tableScreen.fetchImage(), screenBounds, backgroundColor, graphics);

        // Scroll bars are painted after the viewable area so they sit on top of the screen
        // content.
        paintScrollbars(touchView, tableControl, bufferedImage, graphics);

        // border
        if(tableScreen.getBorderEnabled())
        {
            graphics.setColor(borderColor);
            // Width and height minus one keep the right and bottom lines inside the image.
            graphics.drawRect(0, 0, bufferedImage.getWidth() - 1, bufferedImage.getHeight() - 1);
        }

        graphics.setColor(oldColor);
        graphics.dispose();

        return bufferedImage;
    }
}
