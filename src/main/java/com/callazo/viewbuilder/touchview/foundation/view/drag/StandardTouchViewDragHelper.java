/*
 * Starts a drag of controls already on the touch view by painting every selected control into one
 * transparent image the size of their bounding rectangle. The offset keeps the image at the same
 * distance from the pointer as the controls had when the drag began.
 */
package com.callazo.viewbuilder.touchview.foundation.view.drag;

import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

public class StandardTouchViewDragHelper extends AbstractTouchViewDragHelper {


    public StandardTouchViewDragHelper(TouchViewAdapter view, List<TouchViewControlAdapter> selectedControls, Point dragPoint) {
        super(view, selectedControls, dragPoint);
    }

    @Override
    protected void initDragImageAndOffset(Point dragPoint) {
        Rectangle boundingRectangle = view.getEntitiesBoundingRectangle(selectedControls);

        // With no bounding rectangle, dragImage and dragOffset stay null.
        if (boundingRectangle != null) {
            dragImage = new BufferedImage(boundingRectangle.width, boundingRectangle.height, BufferedImage.TYPE_INT_ARGB);
            // A bounding rectangle at (50, 60) with the pointer at (70, 90) gives an offset of
            // (20, 30).
            dragOffset = new Dimension(dragPoint.x - boundingRectangle.x, dragPoint.y - boundingRectangle.y);

            drawControls(boundingRectangle);
        }
    }


    private void drawControls(Rectangle boundingRectangle) {
        Graphics2D g2d = (Graphics2D) dragImage.getGraphics();
        // Shifting by the rectangle's origin lets each control paint at its view coordinates and
        // still land inside the image, whose top-left corner stands for that origin.
        g2d.translate(-boundingRectangle.x, -boundingRectangle.y);

        for (TouchViewControlAdapter control : selectedControls) {
            control.paintForDragging(view.getTouchView(), g2d);
        }

        // Releases the graphics context created for the image.
        g2d.dispose();
    }

}
