/*
 * Edits a BACview advanced multi-state control as undoable steps: its point path, its editable
 * flag, single cells of its values table, function keys, the maximum number of display characters,
 * and the whole values model. Snapshots cover the BacviewView's active screen rather than the
 * control, so the view passed in must be a BacviewView or the cast throws ClassCastException. Each
 * method changes the control, re-renders the preview where it does so, and notifies the
 * observable. It then takes the after snapshot and records the pair with a descriptor key for the
 * edited property. The hint, the snapshot fields and the default descriptor key are inherited from
 * the BACview base.
 */
package com.callazo.green.builder.foundation.actuators.control.bacview;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewAdvancedMultiStateControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewConstants;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;

public class BacviewAdvancedMultiStateControlActuator
        extends BacviewControlAbstract
{
    public BacviewAdvancedMultiStateControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator)
    {
        super(modificationObservable, undoRedoTokenActuator);
    }

    //========================================================================================
    private String pointNameDescriptorKey = "event-descriptor.point-name-descriptor";

    /**
     * Set the text that is used to find the microblock of the point.
     */
    public void setPointNameText(String pointName, BacviewAdvancedMultiStateControl control, Object modifiedBy, View view)
    {
        // An unchanged path is skipped, and a null pointName throws NullPointerException at this
        // comparison. This setter does not re-render the preview.
        if(!pointName.equals(control.getMicroblockPath()))
        {
            // Snapshotting the whole active screen lets undo restore everything on that screen,
            // not just this control.
            beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView)view).getActiveScreen());
            control.setMicroblockPath(pointName);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
            afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView)view).getActiveScreen());
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, pointNameDescriptorKey);
        }
    }

    //========================================================================================
    private String editableDescriptorKey = "event-descriptor.editable-descriptor";

    /**
     * Set whether able to be edited
     */
    public void setEditable(boolean selected, BacviewAdvancedMultiStateControl control, Object modifiedBy, View view)
    {
        if(selected != control.isEditable())
        {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView)view).getActiveScreen());
            control.setEditable(selected);
            control.renderPreview(view);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
            afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView)view).getActiveScreen());
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, editableDescriptorKey);
        }
    }

    /**
     * Set the new cell value.
     */
    public void setCellValue(String value, int row,int column, BacviewAdvancedMultiStateControl control, Object modifiedBy, View view)
    {
        // The comparison ignores case, so changing "On" to "on" is not recorded. The current cell
        // is converted with toString, so a null cell throws NullPointerException here.
        if(!value.equalsIgnoreCase(control.getValuesModel().getValueAt(row, column).toString()))
        {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView)view).getActiveScreen());
            control.getValuesModel().setValueAt(value,row,column);
            // Only edits to column 1 call setTextualValue. This happens before the preview is
            // rendered, so the preview and the after snapshot include its effect.
            if(column == 1) // changing Display Context
                control.setTextualValue();
            control.renderPreview(view);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
            afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView)view).getActiveScreen());

            // The descriptor depends on the edited column: 0 gives the value descriptor and 1
            // gives the display descriptor. Any other column, for example 2, leaves "unknown".
            String descriptorKey = "unknown";
            if(column == 0)
                descriptorKey = "event-descriptor.value-descriptor";
            else if(column == 1)
                descriptorKey = "event-descriptor.display-descriptor";

            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
        }
    }

    //========================================================================================
    /**
     * Set the function key cell value.
     */
    public void setFunctionKeyValue(BacviewConstants.FUNCTION_KEY key, int row,
                                    BacviewAdvancedMultiStateControl control, Object modifiedBy, View view)
    {
        // Column 2 of the values model holds the function key. A row whose key cell is null is
        // left untouched. Otherwise the step runs when key is not the same object as the stored
        // one.
        if(key != control.getValuesModel().getValueAt(row,2) && control.getValuesModel().getValueAt(row,2) != null)  // changing Key
        {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView)view).getActiveScreen());
            control.getValuesModel().setValueAt(key,row,2);
            control.renderPreview(view);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
            afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView)view).getActiveScreen());

            // The key is written to the inherited descriptorKey field before it is passed to
            // actuate.
            descriptorKey = "event-descriptor.function-key-descriptor";

            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
        }
    }


    //========================================================================================
    public void setMaxCharacters(Integer maxCharacters,
                                    BacviewAdvancedMultiStateControl control, Object modifiedBy, View view)
    {
        if(maxCharacters!=control.getMaxCharacters())
        {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView)view).getActiveScreen());
            control.setMaxCharacters(maxCharacters);
            control.renderPreview(view);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
            afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView)view).getActiveScreen());

            // The key used here is a field declared just below this method. Field initializers run
            // at construction, so it is set before any call.
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, maximumNumberOfDisplayCharactersDescriptorKey);
        }
    }
    /**
     * The key is declared after its use in setMaxCharacters. This is valid, because instance field
     * initializers run in the constructor before any method can be called.
     */
    private String maximumNumberOfDisplayCharactersDescriptorKey = "event-descriptor.maximum-number-of-display-characters-descriptor";

    //========================================================================================
    public void updateValuesModel(BacviewAdvancedMultiStateControl.BacviewAdvancedMultiStateModel model, BacviewAdvancedMultiStateControl control, Object modifiedBy, View view)
    {
        // There is no equality check, so every call records an undo step and sends a notification,
        // even when the model is unchanged.
        beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView)view).getActiveScreen());
        // The control receives the result of model.copy() rather than the caller's model object.
        control.setValuesModel(model.copy());
        control.renderPreview(view);
        modificationObservable.notifyChange(control, view, modifiedBy, hint);
        afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView)view).getActiveScreen());

        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, valueModelChangedDescriptorKey);
    }

    /**
     * Like the other keys, this field is initialized at construction, so updateValuesModel always
     * sees it set.
     */
    private String valueModelChangedDescriptorKey = "event-descriptor.value-model-change-descriptor";

}
