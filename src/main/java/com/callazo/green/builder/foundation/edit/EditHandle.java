/*
 * A small square handle drawn around an editable control and hit-tested against the pointer. Its
 * paint and contains methods share one rule: the outer one-pixel border does not count as a hit.
 * As a result, the pointer highlights the handle only when it is over the coloured rings.
 */
package com.callazo.green.builder.foundation.edit;

import com.callazo.green.builder.userinterface.graphical.ColorConstants;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class EditHandle extends Rectangle
{
    public EditHandle(int x, int y, int width, int height)
    {
        super(x, y, width, height);
    }

    public EditHandle(Rectangle rectangle)
    {
        super(rectangle);
    }

    public void paint(Graphics2D graphics, Point selectionPoint)
    {
        // The handle is drawn into a transparent ARGB image and copied to x and y, so its inside
        // stays see-through.
        BufferedImage handleImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2D = (Graphics2D) handleImage.getGraphics();
        g2D.setColor(Color.BLACK);
        g2D.drawRect(0, 0, width - 1, height - 1);
        // The two middle rings take the focus colour while the pointer is over the handle. The
        // outer and inner rings stay black.
        if(contains(selectionPoint)) g2D.setColor(ColorConstants.FOCUSED_OUTSIDE);
        else g2D.setColor(ColorConstants.SELECTION_OUTSIDE);

        g2D.drawRect(1, 1, width - 3, height - 3);
        g2D.drawRect(2, 2, width - 5, height - 5);
        g2D.setColor(Color.BLACK);
        g2D.drawRect(3, 3, width - 7, height - 7);
        g2D.dispose();
        graphics.drawImage(handleImage, x, y, null);
    }

    @Override
    public boolean contains(Point point)
    {
        if(point != null){
            // Rectangle.contains is half-open, so an 11×11 handle at (0,0) accepts x and y from 1
            // to 9. A null point is never a hit.
            Rectangle handleRectangleMinusBorder = new Rectangle(x + 1, y + 1, width - 2, height - 2);
            return handleRectangleMinusBorder.contains(point);
        } else return false;
    }
}
