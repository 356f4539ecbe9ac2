/*
 * Edits an inline text control's text for the language currently selected in the view. The edit is
 * one undoable step that re-renders the preview, records the before and after snapshots, and then
 * notifies observers with the inherited hint.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.InlineTextControl;
import com.callazo.green.builder.foundation.view.View;

/**
 * The InlineTextControlActuator Object
 */
public class InlineTextControlActuator extends GraphicControlActuator {
    public InlineTextControlActuator(ModificationObservable modificationObservable,
                                     TokenActuator undoRedoTokenActuator) {
        super(modificationObservable, undoRedoTokenActuator);
    }

    public void setText(String text, InlineTextControl control, Object modifiedBy, View view) {
        // Text is stored per locale, taken from the view's language-font relation. Because the
        // same locale drives both the comparison and the write, switching the view's language
        // changes which value is edited.
        if (!text.equals(control.getValue(view.getLanguageFontRelation().getLocale()))) {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setValue(view.getLanguageFontRelation().getLocale(), text);
            control.renderPreview(view);
            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }
}
