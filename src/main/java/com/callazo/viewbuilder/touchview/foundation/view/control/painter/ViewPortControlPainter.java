package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.color.TouchViewColor;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.viewport.ViewPortControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.viewport.ViewPortScreen;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class ViewPortControlPainter extends AbstractTouchViewPainter {
    private static final Color SCROLL_BACKGROUND_COLOR = TouchViewColor.EquipmentTouchBackground.getColor();

    private static final ScrollBarPainter scrollbarPainter = new ScrollBarPainter();

    @Override
    public BufferedImage paint(TouchViewControlAdapter controlAdapter, TouchView touchView ) {
        ViewPortControl viewPortControl = (ViewPortControl)controlAdapter.getTouchViewControl();

        int xOffset = viewPortControl.fetchXOffset();
        int yOffset = viewPortControl.fetchYOffset();

        //Grab the image
        ViewPortScreen viewPortScreen = viewPortControl.getViewPortScreen();

        Size viewPortControlSize = viewPortControl.getSize();
        Color borderColor = new Color( viewPortScreen.getBorderColor() );
        Color backgroundColor = viewPortScreen.getBackgroundAsColor();

        /**
        * Since the view is actually placed onto a screen, we need to account for this
        * when painting the scrollbars etc, these are constrained to the physical size of the
        * view (control) NOT the screen.
        */
        BufferedImage bufferedImage = new BufferedImage( viewPortControlSize.getWidth(),  viewPortControlSize.getHeight(), BufferedImage.TYPE_INT_ARGB );
	    Graphics2D graphics = bufferedImage.createGraphics();
        Color oldColor = graphics.getColor();

        // Paint the visible part of the screen.
        Rectangle screenBounds = new Rectangle(
                xOffset,
                yOffset,
                viewPortScreen.getSize().getWidth(),
                viewPortScreen.getSize().getHeight());

        // The viewable area is painted first so scrollbars and the border land on top of it.
        paintViewableArea( viewPortControl, viewPortScreen.fetchImage(), screenBounds, backgroundColor, graphics );
        // Now that we've painted the viewable area, paint the scrollbars if any
        paintScrollbars( touchView, viewPortControl, bufferedImage, graphics );

        //Border
        if( viewPortControl.getBorderEnabled() ) {
            graphics.setColor( borderColor );
            // Width and height minus one keep the outline inside the image, since drawRect covers
            // one extra pixel on the right and bottom.
            graphics.drawRect( 0, 0, bufferedImage.getWidth() - 1, bufferedImage.getHeight() - 1 );
        }

        // The old colour is restored before disposing, although the graphics context is not used
        // after dispose.
        graphics.setColor( oldColor );
        graphics.dispose();

        return bufferedImage;
    }


}
