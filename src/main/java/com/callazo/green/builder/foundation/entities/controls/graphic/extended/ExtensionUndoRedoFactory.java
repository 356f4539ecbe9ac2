/*
 * Builds an ExtensionUndoRedo for one control in one view by pairing the given actuator, control
 * and view with an UndoSnapshotScheduler obtained from the injected scheduler factory.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended;

import com.callazo.green.builder.foundation.actuators.control.ExtensionProvidedControlActuator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.undoredo.UndoSnapshotScheduler;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.undoredo.UndoSnapshotSchedulerFactory;

import org.jetbrains.annotations.NotNull;

public class ExtensionUndoRedoFactory {
    private @NotNull UndoSnapshotSchedulerFactory undoSnapshotSchedulerFactory;

    public ExtensionUndoRedoFactory(@NotNull UndoSnapshotSchedulerFactory undoSnapshotSchedulerFactory) {
        this.undoSnapshotSchedulerFactory = undoSnapshotSchedulerFactory;
    }

    public ExtensionUndoRedo create(@NotNull ExtensionProvidedControlActuator extensionProvidedControlActuator, @NotNull ExtensionProvidedControlAdapter control, @NotNull View view) {
        // A scheduler is requested on every call, and the returned ExtensionUndoRedo routes all of
        // its begin/end token and snapshot-check calls through that one scheduler.
        UndoSnapshotScheduler undoSnapshotScheduler = undoSnapshotSchedulerFactory.create();
        return new ExtensionUndoRedo(extensionProvidedControlActuator, control, view, undoSnapshotScheduler);
    }
}
