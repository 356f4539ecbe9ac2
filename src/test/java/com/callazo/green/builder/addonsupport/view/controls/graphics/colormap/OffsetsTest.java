package com.callazo.green.builder.addonsupport.view.controls.graphics.colormap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callazo.green.addonsupport.viewbuilder.view.graphics.colormap.Region;

import java.awt.Point;

import org.junit.jupiter.api.Test;

/**
 * Moving a color map region's points from the original image into control or view space.
 */
class OffsetsTest
{
    @Test
    void viewPositionAddsTheImageAndTheControlOffsets()
    {
        Offsets offsets = new Offsets(new Point(5, 5), new Point(100, 40));
        Point point = new Point(10, 10);
        offsets.translate(point, Region.RelativeTo.View);
        assertEquals(new Point(115, 55), point);
    }
}
