/*
 * Inserts a row into a table as one undoable step. It snapshots the active screen before and after
 * `TableScreen.insertRow`, hands both snapshots to the undo/redo token actuator, and then notifies
 * modification observers. The same `LocationChanged` hint is used for both the undo record and the
 * notification.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.table;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.ActuatorAbstract;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;

public class TableInsertRowActuator extends ActuatorAbstract {
    private final static String EVENT_DESCRIPTOR = "event-descriptor.insert-table-row";
    private ModificationObservable modificationObservable;
    private EntityModificationHint hint;

    public TableInsertRowActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
        this.modificationObservable = modificationObservable;
        this.undoRedoTokenActuator = undoRedoTokenActuator;
        // One hint instance is created here and shared by every row insertion this actuator
        // performs.
        this.hint = new EntityModificationHint();
        this.hint.addHint(Hint.LocationChanged);
    }

    /**
     * Insert a row into the table.
     *
     * @param tableScreen screen.
     * @param touchViewAdapter touchview adapter
     * @param modifiedBy modifier
     */
    public void insertRow(TableScreen tableScreen, TouchViewAdapter touchViewAdapter, Object modifiedBy) {
        Screen activeScreen = touchViewAdapter.activeScreen();
        // The state must be captured before `insertRow` runs, or the before and after snapshots
        // would be identical and undo would have nothing to revert.
        beforeState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, activeScreen);
        tableScreen.insertRow();
        // The screen is looked up once at the start, so both snapshots describe the same screen
        // even if the active one changes.
        afterState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, activeScreen);
        undoRedoTokenActuator.actuate(beforeState, afterState, touchViewAdapter, hint, 0, EVENT_DESCRIPTOR);
        resetToken();
        // The notification targets the container parent that `findControlContainerParent` returns
        // for the table, and fires only after the undo step exists.
        modificationObservable.notifyChange(touchViewAdapter.findControlContainerParent(tableScreen), touchViewAdapter, modifiedBy, hint);
    }
}
