/*
 * Pastes dragged Bacview content into a view as an undoable add. The before state comes from the
 * screen state the drag helper kept from before the drop. The drag info is then marked as a copy
 * and the view performs the drop at the given point. Observers are told of a view change, and the
 * after-snapshot and an add-type token are recorded.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.undoredo.UndoRedoToken;
import com.callazo.green.builder.foundation.view.DragHelper;
import com.callazo.green.builder.foundation.view.DragHelperInfo;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewDragHelper;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;

import java.awt.Point;

public class BacviewPasteActuator extends ActuatorAbstract
{
    private ModificationObservable modificationObservable;
    private EntityModificationHint hint;

    private BacviewPasteActuator() {
        super();
    }

    public BacviewPasteActuator(ModificationObservable modificationObservable, 
            TokenActuator undoRedoTokenActuator) {
        this.modificationObservable = modificationObservable;
        this.undoRedoTokenActuator = undoRedoTokenActuator;
        
        hint = new EntityModificationHint();
        hint.addHint(Hint.LocationChanged);
    }

    public void paste(View view, DragHelper dragHelper, DragHelperInfo dragHelperInfo, Object initiator, Point relativePoint) {
        // The dragHelper must be a BacviewDragHelper and the view a BacviewView, or the casts
        // fail.
        beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewDragHelper)dragHelper).getPriorScreenState());
        // Set before the drop so the view reads the drag as a copy.
        dragHelperInfo.setIsCopyDrag(true);
        
        ((BacviewView)view).drop((BacviewDragHelper)dragHelper, dragHelperInfo, relativePoint);
        // A view-level change is sent, because a screen's content changed as a whole.
        modificationObservable.viewChange(view, initiator);//screen paste change
        
        // The after-snapshot is taken without a screen argument, once the drop and the
        // notification are done.
        afterState = undoRedoTokenActuator.takeSnapshot(view);
        // Recorded as an add, with the paste resource key as its description.
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, UndoRedoToken.TYPE_ADD, "event-descriptor.paste");
		
        resetToken();
    }
}
