/*
 * Converts screen points to image points and holds a display scale that can be set and read.
 */
package com.callazo.green.builder.foundation.association;

import java.awt.Point;

public interface ImageAssociationDisplay {
    public Point translateScreenPointToImagePoint(Point screenPoint);

    void setDisplayScale(double scale);

    double getDisplayScale();
}
