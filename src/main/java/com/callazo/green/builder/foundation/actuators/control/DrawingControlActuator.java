/*
 * Applies edits to drawing controls as undoable steps, either new drawing attributes or a new
 * point set taken from a working control. When the working control's class differs from the
 * original's, updatePoints puts the working control into the view at the same position and in the
 * same group, keeping the original's id. Otherwise it copies the points onto the original. In both
 * cases the before snapshot is of the original, and the after snapshot is of whichever control now
 * sits in the view.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.GraphicDeleteActuator;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.DrawingAttributes;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.DrawingControl;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;

import java.util.ArrayList;

public class DrawingControlActuator extends GraphicControlActuator {
    public DrawingControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
        super(modificationObservable, undoRedoTokenActuator);
    }


    public void setProperty(DrawingAttributes drawingAttributes, DrawingControl control, Object modifiedBy, View view){
        // Null attributes, or attributes equal to the current ones, make the call a no-op.
        if (drawingAttributes != null && !control.getDrawingAttributes().equals(drawingAttributes)) {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            // The control is given the result of copy(), not the caller's object.
            control.setDrawingAttributes(drawingAttributes.copy());
            control.renderPreview(view);
            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            // LocationChanged is added to the inherited hint after the token is recorded, so it
            // goes out with the notification.
            hint.addHint(Hint.LocationChanged);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }


    public void updatePoints(DrawingControl workingControl, DrawingControl originalControl, Object modifiedBy, View view){
        // Nothing happens when the working control is null or its point list equals the
        // original's.
        if (workingControl != null && !(originalControl.getPoints().equals(workingControl.getPoints()))) {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, originalControl);

            // With different classes the original cannot just take the new points, so the working
            // control replaces it as an object.
            if (workingControl.getClass() != originalControl.getClass() ) {

                workingControl.setId(originalControl.getId());
                workingControl.renderPreview(view);

                // The position is read before removal, so the replacement lands in the same slot
                // of the view's entity order. For example, an original at index 3 is removed and
                // the working control is inserted at 3.
                int entitesPosition = view.getEntityPosition(originalControl);

                if (originalControl.getGroup() != null){
                    Group group = originalControl.getGroup();
                    // Group membership moves to the working control before the original is
                    // removed, and the group's bounds are then recomputed.
                    group.swapEntityReference(originalControl, workingControl);
                    group.resetBounds();
                } 

                view.removeSelection(originalControl);
                
                GraphicDeleteActuator.removeEntity(originalControl, view, this, new ArrayList<>());

                ((GraphicView)view).add(entitesPosition, workingControl);
                view.setFocusedControl(workingControl);
                afterState = undoRedoTokenActuator.takeSnapshot(view, workingControl);
            }
            else {
                // The original takes copyPoints() from the working control rather than its point
                // list.
                originalControl.setPoints(workingControl.copyPoints());
                originalControl.renderPreview(view);
                afterState = undoRedoTokenActuator.takeSnapshot(view, originalControl);
            }
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            hint.addHint(Hint.LocationChanged);
            // Observers are notified with the control that is now in the view.
            modificationObservable.notifyChange(workingControl.getClass() != originalControl.getClass() ? workingControl : originalControl, view, modifiedBy, hint);
        }
    }


}
