/*
 * Reorders the selected entities in the view's reorderable control list by calling moveToBottom on
 * it, recorded as one undo/redo step. actuate takes a snapshot before and after the reorder,
 * passes both to the token actuator, resets the token, and then notifies observers of the change
 * with a LocationChanged hint.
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

public class MoveToFrontActuator extends ActuatorAbstract  {

  public interface Interaction  {
    List getEntities();
    View  getView();
  }

  public  String getTitleResourceKey() {
      return "layering.move-to-front";
    }

    public ImageIcon getIcon() {
      return VbImage.MOVE_TO_FRONT.getIcon();
    }

    private String descriptorKey = "event-descriptor.move-to-front";

    private ModificationObservable modificationObservable;
    private EntityModificationHint hint;

    public MoveToFrontActuator(ModificationObservable modificationObservable,TokenActuator undoRedoTokenActuator) {
      this.modificationObservable = modificationObservable;
      this.hint = new EntityModificationHint();
      hint.addHint(Hint.LocationChanged);
      this.undoRedoTokenActuator = undoRedoTokenActuator;
    }

    /**
     * Both the view and the entities come from the interaction; getEntities is read once for the
     * reorder and once more for the notification.
     */
    public void actuate(Interaction interaction, Object caller) {
      View view = interaction.getView();
      ReorderableList zOrderedEntities = view.getReorderableControls();

      // Snapshotting before moveToBottom lets undo put the previous order back.
      beforeState = undoRedoTokenActuator.takeSnapshot(view);
      zOrderedEntities.moveToBottom(interaction.getEntities());
      afterState = undoRedoTokenActuator.takeSnapshot(view);
      undoRedoTokenActuator.actuate(beforeState, afterState,  view, hint, descriptorKey);
      resetToken();
      // Observers hear of the change only after the undo token is recorded and reset.
      modificationObservable.notifyChange(interaction.getEntities(), view, caller, hint);
    }
  }
