/*
 * Moves design-view entities for drag, copy-drag and arrow-key nudge gestures, and turns each
 * gesture into one undo/redo token. A gesture starts with startMove, which stores the start point,
 * view and initiator. Any number of moveTo, encapsulatedMoveTo, basicMove, copyTo, nudgeTo or
 * boundedNudgeTo calls follow; the drag variants take a before-snapshot only when none exists yet.
 * endMove then takes the after-snapshot, passes both to the token actuator if anything moved, and
 * clears the gesture state. A single unbiased drag can drop a control into a ControlContainer;
 * other moves shift controls by an offset, pulling them out of their containers and recording
 * those containers for the snapshot.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ContainerFacility;
import com.callazo.green.builder.foundation.EntityClipboard;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.entities.ControlContainer;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.DropLocation;
import com.callazo.green.builder.foundation.selection.SelectionFacility;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.undoredo.UndoRedoToken;
import com.callazo.green.builder.foundation.undoredo.graphic.GraphicViewSnapshot;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;

public class MoveEntityActuator extends ActuatorAbstract {

  public interface MoveEntityInteraction {
    List getEntities();
    View getView();
    int moveByXOffset();
    int moveByYOffset();
  }

  // arrow key codes
  public static int NUDGE_LEFT = 37;
  public static int NUDGE_UP = 38;
  public static int NUDGE_RIGHT = 39;
  public static int NUDGE_DOWN = 40;
  /**
   * Offset in units applied per nudge when isBigNudge is set, in place of the single unit used
   * otherwise.
   */
  public static int LARGE_NUDGE = 10;

  public  String getTitleResourceKey() {
    return "alignment.move";
  }

  public ImageIcon getIcon() {
    return VbImage.MOVE.getIcon();
  }

  public String getToolTipResourceKey() {
    return "tooltips.alignment.move";
  }

    /**
     * endMove uses descriptorKey2 when the gesture added entities through copyTo, and
     * descriptorKey1 otherwise.
     */
    private String descriptorKey1 = "event-descriptor.move";
    private String descriptorKey2 = "event-descriptor.movecopy";

    /**
     * Point where the gesture began: getMovement measures axis bias from it, and basicMove moves
     * by the offset from it. startMove replaces it by reference.
     */
    public Point startingLocation = new Point();
    private View activatingView =null;
    private Object activatingObject =null;

    private TokenActuator undoRedoTokenActuator = null;
    /**
     * Set by every move path; endMove records an undo token only when it is true, then clears it.
     */
    private boolean moveOccurred = false;
    /**
     * Ids of the highest-level controls of containers that moved controls were pulled out of; for
     * a GraphicView, endMove adds the matching controls to the after-snapshot, then replaces the
     * vector with an empty one.
     */
    private Vector moveFromContainers = new Vector();

    private boolean isMoving = false;
    /**
     * Set by copyTo so that endMove records the token as TYPE_ADD with the move-copy descriptor.
     */
    private boolean addedNewEntity = false;

    public boolean isMoving(){
        return isMoving;
    }

    private ModificationObservable modificationObservable;
    private EntityModificationHint hint;

    /**
     * The hint carries LocationChanged for every change notification and undo token this actuator
     * produces.
     */
    public MoveEntityActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
      this.modificationObservable = modificationObservable;
      this.hint = new EntityModificationHint();
      hint.addHint(Hint.LocationChanged);
      this.undoRedoTokenActuator = undoRedoTokenActuator;
    }

    public MoveEntityActuator(ActuatorFiredObserver observer ,boolean isObserverInEventQue){
        super(observer,isObserverInEventQue);
    }


      /**
       * Must precede the move calls, because they read activatingView and activatingObject, and
       * getMovement and basicMove measure from startingLocation.
       */
      public void startMove(Point startingLocation, Object activatingObject, View activatingView) {
        this.startingLocation = startingLocation;
        this.activatingObject = activatingObject;
        this.activatingView = activatingView;
        isMoving = true;

      }


    /**
     * Only a single control dragged without axis bias is tested against a container. The answer is
     * true in every other case, and also when the point has no container, hits the moving control
     * itself, or hits a target that is not a ControlContainer. Otherwise the target's
     * canAddControl decides.
     */
    public static boolean canMoveTo(List controlsToMove, View view, Point newLocation, boolean isMovementPhaseAxisBiased) {
      if (allowedToEnterContainer(controlsToMove, isMovementPhaseAxisBiased)) {
        // see if we're dropping into a container
        Control targetControl = view.getContainerForDropTarget(newLocation);
        Control movingControl = (Control)controlsToMove.get(0);

        // if moving controls outside of their initial container, then we'll need to remove them
        // from their current container and then resort to normal movement.
        if (targetControl == null || targetControl == movingControl) {
          // controls are not being dragged into an alternate container
          return true;
        }

        if(targetControl instanceof ControlContainer) {
          ControlContainer targetControlContainer = (ControlContainer)targetControl;
          return targetControlContainer.canAddControl(movingControl, newLocation);
        }
      }
      return true;
    }


    /**
     * Copies the entities through copyActuator, pastes a fresh copy into the activating view from
     * a new EntityClipboard, and moves the pasted entities instead of the originals. The
     * before-snapshot is taken unconditionally, ahead of the paste. Returns false, with nothing
     * moved, when paste gives null.
     */
    public boolean copyTo(List movingEntities, Point newLocation, Point currentLocation, boolean isMovementPhaseAxisBiased, CopyActuator copyActuator, ViewDirector viewDirector,
                          SerializationDirector serializationDirector, LanguageInfo lookup) {
        beforeState = undoRedoTokenActuator.takeSnapshot(activatingView);
        //start with copying operation
        copyActuator.copy(movingEntities,activatingView);
        //then paste
        EntityClipboard clipboard = new EntityClipboard();
        List pastedEntities = clipboard.paste(activatingView, viewDirector, serializationDirector, lookup, true);
        if(pastedEntities == null){
            return false;
        }
        // clean up the pasted selection for moving
        List entitiesToMove = SelectionFacility.cleanupSelectedEntitiesForMoving(pastedEntities, true);
        //move the copied entities
        moveOccurred=moveTo(entitiesToMove,newLocation,currentLocation,isMovementPhaseAxisBiased);
        //notify about new entity creations
        for (Iterator iterator = entitiesToMove.iterator(); iterator.hasNext();) {
            // Each copy is announced as a creation only after the move, so the location reported
            // is the moved one.
            Entity entity = (Entity) iterator.next();
            modificationObservable.notifyCreation(entity,activatingView,this);
        }

        // Selects the full pasted list, not just the cleaned-up subset that was moved.
        activatingView.selectControls(pastedEntities, true);
        //indicate that we just added a new entity
        addedNewEntity = true;
        return true;
    }

    /**
     * Drag step: the offset is newLocation minus currentLocation, axis-corrected by getMovement. A
     * single unbiased entity dropped on a ControlContainer that is not one of the moving entities
     * goes into that container; otherwise the entities shift by the offset. Always returns true.
     */
    public boolean moveTo(List movingEntities, Point newLocation, Point currentLocation, boolean isMovementPhaseAxisBiased) {
        // Only the first step of a gesture takes the before-snapshot, so the token spans the whole
        // drag.
        if(beforeState ==null)
        {
            beforeState = undoRedoTokenActuator.takeSnapshot(activatingView);
        }
        Dimension movement = getMovement(isMovementPhaseAxisBiased,newLocation,currentLocation,startingLocation);

        if (allowedToEnterContainer(movingEntities, isMovementPhaseAxisBiased)) {
            // see if we're dropping into a container
            Entity targetEntity = activatingView.getContainerForDropTarget(newLocation);
            // if moving controls outside of their initial container, then we'll need to remove them
            // from their current container and then resort to normal movement.
            if ((targetEntity != null) && (movingEntities.indexOf(targetEntity) ==-1)) {
                if(targetEntity instanceof ControlContainer)
                {
                    ControlContainer targetControlContainer = (ControlContainer)targetEntity;
                    moveOccurred = moveToContainer(targetControlContainer, newLocation, movingEntities, activatingView, activatingObject);
                }
            }
        }

        if (! moveOccurred){
            moveOccurred = moveToNonContainer(movingEntities, movement.width, movement.height, activatingView, activatingObject,true);
        }
        return true;
    }


    /**
     * Like moveTo, but it never enters containers. Under axis bias, the offset is clamped so that
     * the combined bounds of the entities stay inside encapsulatingBounds.
     */
    public boolean encapsulatedMoveTo(List movingEntities, Point newLocation, Point currentLocation, boolean isMovementPhaseAxisBiased, Rectangle encapsulatingBounds) {
        if(beforeState ==null)
        {
            beforeState = undoRedoTokenActuator.takeSnapshot(activatingView);
        }
        
        Dimension movement = getMovement(isMovementPhaseAxisBiased,newLocation,currentLocation,startingLocation);
         // If the user just wants to move in the x or y plane, then the move occurring shouldn't
        // cause the selected entities to exceed the encapsulatingBounds
        if(isMovementPhaseAxisBiased){

          SmallestRectangle movedEntitiesBounds = new SmallestRectangle();

          //Create a bounding rectangle (exact) for the entities that are being moved
          for (Object object2 : movingEntities) {
            Entity entity = (Entity) object2;
            movedEntitiesBounds.sizeToAccomodate(entity.getBounds());
          }
          Rectangle entityArea = movedEntitiesBounds.getPureRectangle();

          // contain width and height movement within the encap object bound
          if(movement.height!=0){
            // Example: entities spanning y 50..70 inside bounds y 0..100, with a requested height
            // of 40, give 40+50+20 = 110 > 100, so the offset becomes 100 - 70 = 30 and the bottom
            // edge lands on the boundary.
            if(movement.height + entityArea.y + entityArea.height > encapsulatingBounds.y + encapsulatingBounds.height){
              movement.height = (encapsulatingBounds.y + encapsulatingBounds.height) - (entityArea.y + entityArea.height);
            }else if (entityArea.y + movement.height < encapsulatingBounds.y){
              // Moving up past the top edge, the offset becomes the distance from the entities'
              // top to the bounds' top; entities at y 50 inside bounds at y 20 get -30.
              movement.height = encapsulatingBounds.y - entityArea.y;
            }
          }
          if(movement.width!=0){
            if(movement.width + entityArea.x + entityArea.width > encapsulatingBounds.x + encapsulatingBounds.width){
              movement.width = (encapsulatingBounds.x + encapsulatingBounds.width) - (entityArea.x + entityArea.width);
            }else if (entityArea.x + movement.width < encapsulatingBounds.x){
              movement.width = encapsulatingBounds.x - entityArea.x;
            }
          }
        }


        if (!moveOccurred){
            moveOccurred = moveToNonContainer(movingEntities, movement.width, movement.height, activatingView, activatingObject,true);
        }
        return true;
    }


    /**
     * Shifts each entity by endingLocation minus startingLocation with a plain setLocation, which
     * neither removes entities from containers nor updates group bounds, then sends one change
     * notification for the list. A zero offset returns before any snapshot and leaves moveOccurred
     * unchanged.
     */
    public void basicMove(List movingEntities, Point endingLocation) {
        Dimension difference = new Dimension(endingLocation.x - startingLocation.x, endingLocation.y - startingLocation.y);
        if(difference.width==0 && difference.height==0)
        {
            return;
        }

        if(beforeState ==null)
        {
            beforeState = undoRedoTokenActuator.takeSnapshot(activatingView);
        }
        for (int index = 0; index < movingEntities.size(); index++) {
            Entity entity = (Entity) movingEntities.get(index);
            Point entityLocation = entity.getLocation();
            entity.setLocation(entityLocation.x + difference.width, entityLocation.y + difference.height);
        }

        modificationObservable.notifyChange(movingEntities, activatingView, activatingObject, hint);
        moveOccurred = true;
    }



    /**
     * Container drops are considered only for exactly one entity moved freely; an axis-biased drag
     * or a multi-selection always moves by offset.
     */
    public static boolean allowedToEnterContainer(List entitiesToMove, boolean isMovementPhaseAxisBiased) {
      return !isMovementPhaseAxisBiased && (entitiesToMove.size() == 1);
    }

    /**
     * Nudges like nudgeTo, but first shrinks the shared movement so each control's nudged bounds
     * stay inside bounds. Adjustments accumulate, because later controls are tested with the
     * already-reduced movement. Returns false, recording nothing, when the resulting movement is
     * zero.
     */
    public boolean boundedNudgeTo(List controls, int direction, boolean isBigNudge, Rectangle bounds) {

      boolean isOutsideBounds = false;

      Dimension movement = getNudgeMovement(direction, isBigNudge);

      // adjust movement amount based upon bounding rectangle
      // adjust movements so that input controls stay within the designated bounding box
      for(Iterator iterator = controls.iterator(); iterator.hasNext();){

        Control control = (Control) iterator.next();

        int newX = control.getLocation().x + movement.width;
        int newY = control.getLocation().y + movement.height;

        Rectangle proposedBounds = new Rectangle(new Point(newX, newY), control.getBounds().getSize());

        isOutsideBounds = !bounds.contains(proposedBounds);

        if(isOutsideBounds){

         SmallestRectangle boundingRectangle = new SmallestRectangle();
         boundingRectangle.sizeToAccomodate(bounds);
         boundingRectangle.sizeToAccomodate(proposedBounds);

         // Movement grows by how far the covering rectangle reaches left of bounds and shrinks by
         // how far it reaches right of bounds. Example: bounds x 0 width 100, and a control at 95
         // width 10 nudged by 1, proposes 96..106; if the rectangle's bottomRight.x is 106, the
         // width becomes 1 + 0 - 6 = -5, which puts the right edge at 100.
         movement.width += bounds.getLocation().x - boundingRectangle.getTopLeft().x - (boundingRectangle.getBottomRight().x - (bounds.getLocation().x + bounds.getSize().width));
         movement.height += bounds.getLocation().y - boundingRectangle.getTopLeft().y - (boundingRectangle.getBottomRight().y - (bounds.getLocation().y + bounds.getSize().height));

         isOutsideBounds = false;
        }
      }

      if(isOutsideBounds || ((movement.width == 0) && (movement.height == 0))){
        return false;
      }

      // The snapshot is taken only after the checks, so a refused nudge leaves beforeState as it
      // was.
      beforeState = undoRedoTokenActuator.takeSnapshot(activatingView);

      moveToNonContainer(controls, movement.width, movement.height, activatingView, activatingObject, true);
      moveOccurred = true;

      return true;
    }

    /**
     * Each nudge takes a fresh before-snapshot and moves the entities 1 or LARGE_NUDGE units along
     * the arrow's axis, with no bounds check.
     */
    public boolean nudgeTo(List movingEntities, int direction, boolean isBigNudge) {
      // keep track of the beforeState entity settings for undo
      beforeState = undoRedoTokenActuator.takeSnapshot(activatingView);

      Dimension movement = getNudgeMovement(direction, isBigNudge);

      moveToNonContainer(movingEntities, movement.width, movement.height, activatingView, activatingObject, true);
      moveOccurred = true;

      return true;
    }


   /**
    * A token is recorded only if some move happened: TYPE_ADD after a copy, type 0 otherwise. For
    * a GraphicView, the after-snapshot also receives the controls found from moveFromContainers.
    * All per-gesture fields are then cleared for the next startMove.
    */
   public void endMove() {
        int tokenType=0;
        isMoving = false;
        String descriptorKey = descriptorKey1;
        if(addedNewEntity){
            tokenType =UndoRedoToken.TYPE_ADD;
            descriptorKey = descriptorKey2;
        }

        if(moveOccurred){
            afterState = undoRedoTokenActuator.takeSnapshot(activatingView);
            undoRedoTokenActuator.actuate(beforeState, afterState, activatingView, hint,tokenType, descriptorKey);
            if(activatingView instanceof GraphicView){
                ((GraphicViewSnapshot)afterState).addAdditionalEntities(activatingView.findControls(moveFromContainers), activatingView);
            }
        }
        moveFromContainers = new Vector();
        moveOccurred = false;
        addedNewEntity = false;
        activatingObject=null;
        activatingView=null;
        resetToken();
    }

    /**
     * Returns targetPoint minus currentPoint. Under axis bias, the axis on which the pointer has
     * strayed less from originalPoint snaps back to it. Example: target (30,12), current (20,10)
     * and original (0,0) give |30| >= |12|, so height becomes 0 - 10 = -10 while width stays 10.
     * Ties favour horizontal movement.
     */
    public static Dimension getMovement(boolean isMovementPhaseAxisBiased,
                                        Point targetPoint, Point currentPoint, Point originalPoint) {
        Dimension movement = new Dimension(targetPoint.x - currentPoint.x, targetPoint.y - currentPoint.y);
        if (isMovementPhaseAxisBiased && originalPoint != null) {
          int compareX = targetPoint.x - originalPoint.x;
          int compareY = targetPoint.y - originalPoint.y;
          compareX = Math.abs(compareX);
          compareY = Math.abs(compareY);
          if(compareX >= compareY){
            movement.height = originalPoint.y - currentPoint.y;
          }else{
            movement.width = originalPoint.x - currentPoint.x;
          }
        }
        return movement;
    }

  /**
   * Maps an arrow key code to an offset: left (-n,0), up (0,-n), right (n,0), down (0,n), where n
   * is 1 or LARGE_NUDGE.
   */
  private Dimension getNudgeMovement(int direction, boolean isBigNudge){

    // one unit per nudge, LARGE_NUDGE units for a big nudge

    int offsetX = 1;
    int offsetY = 1;

    if(isBigNudge){
      offsetX = LARGE_NUDGE;
      offsetY = LARGE_NUDGE;
    }

    if(NUDGE_LEFT == direction){
      offsetX *= -1;
      offsetY = 0;

    }else if(NUDGE_UP == direction){
      offsetX = 0;
      offsetY *= -1;

    }else if(NUDGE_RIGHT == direction){
      offsetY = 0;

    }else if(NUDGE_DOWN == direction){
      offsetX = 0;
    }

    Dimension movement = new Dimension(offsetX, offsetY);

    return movement;

    }


    /**
     * Shifts each editable control by the offset. Non-editable controls are skipped but still
     * included in the single change notification. When removeFromCurrentContainer is set, a
     * contained control is first taken out of its container, and that container's highest-level
     * control id is queued for the snapshot. Always returns true.
     */
    private boolean moveToNonContainer(List controls, int moveByXOffset, int moveByYOffset, View view, Object whosActivatingUs,
                                       boolean removeFromCurrentContainer) {
        int xDifference = moveByXOffset;
        int yDifference = moveByYOffset;
        for (Iterator iterator = controls.iterator(); iterator.hasNext();) {
            Control control = (Control) iterator.next();
            if(!view.canEdit(control)){
                continue;
            }
            Point oldLocation = control.getLocation();
            if(removeFromCurrentContainer){
                if (control.getContainer() != null) {
                    // The id is read before removal, while the control still leads to its
                    // container tree.
                    moveFromContainers.add(ContainerFacility.getHighestLevelControl(control).getId());
                    ContainerFacility.removeControlFromContainer(control);
                }
            }
            int newX = oldLocation.x + xDifference;
            int newY = oldLocation.y + yDifference;
            setLocation(control, newX, newY);
        }

        modificationObservable.notifyChange(controls, view, whosActivatingUs, hint);
        return true;
    }

    /**
     * Routes location changes through updateGroup so that enclosing group bounds follow the
     * entity.
     */
    private void setLocation(Entity entity, int newX, int newY) {
        entity.setLocation(newX, newY);
        updateGroup(entity);
    }

    /**
     * Walks from the entity's group up through each enclosing group, resetting bounds at every
     * level until getGroup returns null.
     */
    private void updateGroup(Entity entity) {
      Group group = entity.getGroup();
      while (group != null) {
        group.resetBounds();
        group = group.getGroup();
         }
       }

  /**
   * Adds each editable control that has the ALLOWED_INSIDE_TABLE_ID trait and that the container
   * accepts at targetPoint. The container is added to the before-snapshot ahead of each add.
   * Returns the result of the last addControl, or false if none was attempted.
   */
  private boolean moveToContainer(ControlContainer newContainer, Point targetPoint, List controls, View view, Object whosActivatingUs) {
        boolean result = false;
        for (Iterator iterator = controls.iterator(); iterator.hasNext();) {
            Control control = (Control) iterator.next();
            if(!view.canEdit(control) || !control.getTraits().isActiveTrait(Traits.ALLOWED_INSIDE_TABLE_ID)){
                continue;
            }

            if(!newContainer.canAddControl(control,targetPoint)){
                continue;
            }
            if (control.getContainer() != null) {
                // The drop location is computed while the control still sits in its old container,
                // before removal.
                DropLocation dropLocation = newContainer.getDropLocation(control,targetPoint);
                moveFromContainers.add(ContainerFacility.getHighestLevelControl(control).getId());
                ContainerFacility.removeControlFromContainer(control);
                //add this container to the "before" view for the undo/redo.
                ((GraphicViewSnapshot)beforeState).addAdditionalEntity(newContainer,activatingView);
                result = newContainer.addControl(control,dropLocation);
            }
            else
            {
                //add this container to the "before" view for the undo/redo.
                ((GraphicViewSnapshot)beforeState).addAdditionalEntity(newContainer,activatingView);
                result = newContainer.addControl(control,targetPoint);
            }

        }

        // Notifies the whole list, including any controls that were skipped.
        modificationObservable.notifyChange(controls, view, whosActivatingUs, hint);
        return result;
    }


}
