/*
 * Applies undoable edits to a multi-line text control: its property, wrapping, scrolling,
 * editability, per-locale preview text, and visible row and column counts. Every setter skips the
 * edit when the new value equals the current one. Otherwise it snapshots, mutates, re-renders the
 * preview for visual changes, snapshots again, records the pair under descriptorKey, and notifies
 * observers with the inherited hint. The String overloads for rows and columns parse the text and
 * supply defaults, then delegate to the int setters, so both routes share one change check.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.MultiLineTextControl;
import com.callazo.green.builder.foundation.view.View;

/**
 * The MultiLineTextControlActuator Object
 */
public class MultiLineTextControlActuator extends GraphicControlActuator {
    public MultiLineTextControlActuator(ModificationObservable modificationObservable,
                                        TokenActuator undoRedoTokenActuator) {
        super(modificationObservable, undoRedoTokenActuator);
    }

    public void setProperty(String property, MultiLineTextControl control, Object modifiedBy, View view) {
        // The property setter stores the value without re-rendering the preview, unlike the other
        // setters here.
        if (!property.equals(control.getProperty())) {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setProperty(property);
            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }

    @SuppressWarnings("unused")
    public void setTextWrapped(boolean isTextWrapped, MultiLineTextControl control, Object modifiedBy, View view) {
        // An equal flag returns without recording anything. A change re-renders before the second
        // snapshot is taken.
        if (isTextWrapped != control.isTextWrapped()) {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setTextWrapped(isTextWrapped);
            control.renderPreview(view);
            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }

    @SuppressWarnings("unused")
    public void setScrollingProvided(boolean isScrollingProvided,
                                     MultiLineTextControl control,
                                     Object modifiedBy,
                                     View view) {
        // Same pattern as wrapping: nothing happens unless the flag actually flips.
        if (isScrollingProvided != control.isScrollingProvided()) {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setScrollingProvided(isScrollingProvided);
            control.renderPreview(view);
            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }

    public void setEditable(boolean editable, MultiLineTextControl control, Object modifiedBy, View view) {
        // Like the other flags, a change triggers a re-render before the after-snapshot.
        if (editable != control.isEditable()) {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setEditable(editable);
            control.renderPreview(view);
            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }

    public void setPreviewText(String previewText, MultiLineTextControl control, Object modifiedBy, View view) {
        // Preview text is keyed by the locale of the view's language-font relation, the same key
        // used for the comparison.
        if (!previewText.equals(control.getValue(view.getLanguageFontRelation().getLocale()))) {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setValue(view.getLanguageFontRelation().getLocale(), previewText);
            control.renderPreview(view);
            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }

    public void setVisibleRowCount(int visibleRowCount, MultiLineTextControl control, Object modifiedBy, View view) {
        // There is no range check here; the only test is equality with the current count.
        if (visibleRowCount != control.getVisibleRowCount()) {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setVisibleRowCount(visibleRowCount);
            control.renderPreview(view);
            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }

    public void setVisibleRowCount(String rowCount, MultiLineTextControl control, Object modifiedBy, View view) {
        int rows;
        // Null or empty text falls back to 3 rows, and Integer.parseInt throws
        // NumberFormatException on text such as "abc" or " 4". For example, "6" gives 6 and ""
        // gives 3, and 3 is applied only if the control does not already have 3 rows.
        if (rowCount != null && rowCount.length() > 0)
            rows = Integer.parseInt(rowCount);
        else
            rows = 3;

        // Delegating lets the int overload's change check and undo recording apply to text input
        // as well.
        setVisibleRowCount(rows, control, modifiedBy, view);
    }

    public void setVisibleColumnCount(int visibleColumnCount,
                                      MultiLineTextControl control,
                                      Object modifiedBy,
                                      View view) {
        if (visibleColumnCount != control.getVisibleColumnCount()) {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setVisibleColumnCount(visibleColumnCount);
            control.renderPreview(view);
            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }

    public void setVisibleColumnCount(String columnCount,
                                      MultiLineTextControl control,
                                      Object modifiedBy,
                                      View view) {
        int columns;
        // Follows the same rule as rows but defaults to 15 columns: null or "" gives 15, "20"
        // gives 20, and parse errors propagate to the caller.
        if (columnCount != null && columnCount.length() > 0)
            columns = Integer.parseInt(columnCount);
        else
            columns = 15;

        setVisibleColumnCount(columns, control, modifiedBy, view);
    }
}
