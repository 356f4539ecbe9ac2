/*
 * Adds setters for an HTML control's preview image, markup text and resource list on top of the
 * expression handling inherited from GraphicControlActuator. They reuse its observable,
 * LocationChanged hint, undo/redo token actuator and descriptor key. Each setter places the
 * mutation between two snapshots, records the undo entry, and only then notifies observers.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.HTMLControl;
import com.callazo.green.builder.foundation.view.View;

import java.util.List;

/**
 * The HTMLControlActuator Object
 */
public class HTMLControlActuator extends GraphicControlActuator {
    public HTMLControlActuator(ModificationObservable modificationObservable,
                               TokenActuator undoRedoTokenActuator) {
        super(modificationObservable, undoRedoTokenActuator);
    }

    public void setPreviewImage(String previewImageName, HTMLControl control, Object modifiedBy, View view) {
        // An unchanged name is skipped entirely. Otherwise the preview is re-rendered before the
        // second snapshot, so that snapshot is taken after the new image is rendered.
        if (!previewImageName.equals(control.getPreviewImageName())) {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setPreviewImageName(previewImageName, view);
            control.renderPreview(view);
            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }

    public void setMarkupText(String markupText, HTMLControl control, Object modifiedBy, View view) {
        // Unlike the preview image, a markup change is stored without re-rendering the preview.
        if (!markupText.equals(control.getMarkupText())) {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setMarkupText(markupText);
            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }

    /**
     * There is no equality check, so every call records an undo entry and notifies, even when the
     * list is unchanged.
     */
    public void setHTMLResources(List listResources, HTMLControl control, Object modifiedBy, View view) {
        beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
        control.setListResources(listResources);
        afterState = undoRedoTokenActuator.takeSnapshot(view, control);
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
        modificationObservable.notifyChange(control, view, modifiedBy, hint);
    }
}
