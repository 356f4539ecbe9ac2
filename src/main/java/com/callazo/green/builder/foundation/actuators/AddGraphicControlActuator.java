package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.ContainerFacility;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.entities.ControlContainer;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlLibrarianDirector;
import com.callazo.green.builder.foundation.undoredo.UndoRedoToken;
import com.callazo.green.builder.foundation.view.DragHelper;
import com.callazo.green.builder.foundation.view.View;

import java.awt.Point;
import java.util.ArrayList;

/**
 * Adds library controls to a view and records each add, or each batch of adds, as a single undo
 * step.
 */
public
class AddGraphicControlActuator extends AddEntityAbstractActuator {

  private String descriptorKey = "event-descriptor.add-control";

  private ControlLibrarianDirector controlLibrarianDirector;

  /**
   * After the first control is added to the view, each successive control added will be offset by this
   * many pixels in the x and y axis.  Thus, the second control added will be located STAGGER_DISTANCE,STAGGER_DISTANCE
   * from the first.  The third will be at 2*STAGGER_DISTANCE, 2*STAGGER_DISTANCE from the first control, etc.
   */
  private static final int STAGGER_DISTANCE = 15;


  public AddGraphicControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator, ControlLibrarianDirector controlLibrarianDirector) {
    super(modificationObservable, undoRedoTokenActuator);

    this.controlLibrarianDirector = controlLibrarianDirector;

  }


  /**
   * Nothing is added, and null comes back, unless the drag helper reports a legal drop.
   */
  public Control add(Class controlClass, View view, DragHelper dragHelper, Object caller){
    if(dragHelper.isLegalDrop()){
      return add(controlClass, view, dragHelper.getActualDropLocation(),dragHelper.getOffsetDropLocation(), caller);
    }
    return null;
  }


  public Control add(Control control, View view, DragHelper dragHelper, Object caller){
    if(dragHelper.isLegalDrop()){
      return add(control, view, dragHelper.getActualDropLocation(),dragHelper.getOffsetDropLocation(), caller);
    }
    return null;
  }


  /**
   * Adds a new dynamic control to a view.
   *
   * @param controlClass        The type of control to add.
   * @param view                The view that will have the control added to it.
   * @param targetLocation      the point the control was dropped on
   * @param entityLocation      the corner of the control closest to the origin
   * @return                    The new control.  If the control wasn't added, this control will be null.
   */
  public Control add(Class controlClass, View view, Point targetLocation, Point entityLocation, Object caller){
    // The control instance comes from the librarian registered for this view's class.
    Control newControl = controlLibrarianDirector.getControlLibrarian(view.getClass()).getControlInstance(controlClass);
    return add(newControl, view, targetLocation, entityLocation, caller);
  }


  /**
   * Adds a new dynamic control to a view.
   *
   * @param newControl    The control to add.
   * @return            The control. If the control wasn't added this control will be null.
   */
  public
  Control add(Control newControl, View view, Point targetLocation, Point entityLocation, Object caller) {
     Control returnControl = null;

     // The before snapshot is taken even when the add fails; resetToken still clears it either
     // way.
     beforeState = undoRedoTokenActuator.takeSnapshot(view);
     if (addControl(newControl,targetLocation,entityLocation,view)){
       afterState = undoRedoTokenActuator.takeSnapshot(view);
       undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, UndoRedoToken.TYPE_ADD, descriptorKey);
       returnControl = newControl;
     }
     resetToken();
     return returnControl;
  }


  /**
   * Adds a set of dynamic controls to a view.
   *
   * @param controls            The controls to add.
   * @param view                The view that will have the controls added to it.
   * @param startLocation       the point the control was dropped on
   * @return                    An array of the new controls.  If no controls were added, the array will contain no elements.
   *                            Controls that weren't added, will not be included in the array.
   */
  public Control[] add(Control[] controls, View view, Point startLocation, Object caller){
    // Every control in the batch is recorded as one undo event. The drop point moves by
    // STAGGER_DISTANCE only after a successful add, so skipped controls leave no gap, giving
    // (x,y), (x+15,y+15), and so on.
    ArrayList<Control> addedControls = new ArrayList<Control>();

    if (controls.length > 0){
      Point dropLocation = new Point(startLocation);

      beforeState = undoRedoTokenActuator.takeSnapshot(view);
      for (Control control : controls) {
        if (addControl(control,dropLocation,view)){
          dropLocation.x += STAGGER_DISTANCE;
          dropLocation.y += STAGGER_DISTANCE;
          addedControls.add(control);
        }
      }

      // A change is reported even when nothing was added, but only a non-empty batch is selected
      // and recorded for undo.
      modificationObservable.notifyChange(addedControls, view, this, hint);

      if (addedControls.size() > 0){
        view.selectControls(addedControls, true);
        afterState = undoRedoTokenActuator.takeSnapshot(view);
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, UndoRedoToken.TYPE_ADD, descriptorKey);
      }

      resetToken();
    }

    Control[] newControls = new Control[addedControls.size()];
    return addedControls.toArray(newControls);
  }


  /**
   * Adds a set of dynamic controls to a view.
   *
   * @param controlClasses      The types of controls to add.
   * @param view                The view that will have the controls added to it.
   * @param startLocation       the point the control was dropped on
   * @return                    An array of all created controls, whether or not they were added.
   */
  public Control[] add(Class[] controlClasses, View view, Point startLocation, Object caller) {

    // The returned array includes controls that failed to be added.
    Control[] createdControls = createControls(controlClasses, view);
    add(createdControls, view, startLocation, caller);

    return createdControls;
  }

  public Control[] createControls(Class[] controlClasses, View view){

    ArrayList<Control> createdControlsList = new ArrayList<Control>();
    for (Class controlClass : controlClasses){
      createdControlsList.add(controlLibrarianDirector.getControlLibrarian(view.getClass()).getControlInstance(controlClass));
    }
    Control[] createdControls = new Control[createdControlsList.size()];
    return createdControlsList.toArray(createdControls);
  }

  /**
   * Inside a container the highest-level container picks the next spot. Otherwise the new control
   * goes 5 pixels right of the anchor's right edge, at the anchor's top.
   */
  public Control addControlNextToControl(Class controlClass, Control anchorControl, View view, Object caller) {
    if(controlClass == null)
      return null;

    Point entityLocation;

    if (anchorControl.getContainer() != null){
      ControlContainer container = (ControlContainer)ContainerFacility.getHighestLevelControl(anchorControl);
      entityLocation = container.getNextValidControlLocation(anchorControl);
    } else {
      entityLocation = new Point(anchorControl.getLocation().x + anchorControl.getBounds().width + 5, anchorControl.getLocation().y);
    }

    return add(controlClass, view, entityLocation, entityLocation, this);

  }
}
