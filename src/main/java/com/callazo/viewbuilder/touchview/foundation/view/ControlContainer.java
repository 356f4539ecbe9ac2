/*
 * Declares what a holder of touch-view control adapters must offer: adding at a drop point,
 * removing, reordering, remembering a selection, lookup by control id, geometry (origin, size,
 * workspace size, absolute-to-relative points), and rendering and painting. It extends
 * BoundsChecker, so every container can answer the authoring-area bounds check itself. The two
 * paint methods also take a separate BoundsChecker argument, so a caller may check bounds against
 * another object.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.List;

public interface ControlContainer extends BoundsChecker {

    List<Control> getAdaptedControls();

    ReorderableList<TouchViewControlAdapter> reorderableControls();

    Boolean addControl(TouchViewControlAdapter touchViewControlAdapter, Point dropLocation);

    void removeControl(TouchViewControlAdapter touchViewControlAdapter);

    void controlBoundaryChanged(TouchViewControlAdapter touchViewControlAdapter);

    void rememberSelectedControls(List<TouchViewControlAdapter> touchViewControlAdapters);

    List<TouchViewControlAdapter> selectedControls();

    TouchViewControlAdapter findControl(String controlId);

    ControlContainerType containerType();

    /**
     * ControlContainerType's static isTable, isViewPort and isScreen helpers call this, but only
     * after checking that the container is not null.
     */
    Boolean isType(ControlContainerType controlContainerType);

    Point getOrigin();

    Size getSize();

    Dimension getWorkspaceSize();

    boolean supportsSnapToDropLocation();

    Point makePointRelative(Point absolute);

    void renderScreen();

    void renderControls(TouchViewAdapter bridge);

    String getParentControlId();


    void paint(TouchViewControlAdapter tempControlAdapter, Graphics2D graphics2D, TouchViewAdapter bridge, Point relativeOffset, BoundsChecker boundsChecker, boolean highlightBounds);

    void paintControls(List<TouchViewControlAdapter> selectedControls, Point relativeOffset, BoundsChecker boundsChecker, Graphics2D graphics2D, TouchViewAdapter bridge, boolean highlightBounds);
}
