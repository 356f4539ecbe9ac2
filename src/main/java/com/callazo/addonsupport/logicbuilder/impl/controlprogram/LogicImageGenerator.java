/*
 * Renders a logic block into an in-memory image sized to the smallest rectangle around its
 * content.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class LogicImageGenerator
{
    public Image generateImage(LogicBlock logicBlock, ValueSetIdentifier valueSetIdentifier, boolean transparentBackground)
    {
        Rectangle pageSize = logicBlock.getLogicList().calculateSmallestRectangle(true);
        // The ARGB type keeps pixels transparent wherever nothing is painted, which the
        // transparentBackground option relies on.
        BufferedImage image = new BufferedImage(pageSize.width, pageSize.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = (Graphics2D) image.getGraphics();

        if (!transparentBackground)
        {
            // A black fill is drawn first, so the block is painted onto an opaque background.
            fillInBackground(graphics, pageSize);
        }
        logicBlock.paint(graphics, 1.0f, null, valueSetIdentifier);
        // Disposing releases the graphics context once painting is done; the image itself stays
        // usable.
        graphics.dispose();
        return image;
    }

    private void fillInBackground(Graphics2D graphics, Rectangle pageSize)
    {
        graphics.setColor(Color.black);
        graphics.fillRect(0, 0, pageSize.width, pageSize.height);
    }
}
