package com.callazo.green.builder.userinterface.graphical;

import java.awt.Color;

/**
 * Colours the builder draws its own marks with: selection handles and the page border.
 */
public final class ColorConstants
{
    /** Handles of selected entities on the active layer. */
    public static final Color SELECTION_OUTSIDE = new Color(0, 0, 255);
    /** The handle of the focused entity, or the handle under the pointer. */
    public static final Color FOCUSED_OUTSIDE = new Color(255, 0, 0);
    /** Handles of selected entities on a layer that is not the active one. */
    public static final Color SELECTION_NON_ACTIVE_LAYER = new Color(160, 160, 160);
    /** The outline of the view's page. */
    public static final Color PAGE_BORDER = new Color(128, 128, 128);

    /**
     * Constants only; the private constructor keeps the class from being instantiated.
     */
    private ColorConstants()
    {
    }
}
