/*
 * Reorders the selected entities in the view's reorderable control list by calling moveDown on it,
 * as one undo/redo step. actuate snapshots the view, reorders, snapshots again, hands both
 * snapshots to the token actuator, resets the token, and then notifies observers with a
 * LocationChanged hint.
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

public class MoveForwardActuator extends ActuatorAbstract  {

  public interface Interaction {
    List getEntities();
    View  getView();
  }

  public  String getTitleResourceKey() {
      return "layering.move-forward";
    }

    public ImageIcon getIcon() {
      return VbImage.MOVE_FORWARD.getIcon();
    }

    private String descriptorKey = "event-descriptor.move-forward";

    private ModificationObservable modificationObservable;
    private EntityModificationHint hint;

    public MoveForwardActuator(ModificationObservable modificationObservable,TokenActuator undoRedoTokenActuator) {
      this.modificationObservable = modificationObservable;
      this.hint = new EntityModificationHint();
      hint.addHint(Hint.LocationChanged);
      this.undoRedoTokenActuator = undoRedoTokenActuator;
    }

    /**
     * getEntities is called twice: once for the reorder and once for the notification.
     */
    public void actuate(Interaction interaction, Object caller) {
      View view = interaction.getView();
      ReorderableList zOrderedEntities = view.getReorderableControls();

      // The two snapshots bracket only the reorder, so undo restores the prior order.
      beforeState = undoRedoTokenActuator.takeSnapshot(view);
      zOrderedEntities.moveDown(interaction.getEntities());
      afterState = undoRedoTokenActuator.takeSnapshot(view);
      undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, descriptorKey);
      resetToken();
      // Observers are told of the change only after the token has been recorded and reset.
      modificationObservable.notifyChange(interaction.getEntities(), view, caller, hint);
    }
  }
