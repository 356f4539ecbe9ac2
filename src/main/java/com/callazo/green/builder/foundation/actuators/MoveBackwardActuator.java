/*
 * Pushes the interaction's entities one step along the view's reorderable control list by calling
 * moveUp on it. The change is bracketed by undo-redo snapshots taken before and after the move,
 * and observers are then notified with a location-changed hint.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.ReorderableList;

import java.util.List;

import javax.swing.ImageIcon;

public class MoveBackwardActuator extends ActuatorAbstract
{
    @Override
    public String getTitleResourceKey()
    {
        return "layering.move-backward";
    }

    @Override
    public ImageIcon getIcon()
    {
        return VbImage.MOVE_BACKWARD.getIcon();
    }

    private ModificationObservable modificationObservable;
    private EntityModificationHint hint;

    private String descriptorKey = "event-descriptor.move-backward";

    public MoveBackwardActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator)
    {
        this.modificationObservable = modificationObservable;
        // One hint is built here and reused on every actuate call, so each undo-redo token and
        // change notification carries LocationChanged.
        hint = new EntityModificationHint();
        hint.addHint(Hint.LocationChanged);

        this.undoRedoTokenActuator = undoRedoTokenActuator;
    }

    public void actuate(Interaction interaction, Object caller)
    {
        View view = interaction.getView();
        ReorderableList zOrderedEntities = view.getReorderableControls();

        // The snapshot must come before moveUp so that undo can restore the earlier order.
        beforeState = undoRedoTokenActuator.takeSnapshot(view);
        zOrderedEntities.moveUp(interaction.getEntities());
        afterState = undoRedoTokenActuator.takeSnapshot(view);
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, descriptorKey);
        resetToken();
        // Observers are told only after the undo-redo token is recorded, with caller passed as the
        // change source.
        modificationObservable.notifyChange(interaction.getEntities(), view, caller, hint);
    }

    /**
     * Supplies the view to reorder and the entities to move within it.
     */
    public interface Interaction
    {
        public View getView();

        List getEntities();
    }
}
