package com.callazo.green.common.foundation.print;

import java.awt.Graphics;
import java.awt.geom.Rectangle2D;

/**
 * Something that prints itself over one or more pages of a given printable area, at a scale.
 */
public interface PrintableEx
{
    /**
     * @return the name printed in the page header
     */
    public String getName();

    /**
     * The scale the printable is drawn at. Set it before calculateNumberOfPages and print, since
     * both work on the printable at its scale.
     */
    public void setPrintScale(double printScale);

    public double getPrintScale();

    /**
     * @param clipping whether drawing is clipped to the page
     */
    public void setClipping(boolean clipping);

    /**
     * @param pageBounds printable area of one page, in points
     * @return how many pages the printable needs
     */
    public int calculateNumberOfPages(Rectangle2D.Double pageBounds);

    /**
     * Draws the given page (zero based) into the printable area.
     */
    public void print(Graphics g, Rectangle2D.Double pageBounds, int currentPage);
}
