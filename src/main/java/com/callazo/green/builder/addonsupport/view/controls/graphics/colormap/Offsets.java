package com.callazo.green.builder.addonsupport.view.controls.graphics.colormap;

import com.callazo.green.addonsupport.viewbuilder.view.graphics.colormap.Region;

import java.awt.Point;

/**
 * Carries the two steps from image space to view space, each a single translation.
 */
public class Offsets
{
    private Point fromOriginalImageToControl;
    private Point fromControlToView;

    public Offsets(Point fromOriginalImageToControl, Point fromControlToView)
    {
        this.fromOriginalImageToControl = fromOriginalImageToControl;
        this.fromControlToView = fromControlToView;
    }

    /**
     * Mutates the point in place. Control adds the image offset, and View adds the image offset and
     * then the control offset. For example, with offsets (5,5) and (100,40), Control turns (10,10)
     * into (15,15) and View turns it into (115,55).
     */
    public void translate(Point point, Region.RelativeTo relativeTo)
    {
        if (relativeTo == Region.RelativeTo.OriginalImage)
        {
            return;
        }
        else if (relativeTo == Region.RelativeTo.Control)
        {
            point.translate(fromOriginalImageToControl.x, fromOriginalImageToControl.y);
        }
        else
        {
            point.translate(fromOriginalImageToControl.x, fromOriginalImageToControl.y);
            point.translate(fromControlToView.x, fromControlToView.y);
        }
    }
}
