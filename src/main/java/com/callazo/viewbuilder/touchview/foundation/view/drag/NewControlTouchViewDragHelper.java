/*
 * Starts a drag for a single control being added to the touch view, so there is no earlier
 * position to measure the pointer against. Its image comes from the control itself and is centred
 * on the pointer, except in tables, where the pointer marks the top-left. A drop is legal only if
 * the base rules pass and an aggregate control is not going into a viewport or table.
 */
package com.callazo.viewbuilder.touchview.foundation.view.drag;

import com.callazo.viewbuilder.touchview.foundation.view.ControlContainer;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainerType;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Arrays;

/**
 * Drag Helper for adding a new entity to the TouchViewBuilder.
 */
public class NewControlTouchViewDragHelper extends AbstractTouchViewDragHelper {

    /**
     * No pointer is known when a new control is created, so null is passed and
     * initDragImageAndOffset ignores it.
     */
    private static final Point UNUSED_DRAG_POINT = null;

    public NewControlTouchViewDragHelper(TouchViewAdapter view, TouchViewControlAdapter selectedControl) {
        super(view, Arrays.asList(selectedControl), UNUSED_DRAG_POINT);
    }

    @Override
    protected void initDragImageAndOffset(Point unusedDragPoint) {
        dragOffset = new Dimension(0, 0);

        ControlContainer activeControlContainer = view.activeControlContainer();

        // With no active container, dragImage stays null and the offset stays zero.
        if (activeControlContainer != null) {
            dragImage = selectedControls.get(0).createImageForDragging(view.getTouchView());

            if (view.activeControlContainer().isType(ControlContainerType.table)) {
                dragOffset =  new Dimension(0, 0);
            } else {
                // Centres the image on the pointer: an 80 by 40 image gives an offset of (40, 20).
                dragOffset =  new Dimension(dragImage.getWidth(null) / 2, dragImage.getHeight(null) / 2);
            }
        }
    }

    @Override
    public boolean isLegalDrop() {
        // The base check runs first; the container rule is evaluated only when it passes.
        return super.isLegalDrop() && allowNewAggregateControl();
    }

    private boolean allowNewAggregateControl() {
        ControlContainer activeControlContainer = view.activeControlContainer();

        return !((activeControlContainer.isType(ControlContainerType.viewPort) || activeControlContainer.isType(ControlContainerType.table)) &&
                selectedControls.get(0).getTouchViewControl().isAggregateControl());
    }


}
