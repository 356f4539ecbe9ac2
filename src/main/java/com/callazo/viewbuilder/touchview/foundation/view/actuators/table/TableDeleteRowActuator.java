/*
 * Deletes a row of a table screen as one undoable step. deleteRow takes no argument, so the table
 * screen itself chooses the row. The deletion is placed between two snapshots of the active
 * screen, and both are recorded with a LocationChanged hint before the token is reset and
 * observers are notified.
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

public class TableDeleteRowActuator extends ActuatorAbstract {

    /*
     * Private Data
     */

    private ModificationObservable modificationObservable;

    private static final String EVENT_DESCRIPTOR = "event-descriptor.delete-table-row";
    private EntityModificationHint hint;

    /*
     * Constructor(s)
     */

    public TableDeleteRowActuator(ModificationObservable modificationObservable,
                                  TokenActuator undoRedoTokenActuator)
    {

        this.modificationObservable = modificationObservable;
        this.undoRedoTokenActuator = undoRedoTokenActuator;
        hint = new EntityModificationHint();
        hint.addHint(Hint.LocationChanged);

    }

    /*
     * Public Methods
     */

    public void deleteRow(TableScreen tableScreen, TouchViewAdapter touchViewAdapter, Object modifiedBy) {

        // Fetched once, so both snapshots are of one screen.
        Screen activeScreen = touchViewAdapter.activeScreen();
        beforeState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, activeScreen);

        // Must sit between the two snapshots, or the undo step would not contain the removed row.
        tableScreen.deleteRow();

        afterState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, activeScreen);
        undoRedoTokenActuator.actuate(beforeState, afterState, touchViewAdapter, hint, 0, EVENT_DESCRIPTOR);
        resetToken();

        // Observers get the container that holds the table, found after the deletion, rather than
        // the table screen itself.
        modificationObservable.notifyChange(touchViewAdapter.findControlContainerParent(tableScreen), touchViewAdapter, modifiedBy, hint);

    }

}
