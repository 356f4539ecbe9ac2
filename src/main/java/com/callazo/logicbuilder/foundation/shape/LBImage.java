/*
 * Common view of loaded vector and bitmap images: a lookup ID, a size, and painting at a point.
 */
package com.callazo.logicbuilder.foundation.shape;

import java.awt.Graphics2D;

public interface LBImage
{
    public String getID();

    public void paint(Graphics2D graphics, int x, int y);

    public int getHeight();

    public int getWidth();
}
