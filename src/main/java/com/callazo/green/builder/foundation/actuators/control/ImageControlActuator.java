/*
 * Adds two image-control operations to the inherited expression handling. Changing the mouseover
 * image is an undoable edit that follows the snapshot, mutate, snapshot, record, notify order.
 * Toggling the image map's overlay only re-renders and notifies.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.association.ImageMap;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageControl;
import com.callazo.green.builder.foundation.view.View;

/**
 * The ImageControlActuator Object
 */
public class ImageControlActuator extends GraphicControlActuator {

    public ImageControlActuator(ModificationObservable modificationObservable,
                                TokenActuator undoRedoTokenActuator) {
        super(modificationObservable, undoRedoTokenActuator);
    }

    public void setMouseoverImage(String mouseoverImageName, ImageControl control, Object modifiedBy, View view) {
        // An equal name leaves the control, the undo history and the observers untouched.
        if (!mouseoverImageName.equals(control.getMouseoverImageName())) {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setMouseoverImageName(mouseoverImageName, view);
            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }

    public void toggleOverlay(ImageControl control, Object modifiedBy, View view) {
        ImageMap imageMap = control.getImageMap();
        // A control without an image map is left as is, and nothing is notified.
        if (imageMap != null) {
            imageMap.setShowOverlay(!imageMap.showOverLay());

            // Uses a fresh BoundaryChanged hint instead of the shared LocationChanged hint. No
            // snapshots are taken, so the toggle is not recorded for undo.
            EntityModificationHint modificationHint = new EntityModificationHint(Hint.BoundaryChanged);

            control.renderPreview(view);
            modificationObservable.notifyChange(control, view, modifiedBy, modificationHint);
        }
    }
}
