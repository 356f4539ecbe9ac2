/*
 * Paints a hot spot control according to its shape. Only rectangles produce an image: outside
 * simulation it gets a translucent gray fill and a dashed magenta outline, both inset by the
 * outline width; in simulation the image stays fully transparent. Circle and polygon shapes yield
 * null, as does any shape the switch does not match.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.hotspot.HotSpotControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.hotspot.HotSpotControlShape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

public class HotSpotControlPainter extends AbstractTouchViewPainter
{
    /**
     * Gray with alpha 127 out of 255, so the area under the hot spot stays roughly half visible.
     */
    private static Color BACKGROUND_COLOR = new Color(192, 192, 192, 127);

    private static Color BOUNDING_BOX_COLOR = new Color(255, 0, 255);

    /**
     * Pixel width of the dashed outline, also used as the inset of both the fill and the outline
     * from the image edge.
     */
    private static int BOUNDING_BOX_WIDTH = 3;

    /**
     * A single-entry dash array makes dashes and gaps both 5 units long, starting at phase 0, with
     * butt caps and bevel joins.
     */
    private static Stroke DASHED_STROKE = new BasicStroke(BOUNDING_BOX_WIDTH, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_BEVEL, 0, new float[]{5}, 0);

    public HotSpotControlPainter()
    {
    }

    @Override
    public BufferedImage paint(TouchViewControlAdapter controlAdapter, TouchView touchView)
    {
        final HotSpotControlBase hotSpotControl = (HotSpotControlBase) controlAdapter.getTouchViewControl();
        final HotSpotControlShape shape = hotSpotControl.getShape();

        switch (shape)
        {
            case RECTANGLE:
                return paintRectangleHotSpot(controlAdapter, touchView);
            case CIRCLE:
                return paintCircleHotSpot(controlAdapter, touchView);
            case POLYGON:
                return paintPolygonHotSpot(controlAdapter, touchView);
        }

        return null;
    }

    private BufferedImage paintRectangleHotSpot(TouchViewControlAdapter controlAdapter, TouchView touchView)
    {
        // The image matches the adapter's width and height; a new TYPE_INT_ARGB image starts fully
        // transparent, which is all that remains in simulation.
        final BufferedImage bufferedImage = new BufferedImage(controlAdapter.getWidth(), controlAdapter.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        final Graphics2D graphics = bufferedImage.createGraphics();
        graphics.drawImage(bufferedImage, 0, 0, null);

        if (!touchView.inSimulation())
        {
            graphics.setColor(BACKGROUND_COLOR);
            // Example: a 100x50 image is filled from (3, 3) with size 94x44.
            graphics.fillRect(0 + BOUNDING_BOX_WIDTH, 0 + BOUNDING_BOX_WIDTH,
                    bufferedImage.getWidth() - 2 * BOUNDING_BOX_WIDTH,
                    bufferedImage.getHeight() - 2 * BOUNDING_BOX_WIDTH);

            graphics.setColor(BOUNDING_BOX_COLOR);
            graphics.setStroke(DASHED_STROKE);
            // The outline uses the same rectangle as the fill, so the dashed stroke traces the
            // fill's border.
            graphics.drawRect(0 + BOUNDING_BOX_WIDTH, 0 + BOUNDING_BOX_WIDTH,
                    bufferedImage.getWidth() - 2 * BOUNDING_BOX_WIDTH,
                    bufferedImage.getHeight() - 2 * BOUNDING_BOX_WIDTH);
        }

        graphics.dispose();
        return bufferedImage;
    }

    private BufferedImage paintPolygonHotSpot(TouchViewControlAdapter controlAdapter, TouchView touchView)
    {
        return null;
    }

    private BufferedImage paintCircleHotSpot(TouchViewControlAdapter controlAdapter, TouchView touchView)
    {
        return null;
    }
}
