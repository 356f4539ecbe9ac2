package com.callazo.green.common.ui;

import java.awt.Rectangle;

/**
 * Works out where in a view a rectangle can be shown when part of the view is covered (for
 * example by a dialog): the free part above or below the covered area, or the largest free part.
 */
public class ScrollUtility
{
    /** Use the free band above or below the covered area if there is one, else left or right. */
    public static final int PREFER_ABOVE_OR_BELOW_METHOD = 1;

    /** Use the largest free band around the covered area. */
    public static final int LARGEST_AREA_METHOD = 2;

    private ScrollUtility()
    {
    }

    /**
     * @param view the visible area
     * @param unusable the covered area, in the same coordinates, or null
     * @return the part of the view in which to centre what is to be shown; the whole view when
     *         nothing covers it or when it is all covered
     */
    public static Rectangle getUsableArea(Rectangle view, Rectangle unusable, int method)
    {
        // With nothing covering the view the whole view is usable; a copy is returned so callers
        // may change it.
        if (unusable == null || !view.intersects(unusable))
            return new Rectangle(view);
        Rectangle covered = view.intersection(unusable);
        // Free bands run the full width or height of the view, for example view (0,0,100,100)
        // covered by (0,60,100,20) gives above 60 high and below 20 high, so above is chosen.
        Rectangle above = new Rectangle(view.x, view.y, view.width, covered.y - view.y);
        Rectangle below = new Rectangle(view.x, covered.y + covered.height, view.width, view.y + view.height - covered.y - covered.height);
        Rectangle left = new Rectangle(view.x, view.y, covered.x - view.x, view.height);
        Rectangle right = new Rectangle(covered.x + covered.width, view.y, view.x + view.width - covered.x - covered.width, view.height);
        Rectangle best;
        if (method == PREFER_ABOVE_OR_BELOW_METHOD)
        {
            best = larger(above, below);
            if (isEmpty(best))
                best = larger(left, right);
        }
        else
        {
            best = larger(larger(above, below), larger(left, right));
        }
        // When everything is covered no band has area, and the whole view is used.
        return isEmpty(best) ? new Rectangle(view) : best;
    }

    /**
     * @return the view position (top left) that centres the target in the usable area
     */
    public static Rectangle centerInUsableArea(Rectangle target, Rectangle view, Rectangle unusable, int method)
    {
        Rectangle usable = getUsableArea(view, unusable, method);
        int dx = (usable.x + usable.width / 2) - (target.x + target.width / 2);
        int dy = (usable.y + usable.height / 2) - (target.y + target.height / 2);
        // Example: usable centre (50,30), target centre (50,205) gives dy -175, so a view at y 0
        // moves to y 175 and the target appears centred at y 30.
        return new Rectangle(view.x - dx, view.y - dy, view.width, view.height);
    }

    private static boolean isEmpty(Rectangle rectangle)
    {
        // Bands beside a cover that reaches the view edge have zero or negative size.
        return rectangle.width <= 0 || rectangle.height <= 0;
    }

    private static Rectangle larger(Rectangle first, Rectangle second)
    {
        // Empty bands count as 0, since two negative sides would give a positive product; long
        // avoids int overflow for large bands.
        long firstArea = isEmpty(first) ? 0 : (long) first.width * first.height;
        long secondArea = isEmpty(second) ? 0 : (long) second.width * second.height;
        // On a tie the first wins, so above beats below, and above or below beats left or right.
        return firstArea >= secondArea ? first : second;
    }
}
