/*
 * Each public method wraps one alarm edit on a TouchViewAdapter in an undo/redo step. The steps
 * are: a snapshot before, the change, a snapshot after, then actuate with a descriptor key and
 * resetToken. A viewChange notification is sent either before or after the undo step is recorded.
 * beforeState and afterState are inherited fields shared by every call, so calls on one instance
 * must not interleave.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators;

import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.actuators.control.ViewActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.viewbuilder.touchview.foundation.serialization.ImportAlarmReader;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.userinterface.editors.alarms.TouchViewAlarmsToolPanel;

import java.io.File;

public class TouchViewAlarmsActuator extends ViewActuator {

    /**
     * One empty hint is created in the constructor and reused for every undo step.
     */
    private EntityModificationHint hint;

    public TouchViewAlarmsActuator(ModificationObservable modificationObservable,
                                   TokenActuator undoRedoTokenActuator,
                                   ViewDirector viewDirector) {
        super(modificationObservable, undoRedoTokenActuator, viewDirector);
        hint = new EntityModificationHint();
    }

    public void setAlarmId(TouchViewAdapter view, int alarmIndex, String alarmId, Object modifiedBy) {

        // The snapshots pass null for the screen argument, unlike screen-scoped actuators that
        // pass the active screen.
        beforeState = undoRedoTokenActuator.takeSnapshot(view, null);
        view.updateAlarmId(alarmIndex, alarmId);
        afterState = undoRedoTokenActuator.takeSnapshot(view, null);

        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, "event-descriptor.alarm-id-descriptor");
        modificationObservable.viewChange(view, modifiedBy);
        resetToken();
    }

    public void setAlarmDescription(TouchViewAdapter view, int alarmIndex, String description, Object modifiedBy) {

        beforeState = undoRedoTokenActuator.takeSnapshot(view, null);
        view.updateAlarmDescription(alarmIndex, description);
        afterState = undoRedoTokenActuator.takeSnapshot(view, null);

        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, "event-descriptor.alarm-description-descriptor");
        modificationObservable.viewChange(view, modifiedBy);
        resetToken();
    }

    public void setAlarmUseHorn(TouchViewAdapter view, int alarmIndex, boolean useHorn, Object modifiedBy) {

        beforeState = undoRedoTokenActuator.takeSnapshot(view, null);
        view.updateAlarmUseHorn(alarmIndex, useHorn);
        afterState = undoRedoTokenActuator.takeSnapshot(view, null);

        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, "event-descriptor.alarm-use-horn-descriptor");
        modificationObservable.viewChange(view, modifiedBy);
        resetToken();
    }

    /**
     * Here the viewChange notification is sent before the after snapshot is taken, whereas the
     * setters send it after actuate.
     */
    public void addAlarm(TouchViewAdapter view, Object modifiedBy) {

        beforeState = undoRedoTokenActuator.takeSnapshot(view, null);
        view.createNewAlarm();
        modificationObservable.viewChange(view, modifiedBy);
        afterState = undoRedoTokenActuator.takeSnapshot(view, null);

        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, "event-descriptor.add-alarm-descriptor");
        resetToken();
    }

    public void removeAlarm(TouchViewAdapter view, int alarmIndex, Object modifiedBy) {

        beforeState = undoRedoTokenActuator.takeSnapshot(view, null);
        view.removeAlarm(alarmIndex);
        modificationObservable.viewChange(view, modifiedBy);

        afterState = undoRedoTokenActuator.takeSnapshot(view, null);
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, "event-descriptor.remove-alarm-descriptor");
        resetToken();
    }

    /**
     * The reader comes from the Spring context on each call. A failed import still sends
     * viewChange and records an undo step, covering whatever the reader changed before it failed.
     */
    public void importAlarms(File file, TouchViewAdapter view, Object modifiedBy,
                             TouchViewAlarmsToolPanel.ImportAlarmsErrorReporter importAlarmsErrorReporter) {

        beforeState = undoRedoTokenActuator.takeSnapshot(view, null);

        ImportAlarmReader importAlarmReader = Foundation.springContext.getBean(ImportAlarmReader.class);
        try {
            importAlarmReader.importAlarms(file, view);
        } catch (Exception e) {
            // Only the exception's message reaches the reporter; the exception is not rethrown.
            importAlarmsErrorReporter.reportError(e.getMessage());
        }
        modificationObservable.viewChange(view, modifiedBy);

        afterState = undoRedoTokenActuator.takeSnapshot(view, null);
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, "event-descriptor.remove-alarm-descriptor");
        resetToken();
    }
}
