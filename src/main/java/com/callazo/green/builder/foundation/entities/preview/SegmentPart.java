/*
 * Contract each preview part meets: draw itself on a graphics context, report its rendered size,
 * and accept a desired size.
 */
package com.callazo.green.builder.foundation.entities.preview;

import java.awt.Dimension;
import java.awt.Graphics2D;

public interface SegmentPart
    {
    void renderPreview(Graphics2D g2D);

    Dimension getRenderedSize();

    void setDesiredSize(Dimension size);
    }
