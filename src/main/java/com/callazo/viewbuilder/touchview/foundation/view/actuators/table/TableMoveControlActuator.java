/*
 * Moves a control to a new point inside a table as one undoable step. It snapshots the active
 * screen around `TableScreen.moveControl`, records the pair with the undo/redo token actuator
 * under a `LocationChanged` hint, and then notifies observers. Unlike the insert actuators, it
 * reports the moved control itself as the changed entity.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.table;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.ActuatorAbstract;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;

import java.awt.Point;

public class TableMoveControlActuator extends ActuatorAbstract {
    private final static String EVENT_DESCRIPTOR = "event-descriptor.move-control-in-table";
    private ModificationObservable modificationObservable;
    private TokenActuator undoRedoTokenActuator;
    private EntityModificationHint hint;

    public TableMoveControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
        this.modificationObservable = modificationObservable;
        this.undoRedoTokenActuator = undoRedoTokenActuator;
        // The hint is allocated once and reused for every move, so each step and notification
        // carries `LocationChanged`.
        this.hint = new EntityModificationHint();
        this.hint.addHint(Hint.LocationChanged);
    }

    /**
     * Move a control in the table.
     *
     * @param tableScreen screen.
     * @param controlToMove control being moved
     * @param relativePoint relative target point.
     * @param modifiedBy modifier
     * @param touchViewAdapter touchview adapter
     */
    public void moveControl(TableScreen tableScreen, TouchViewControlAdapter controlToMove, Point relativePoint, Object modifiedBy, TouchViewAdapter touchViewAdapter)  {
        Screen activeScreen = touchViewAdapter.activeScreen();
        // The snapshot is taken before the move so that undo can return the control to its
        // original cell or position.
        beforeState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, activeScreen);
        // `relativePoint` is passed through unchanged, so the caller must supply coordinates in
        // whatever frame `TableScreen.moveControl` expects.
        tableScreen.moveControl(controlToMove, relativePoint);
        // The after-snapshot reuses the screen captured at the start, keeping the undo pair
        // consistent.
        afterState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, activeScreen);
        undoRedoTokenActuator.actuate(beforeState, afterState, touchViewAdapter, hint, 0, EVENT_DESCRIPTOR);
        resetToken();
        // Observers receive `controlToMove` rather than the table, because the control's location
        // is what changed.
        modificationObservable.notifyChange(controlToMove, touchViewAdapter, modifiedBy, hint);
    }
}
