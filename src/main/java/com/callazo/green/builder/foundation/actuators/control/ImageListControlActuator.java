/*
 * Applies undoable edits to an image-list control: its default image, its whole image list, and
 * the expression attached to a single image in that list. Each setter first compares with the
 * current value. On a change it snapshots, mutates, re-renders when the preview depends on the
 * change, snapshots again, records the pair with the undo/redo token actuator, and notifies
 * observers with the inherited hint.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageListControl;
import com.callazo.green.builder.foundation.view.View;

import java.util.List;

/**
 * The ImageListControlActuator Object
 */
public class ImageListControlActuator extends GraphicControlActuator {
    public ImageListControlActuator(ModificationObservable modificationObservable,
                                    TokenActuator undoRedoTokenActuator) {
        super(modificationObservable, undoRedoTokenActuator);
    }

    public void setDefaultImage(String defaultImageName,
                                ImageListControl control,
                                Object modifiedBy,
                                View view,
                                boolean isSaved) {
        // isSaved is only forwarded to the control; it has no effect on whether the change is
        // applied.
        if (!defaultImageName.equals(control.getDefaultImageName())) {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setDefaultImageName(defaultImageName, view, isSaved);
            control.renderPreview(view);
            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }

    public void setImageListImages(List listImages, ImageListControl control, Object modifiedBy, View view) {
        // Uses List.equals, so the same elements in the same order count as unchanged, while a
        // reordered list counts as a change.
        if (!control.getListImages().equals(listImages)) {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setListImages(listImages);
            control.renderPreview(view);
            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }

    /**
     * A per-image overload beside the inherited setExpression. It returns nothing and does not
     * re-render the preview.
     */
    public void setExpression(ImageListControl.ImageListImage listImage,
                              String expression,
                              ImageListControl control,
                              Object modifiedBy,
                              View view) {
        String oldExpression = control.getExpression(listImage);
        // A null oldExpression differs from any non-null expression, so the first assignment to an
        // image is recorded.
        if (!expression.equals(oldExpression)) {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setExpression(listImage, expression);
            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }
}
