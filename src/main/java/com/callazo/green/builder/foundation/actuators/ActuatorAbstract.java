package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.entities.ControlContainer;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.undoredo.Snapshot;
import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;

import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;

public abstract
class ActuatorAbstract implements Actuator {

  /**
   * Listeners told after an actuator fires, each registered with its own choice of event-queue
   * delivery.
   */
  private ObservableOverlord activityFiredObservers = new ObservableOverlord();

  // Record the state before and after activating. This is helpful in building undoable events.
  protected Snapshot beforeState = null, afterState = null;

  /**
   * Freezes both snapshots before dropping them, so a recorded undo step keeps its state even if
   * this actuator takes new snapshots later.
   */
  protected void resetToken() {
    if(beforeState != null) {
      beforeState.freezeSnapshot();
    }
    beforeState = null;
    if(afterState != null) {
      afterState.freezeSnapshot();
    }
    afterState = null;
  }

  protected TokenActuator undoRedoTokenActuator = null;


  public ActuatorAbstract() {
  }


  public
  ActuatorAbstract(ActuatorFiredObserver observer, boolean isObserverInEventQue) {
    addActivityFiredObserver(observer, isObserverInEventQue);
  }


  public void addActivityFiredObserver(ActuatorFiredObserver observer, boolean isObserverInEventQue){
    activityFiredObservers.addObserver(observer, isObserverInEventQue);
  }


  public void removeActivityFiredObserver(ActuatorFiredObserver observer){
    activityFiredObservers.removeObserver(observer);
  }


  /**
   * Each registered observer receives this actuator itself as the source of the activity.
   */
  public void notifyActivityFiredObservers(){

    activityFiredObservers.notifyObservers(new ObserverNotification() {

      public void notify(Object observer) {
        ((ActuatorFiredObserver)observer).activityOccurred(ActuatorAbstract.this);
      }
    });
  }


  /**
   * The tooltip key is derived from the title key, so a title key of "add" gives "tooltips.add";
   * with no title key there is no tooltip.
   */
  public String getToolTipResourceKey() {
    String titleResourceKey = getTitleResourceKey();
    return titleResourceKey == null ? null : "tooltips." + titleResourceKey;
  }


  public String getTitleResourceKey() {
    return null;
  }


  public ImageIcon getIcon() {
    return null;
  }


/**
 * Gets a complete list of all entities effected by a change in a given list of entites.
 * This is different from the original list we are given with the add probably being that
 * the original list may contain certain containers of controls lower in the hierarchy.
 * This routine will recurse through the container controls adding the contained controls
 * to the list of all effected entities.
 */
  protected List getEffectedEntities(List entities) {
     Vector effectedEntities = new Vector();
     getEffectedControls(entities,effectedEntities);
     return effectedEntities;
  }


  /**
   * Walks the given list depth first and adds every container's contents as well. Contained
   * controls are added once by addAll and again by the recursive call, so the result holds
   * duplicates.
   */
  private void getEffectedControls(List controls, Vector effectedControls){
    for (int index = 0; index < controls.size(); index++){
      Entity entity = (Entity)controls.get(index);
      effectedControls.add(entity);

      if ( entity instanceof ControlContainer ) {
        List containedEntities = ((ControlContainer)entity).containedControls();
        if ( containedEntities.size() > 0 ){
          effectedControls.addAll(containedEntities);
          getEffectedControls(containedEntities,effectedControls);
        }
      }
    }
  }


}
