/*
 * Base actuator for BACview controls. It holds the modification observable, one hint flagged
 * LocationChanged, and a default descriptor key, and it implements expression setting. For these
 * controls an expression is the control's microblock path. The String form records an undoable
 * change against the BacviewView's active screen and returns true only when the path changed. The
 * SystemSelection form accepts only a BacviewTreeSystemSelection and forwards its selection to the
 * String form.
 */
package com.callazo.green.builder.foundation.actuators.control.bacview;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.ActuatorAbstract;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.actuators.control.GqlExpressionActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.system.BacviewTreeSystemSelection;
import com.callazo.green.builder.foundation.system.SystemSelection;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;

public class BacviewControlAbstract extends ActuatorAbstract implements GqlExpressionActuator
{
    protected ModificationObservable modificationObservable;
    /**
     * A single hint is built per actuator and reused for every change it records and notifies.
     */
    protected EntityModificationHint hint;
    /**
     * Subclasses pass this key for steps that have no key of their own. Because the field is
     * protected, subclasses can also reassign it.
     */
    protected String descriptorKey = "event-descriptor.control-property-change";

    public BacviewControlAbstract(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator)
    {
        this.modificationObservable = modificationObservable;
        this.undoRedoTokenActuator = undoRedoTokenActuator;
        hint = new EntityModificationHint();
        hint.addHint(Hint.LocationChanged);
    }

    /**
     * Returns false and changes nothing when the expression equals the current microblock path. A
     * null expression throws NullPointerException at the comparison.
     */
    @Override
    public boolean setExpression(String expression, Control control, Object modifiedBy, View view)
    {
        if(!expression.equals(control.getMicroblockPath()))
        {
            // The view must be a BacviewView, and the snapshot covers its active screen rather
            // than just the control.
            beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView)view).getActiveScreen());
            control.setMicroblockPath(expression);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
            afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView)view).getActiveScreen());
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            return true;
        }
        return false;
    }

    @Override
    public boolean setExpression(SystemSelection systemSelection, Control control, Object modifiedBy, View view)
    {
        // Any other kind of selection returns false without touching the control or the undo
        // history.
        if(systemSelection instanceof BacviewTreeSystemSelection)
        {
            return setExpression(systemSelection.getSelection(),control,modifiedBy,view);
        }
        return false;
    }
}
