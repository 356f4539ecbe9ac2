/*
 * Records a table column resize as one undoable step. resizeColumn takes two snapshots of the
 * active screen and hands them to the token actuator with a LocationChanged hint and the resize
 * descriptor. It then resets the token and sends no observer notification.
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

public class TableColumnResizeActuator extends ActuatorAbstract {

    /*
     * Private Data
     */

    private ModificationObservable modificationObservable;

    private static final String EVENT_DESCRIPTOR = "event-descriptor.resize-table-column";

    private EntityModificationHint hint;

    /*
     * Constructor(s)
     */

    public TableColumnResizeActuator(ModificationObservable modificationObservable,
                                     TokenActuator undoRedoTokenActuator)
    {

        this.modificationObservable = modificationObservable;
        // This field is inherited from ActuatorAbstract, as this class declares no field of that
        // name.
        this.undoRedoTokenActuator = undoRedoTokenActuator;
        hint = new EntityModificationHint();
        // Built once here and reused for every resize.
        hint.addHint(Hint.LocationChanged);

    }

    /*
     * Public Methods
     */

    public void resizeColumn(TableScreen tableScreen, Object modifiedBy, TouchViewAdapter touchViewAdapter) {
        // The active screen is fetched once, so both snapshots cover the same screen.
        Screen activeScreen = touchViewAdapter.activeScreen();
        beforeState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, activeScreen);
        afterState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, activeScreen);
        undoRedoTokenActuator.actuate(beforeState, afterState, touchViewAdapter, hint, 0, EVENT_DESCRIPTOR);
        // Each table actuator shown calls resetToken right after actuate.
        resetToken();
    }

}
