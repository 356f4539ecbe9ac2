/*
 * Applies edits to a screen-link control: the target screen, the function key, the link text and
 * the previous-screen flag. Each setter runs only when the value differs from the control's
 * current one, then snapshots the active screen, mutates and redraws the control, notifies
 * modification listeners, snapshots again and records the before/after pair with the undo/redo
 * actuator under a property-specific descriptor key. The snapshots go into the inherited
 * beforeState and afterState fields, which each call overwrites in turn.
 */
package com.callazo.green.builder.foundation.actuators.control.bacview;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewScreenLinkControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewConstants;
import com.callazo.green.builder.foundation.view.bacview.BacviewScreen;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;

public class BacviewScreenLinkControlActuator extends BacviewControlAbstract {

    public BacviewScreenLinkControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
        super(modificationObservable, undoRedoTokenActuator);
    }

    private String screenLinkValueDescriptorKey = "event-descriptor.screen-link-descriptor";
    /**
     * Links the control to another screen; screenObject must be non-null because equals is called
     * on it, and whether two screens count as the same depends on BacviewScreen's equals.
     */
    public void setScreenLinkValue(BacviewScreen screenObject, BacviewScreenLinkControl control, Object source, View view) {
        if (!screenObject.equals(control.getScreenLinked())){
            // The view must be a BacviewView or the cast throws; the before-snapshot is taken
            // ahead of the mutation so undo restores the previous link.
            beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            control.setScreenLinked(screenObject);
            //DO REDRAW HERE
            control.renderPreview(view);
            modificationObservable.notifyChange(control, view,source, hint);
            afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, screenLinkValueDescriptorKey);
        }
    }

    private String screenLinkFunctionKeyDescriptorKey = "event-descriptor.screen-link-function-key-descriptor";
    /**
     * Assigns the function key that follows the link; functionKeyValue must be non-null since
     * equals is called on it, while a null current key counts as a change.
     */
    public void setFunctionKeyValue(BacviewConstants.FUNCTION_KEY functionKeyValue, BacviewScreenLinkControl control, Object source, View view) {
        if (!functionKeyValue.equals(control.getFunctionKey())){
            beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            control.setFunctionKey(functionKeyValue);
            //DO REDRAW HERE
            control.renderPreview(view);
            modificationObservable.notifyChange(control, view,source, hint);
            afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, screenLinkFunctionKeyDescriptorKey);
        }
    }

    private String screenLinkTextDescriptorKey = "event-descriptor.screen-link-text-descriptor";
    /**
     * Sets the link's displayed text; text must be non-null, and an unchanged text adds no undo
     * step.
     */
    public void setScreenLinkText(String text, BacviewScreenLinkControl control, Object source, View view) {
        if (!text.equals(control.getLinkText())){
            beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            control.setLinkText(text);
            //DO REDRAW HERE
            control.renderPreview(view);
            modificationObservable.notifyChange(control, view,source, hint);
            afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, screenLinkTextDescriptorKey);
        }
    }

    private String screenLinkPreviousFlagDescriptorKey = "event-descriptor.screen-link-previous-flag-descriptor";
    /**
     * Marks whether the link goes to the previous screen; with primitive booleans, passing the
     * current flag is a no-op.
     */
    public void setPrevScreenFlag(boolean isPreviousScreen, BacviewScreenLinkControl control, Object source, View view) {
        if (control.isPrevScreenLink() != isPreviousScreen){
            beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            control.setPrevScreenLink(isPreviousScreen);
            //DO REDRAW HERE
            control.renderPreview(view);
            modificationObservable.notifyChange(control, view,source, hint);
            afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, screenLinkPreviousFlagDescriptorKey);
        }
    }
}
