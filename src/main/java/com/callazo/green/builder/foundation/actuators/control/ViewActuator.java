/*
 * Applies changes to a view's own properties and reports them to the view director. setMarker
 * replaces the view's permissions marker and informs both the view director and the modification
 * observable, without recording an undo step. Subclasses call createUndoAndNotify after changing a
 * view, passing a snapshot taken before the change. This code takes the after snapshot, records
 * the pair as a view-properties token, and tells the view director the view changed.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorAbstract;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.undoredo.Snapshot;
import com.callazo.green.builder.foundation.undoredo.UndoRedoToken;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.permissions.Marker;

public class ViewActuator extends ActuatorAbstract
{
    protected ModificationObservable modificationObservable;
    protected ViewDirector viewDirector;

    public ViewActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator, ViewDirector viewDirector)
    {
        this.undoRedoTokenActuator = undoRedoTokenActuator;
        this.modificationObservable = modificationObservable;
        this.viewDirector = viewDirector;
    }

    /**
     * No snapshots are taken here, so a marker change never reaches the undo/redo history.
     */
    public void setMarker(View view, Marker marker, Object modifiedBy)
    {
        {
            view.setPermissionsMarker(marker);
            viewDirector.notifyViewModified(view);
            modificationObservable.viewChange(view,modifiedBy);
        }
    }

    /**
     * Uses the generic view-property-change descriptor key when the caller gives none.
     */
    protected void createUndoAndNotify(View view, Snapshot beforeSnapshot, EntityModificationHint entityModificationHint)
    {
        createUndoAndNotify(view, beforeSnapshot, entityModificationHint, "event-descriptor.view-property-change");
    }

    /**
     * Precondition: beforeSnapshot must come from takeSnapshot(view) before the change was made.
     * The after snapshot covers the whole view, which matches TYPE_VIEW_PROPERTIES. Unlike
     * setMarker, this path does not notify the modification observable.
     */
    protected void createUndoAndNotify(View view, Snapshot beforeSnapshot, EntityModificationHint entityModificationHint, String eventDescriptorKey)
    {
        Snapshot afterSnapshot;
        afterSnapshot = undoRedoTokenActuator.takeSnapshot(view);
        undoRedoTokenActuator.actuate(beforeSnapshot, afterSnapshot, view, entityModificationHint, UndoRedoToken.TYPE_VIEW_PROPERTIES,eventDescriptorKey);
        viewDirector.notifyViewModified(view);
    }

}
