/*
 * Exposes a view's authoring area bounds in two forms, plain and relative.
 */
package com.callazo.green.builder.foundation.view;

import java.awt.Rectangle;

public interface BoundedView {
    public Rectangle getAuthoringAreaBounds();

    public Rectangle getRelativeAuthoringAreaBounds();
}
