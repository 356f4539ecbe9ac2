/*
 * Returns a new UndoSnapshotScheduler on every call to create.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.undoredo;

public class UndoSnapshotSchedulerFactory
{
    public UndoSnapshotScheduler create()
    {
        return new UndoSnapshotScheduler();
    }
}
