/*
 * Adds a control to a view, either placing it freely at a point or handing it to the container
 * found under the drop point, then announces the creation and selects it. Subclasses take a before
 * snapshot in the inherited beforeState field and then call addControl; when the control lands in
 * a container, addToContainer adds that container to the snapshot so undo can restore it. Styling
 * and preview happen before the legality check, so the check sees the control as it will be
 * dropped.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.entities.ControlContainer;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.DefaultStyleable;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.undoredo.graphic.GraphicViewSnapshot;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.LayeredView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.layer.Layer;

import java.awt.Point;

public abstract
class AddEntityAbstractActuator extends ActuatorAbstract{
  /**
   * Built once per actuator with only EntityAdded set, then passed by subclasses with each undo
   * step and change notice.
   */
  protected EntityModificationHint hint;
  protected ModificationObservable modificationObservable;


  /**
   * The token actuator goes into the inherited field that subclasses use for their snapshots and
   * undo steps.
   */
  public AddEntityAbstractActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator){
    this.modificationObservable = modificationObservable;
    // create the modification hints we want to pass along
    hint = new EntityModificationHint();
    hint.addHint(Hint.EntityAdded);
    this.undoRedoTokenActuator = undoRedoTokenActuator;
  }


  /**
   * targetLocation is used to find the container and to test the drop; entityLocation is used only
   * when no container is found. Returns false when the drop is illegal or the container refuses
   * the control.
   */
  protected
  boolean addControl(Control newControl, Point targetLocation, Point entityLocation, View view) {

    finalizeStyle(newControl,view);
    newControl.aboutToBeAddedToView();
    newControl.renderPreview(view);
    if (isLegalAdd(newControl, targetLocation, view)){
      Control targetContainer = view.getContainerForDropTarget(targetLocation);
      if (targetContainer != null){
        return addToContainer((ControlContainer)targetContainer, newControl, targetLocation, view);
      }
      // No available container so set its position
      newControl.setLocation(entityLocation.x, entityLocation.y);
      // No container lies under the drop point, so the control goes straight into the view at
      // entityLocation.
      addToView(newControl,view);
      return true;
    }
    return false;
  }


  /**
   * This overload skips styling, preview and the legality check, so it always returns true.
   */
  protected
  boolean addControl(Control newControl, Point entityLocation, View view) {

     newControl.setLocation(entityLocation.x,entityLocation.y);
     addToView(newControl,view);
     return true;
  }


  /**
   * The view must be a GraphicView. Creation is announced before the control is selected.
   */
  protected
  void addToView(Control control, View view) {

    ((GraphicView)view).add(control);
    modificationObservable.notifyCreation(control, view, this);
    view.selectControl(control, true);
  }


  private
  void addToView(Control control, View view,Layer layer){
    // A null layer arrives from non-layered views and falls back to the plain add.
    if(layer != null)
      ((GraphicView)view).add(control,layer);
    else
      ((GraphicView)view).add(control);

    modificationObservable.notifyCreation(control, view, this);
    view.selectControl(control, true);
  }


  /**
   * Static so other code can style a control the same way. Controls without the style trait keep
   * their current style.
   */
  public static
  void finalizeStyle(Control control, View view) {

    // trait 4: the control is styleable
    if(control.getTraits().isActiveTrait(Traits.STYLE_TRAIT_ID)){
      Style newStyle = getDefaultStyle(control,view);
      control.setTrait(Style.class, newStyle, view);
    }
  }


  private static
  Style getDefaultStyle(Control control, View view) {

    // The control derives its own default from the view's default. A null answer, or a control
    // that is not DefaultStyleable, falls through to the view's default.
    if(control instanceof DefaultStyleable){
      Style newStyle = ((DefaultStyleable) control).getDefaultStyle(view.getViewsDefaultStyle());
      if (newStyle != null){
        return newStyle;
      }
    }

    return view.getViewsDefaultStyle();
  }


  /**
   * The container is recorded in the before snapshot so undo restores its old contents too. A
   * refusal from the container returns before anything else happens. In a layered view the new
   * control joins the container's layer. Creation is notified once, inside addToView.
   */
  private
  boolean addToContainer(ControlContainer container, Control newControl, Point location, View view){
    // Stays null in a non-layered view, which makes addToView use the plain add.
    Layer layer = null;
    // beforeState is null when the caller took no snapshot; the container is then simply not
    // recorded.
    if(beforeState != null) {
      ((GraphicViewSnapshot)beforeState).addAdditionalEntity(container, view);
    }
    if(!container.addControl(newControl, location)){
      return false;
    }

    if(view.supportsLayering()){
      LayeredView layeredView = (LayeredView)view;
      layer = layeredView.findLayerContaining(container);
    }

    addToView(newControl,view,layer);
    return true;
  }


  /**
   * Three cases refuse a drop: a locked active layer, a control without the containment trait
   * dropped onto a container, or a container whose canAddControl says no. With no container under
   * the point, the drop is legal.
   */
  public
  boolean isLegalAdd(Control newControl, Point targetLocation, View view){
    if(view.supportsLayering() && ((LayeredView)view).getActiveLayer().isLocked()) {
      return false;
    }

    Control targetContainer = view.getContainerForDropTarget(targetLocation);
    // if this is a container
    if (targetContainer != null &&
        targetContainer instanceof ControlContainer){
      // see if it will generally accept this kind of control (trait 256: can be contained)
      if (!newControl.getTraits().isActiveTrait(Traits.ALLOWED_INSIDE_TABLE_ID)) {
        return false;
      }

      // see if the container will allow this control
      if (!((ControlContainer)targetContainer).canAddControl(newControl, targetLocation)){
        return false;
      }
    }
    return true;
  }

}
