/*
 * Reorders the selected entities in the view's reorderable control list by calling moveToTop on
 * it, as one undo/redo step. actuate snapshots the view before and after the reorder, gives both
 * snapshots to the token actuator with its descriptor key, resets the token, and then notifies
 * observers with a LocationChanged hint.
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

public class MoveToBackActuator extends ActuatorAbstract {

  public interface Interaction {
    List getEntities();
    View  getView();
  }
    public  String getTitleResourceKey() {
    return "layering.move-to-back";
  }

  public ImageIcon getIcon() {
    return VbImage.MOVE_TO_BACK.getIcon();
  }

  private String descriptorKey = "event-descriptor.move-to-back";

    private ModificationObservable modificationObservable;
    private EntityModificationHint hint;

    public MoveToBackActuator(ModificationObservable modificationObservable,TokenActuator undoRedoTokenActuator) {
      this.modificationObservable = modificationObservable;
      this.hint = new EntityModificationHint();
      hint.addHint(Hint.LocationChanged);
      this.undoRedoTokenActuator = undoRedoTokenActuator;
    }

    /**
     * The view and entities both come from the interaction; getEntities is read once for the
     * reorder and again for the notification.
     */
    public void actuate(Interaction interaction, Object caller) {
      View view = interaction.getView();
      ReorderableList zOrderedEntities = view.getReorderableControls();

     // The before-snapshot must precede moveToTop, or the token would hold the new order on both
     // sides.
     beforeState = undoRedoTokenActuator.takeSnapshot(view);
     zOrderedEntities.moveToTop(interaction.getEntities());
     afterState = undoRedoTokenActuator.takeSnapshot(view);
     undoRedoTokenActuator.actuate(beforeState, afterState, view , hint, descriptorKey);
     resetToken();
     // Notification comes last, after the token has been recorded and reset.
     modificationObservable.notifyChange(interaction.getEntities(), view, caller, hint);
    }
  }
