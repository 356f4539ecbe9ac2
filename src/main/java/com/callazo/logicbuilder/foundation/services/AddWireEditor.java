package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.logicbuilder.foundation.CollisionDetection;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.interfaces.Collidable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ObjectType;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.WireDefinition;
import com.callazo.logicbuilder.foundation.links.editor.WireCollisionIntersection;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * <code>AddWireEditor</code> is the non-gui controller for adding wires to the program. 
 */
public class AddWireEditor implements DefinitionableEditor {

  //os number of saved joints at which the wire being added is saved
  private static final int PRACTICAL_WIRE_JOINT_LIMIT = 32;

  /**
   * Largest x or y difference, in pixels, still counted as "not moving" on that axis when the
   * first pivot fixes the wire's bias.
   */
  private static final int DIRECTION_CHANGE_TOLERANCE = 4;

  /**
   * Anonymous marker type, so this editor's collidable can be told apart by identity from every
   * other object type.
   */
  private static final ObjectType ADD_WIRE_COLLIDABLE_TYPE = new ObjectType() {
  };

  private final WireDefinition definition;
  private EditorInteraction interaction;
  private final UndoList undoLord;
  private final LogicBlock target;
  private final Modifiable modifiable;
  private final GraphicPropertyService.GraphicInfo graphicInfo;

  /**
   * Box around savedJoints, rebuilt by calculateSavedBounds; every dirty region starts from it.
   */
  private final Rectangle savedJointsBounds = new Rectangle();    //os for tracking dirty bounds
  /**
   * Last area sent for repaint; it is folded into the next dirty region so the previous frame's
   * wire and cursor get erased.
   */
  private final Rectangle lastDirtyRegionBounds = new Rectangle();
  private final RectangularDirtyRegion dirtyRegion = new RectangularDirtyRegion();

  private Set<String> selectedObjectReferenceNames;

  private boolean haveAssignedType = false;
  private Type type = Type.ANALOG;

  private Wire savedWire = null;    //os the added wire


  public static boolean debug = false;

  private Bias wireBias = Bias.NONE;    //os horiz or vert from first joint determines wire orientation

  /**
   * Preview path for the current mouse position; cleared on removeLastJoint and never built into
   * the saved wire.
   */
  private List<Point> workingJoints;
  private List<Point> savedJoints;

  /**
   * Raw points as the user clicked them, kept so removeLastJoint can replay all but the last.
   */
  private final List<Point>userPlacedPoints;

  private final Point cursorJointLocation = new Point();
  /**
   * 5x5 cursor marker, kept centred on the cursor joint by setCursorLocation (offset -2).
   */
  private final Rectangle cursorLocationRectangle = new Rectangle(0, 0, 5, 5);
  private final AddWireCollidable collidable = new AddWireCollidable();
  /**
   * Non-null means the last check found a collision; addJoint, autoAttachJoint and isValidWire all
   * refuse while it is set.
   */
  private CollisionDetection.CollisionResults collisionResults = null;

  private boolean isSerializingIn = false;
  /**
   * Set only by saveWire when a wire read during serialization reaches the joint limit.
   */
  private boolean requiresPostSerializationOptimization = false;

  /** These junction containers are ignored for auto connection until editing is completed. */
  private final List<JunctionContainer> autoConnectIgnoredJunctionContainers = new ArrayList<>();

  /** String that represents this wire's reference name. */
  private String referenceName = "wire001";

  /**
   * Scratch rectangle reused in resetDirtyRegion so repeated mouse moves allocate no new
   * rectangles.
   */
  private final Rectangle reuseableRectangle = new Rectangle();

  private final ServiceDirector serviceDirector;
  private final boolean selectAfterAdding;

  private final ResourceDirector resourceDirector;

  public AddWireEditor(ServiceDirector serviceDirector,
                       boolean selectAfterAdding,
                       WireDefinition definition,
                       EditorInteraction interaction,
                       UndoList undoLord,
                       LogicBlock target,
                       Modifiable modifiable,
                       ResourceDirector resourceDirector,
                       GraphicPropertyService.GraphicInfo graphicInfo) {
    this.resourceDirector = resourceDirector;
    this.serviceDirector = serviceDirector;
    this.selectAfterAdding = selectAfterAdding;
    this.definition = definition;
    this.interaction = interaction;
    this.undoLord = undoLord;
    this.target = target;
    this.modifiable = modifiable;
    this.graphicInfo = graphicInfo;

    workingJoints = new ArrayList<>();
    savedJoints = new ArrayList<>();

    userPlacedPoints = new ArrayList<>();
  }

  /**
   * The wire editor needs to know the existing names of its peers so that it does not duplicate them.
   * These names are passed on when the wire is added.
   * @param peerReferenceNames the existing names from the peer objects.
   */
  public void setPeerReferenceNames(Set<String> peerReferenceNames) {
    this.selectedObjectReferenceNames = peerReferenceNames;
  }

  /**
   * Initializes the wire's type (analog, digital, string).  The initial value of a wire's type 
   * is analog.
   * @param type the type to be assigned to this wire's type class variable.
   * <p>
   * If a non-null type is set here, it is set once and is not changed by later calls.
   */
  public void initializeType(Type type) {

    //os have we assigned this already?

    if (haveAssignedType) return;

    //os set type here; type can be null, in which case the flag stays unset
    this.type = type;

    //os if we have a type, don't let it be assigned by others
    if (type != null) haveAssignedType = true;
  }

  /**
   * Add a joint to the wire. The joint is made <code>ortho</code>gonal to the previous joint,
   * or, if <code>autoAttach</code> is true, it is attached to a nearby connection if possible.
   *
   * @param newJoint   Joint to be added
   * @param autoAttach whether or not to try attaching the joint to a nearby connection
   * @return the saved <code>Wire</code> if adding the joint completed the wire, <code>null</code> otherwise
   */
  public Wire addJoint(Point newJoint, boolean autoAttach) {

    // Set before any collision check so joint collisions are tested at the clicked point.
    collidable.setPotentialEndingPoint(newJoint);

    //os record the user-placed point
    userPlacedPoints.add(newJoint);

    //os ortho-fy and add joint
    if (autoAttach && autoAttachJoint(newJoint, false)) {

      //os attached to a connection; save the wire if it has enough joints
      if (savedJoints.size() > 1) return saveWire();
    }
    else {

      //os look for collisions at this joint
      detectJointCollisions();

      //os if collision, fix dirty parameters, return
      if (collisionResults != null) {
        // On collision the joint is not saved, but the area is still repainted so the red
        // highlight shows.
        resetDirtyRegion(newJoint);
        interaction.needsRepainting(dirtyRegion);
        lastDirtyRegionBounds.setBounds(dirtyRegion.getBounds());
        return null;
      }

      //os generate working joints here, in case we need to bail for collision
      List<Point> newPoints = generateOrthogonalLine(savedJoints, newJoint);

      // Path crossing a group is rejected even when both ends are clear.
      detectWireIntersectingGroups(newPoints);
      //os we have a collision, do something about it..
      if (collisionResults != null) {
        resetDirtyRegion(newJoint);
        interaction.needsRepainting(dirtyRegion);
        lastDirtyRegionBounds.setBounds(dirtyRegion.getBounds());
        return null;
      }

      //os no collision, save new joints, etc.
      savedJoints = newPoints;
      // Only reached when the new path has no collision.
      setCursorLocation(newJoint);

      //os save the wire once the joint limit is reached, unless serializing in
      if (!isSerializingIn && savedJoints.size() >= PRACTICAL_WIRE_JOINT_LIMIT) return saveWire();
    }

    //os set bounds for saved joints, rebuild dirty region and repaint
    calculateSavedBounds();
    // Order matters: savedJointsBounds must be recomputed first, or the dirty region would miss
    // the new segment.
    resetDirtyRegion(newJoint);
    dirtyRegion.add(cursorLocationRectangle);
    interaction.needsRepainting(dirtyRegion);
    // Remembered so the next update also erases what was just drawn.
    lastDirtyRegionBounds.setBounds(dirtyRegion.getBounds());

    return null;
  }

  /**
   * Shrinks to the joints, so a removed joint's old area must come from lastDirtyRegionBounds
   * instead.
   */
  private void calculateSavedBounds() {

    //os manage calculation of saved joints bounds

    SmallestRectangle smallestRectangle = new SmallestRectangle();

    for (Point point : savedJoints) {
      smallestRectangle.sizeToAccomodate(point);
    }

    savedJointsBounds.setBounds(smallestRectangle.getRectangle());
  }

  //os update the dirty region, based on the savedJointsBounds, lastDirtyRegionBounds
  //os TODO -- make fast/special version of add for this purpose.  That way will not need lastDirtyRegionBounds here at all.
  private void resetDirtyRegion(Point currentWorkingJoint) {

    // Union of the current wire, the last frame, the cursor and a 6x6 box around the joint;
    // missing any part leaves screen artifacts.
    dirtyRegion.setBounds(savedJointsBounds);
    dirtyRegion.add(lastDirtyRegionBounds);
    dirtyRegion.add(cursorLocationRectangle);

    //os new wire jog, keep 'target zone' visible
    dirtyRegion.add(new Rectangle(currentWorkingJoint.x - 3, currentWorkingJoint.y - 3, 6, 6));

    //there is a collision; make sure to repaint corresponding collidables by adding their areas to the 
    //  dirty region as well; note, each area is padded by 30 on every side
    if (collisionResults != null) {

      // Each collision rectangle is widened by 30 on every side; e.g. 10x10 at (100,100) becomes
      // 70x70 at (70,70).
      reuseableRectangle.setBounds(savedJointsBounds);
      for (Rectangle rectangle : collisionResults.sourceCollidable.getCollisionRectangles()) {
        reuseableRectangle.setBounds(rectangle);
        reuseableRectangle.translate(-30, -30);
        reuseableRectangle.grow(60, 60);
        dirtyRegion.add(reuseableRectangle);
      }

      for (Rectangle rectangle : collisionResults.destinationCollidable.getCollisionRectangles()) {
        reuseableRectangle.setBounds(rectangle);
        reuseableRectangle.translate(-30, -30);
        reuseableRectangle.grow(60, 60);
        dirtyRegion.add(reuseableRectangle);
      }
    }
  }

  /**
   * Called when the users moves the mouse to a new location that reflects a new end point of the wire.
   *
   * @param newJoint    Indicates the x,y position of next possible wire joint (or turn)
   * @param autoConnect <code>true</code> if the <code>newJoint</code> should attempt to auto-attach to a nearby
   *                    connection, <code>false</code> otherwise
   */
  public void setCurrentJointLocation(Point newJoint, boolean autoConnect) {

    //os collate dirty rectangles and paint
    dirtyRegion.setBounds(savedJointsBounds);

    //os auto connect location and adjust my joint
    if (autoConnect && autoAttachJoint(newJoint, true)) {
      //os no need for further; connection is good
    }
    else {
      //os create new working point based on where cursor.  Turn is on one of the grid lines.
      workingJoints = generateOrthogonalLine(savedJoints, newJoint);

      //os set existing cursor location and collidable for this end point
      setCursorLocation(newJoint);
      // Moves the end collision rectangle with the cursor so the checks below test the new
      // position.
      collidable.setPotentialEndingPoint(newJoint);

      //os detect collisions for objects touching joints
      detectJointCollisions();
      //os detect wires crossing groups
      detectWireIntersectingGroups(workingJoints);
    }

    // Always runs, so the preview is repainted whether or not it attached.
    resetDirtyRegion(newJoint);

    //os paint the editing wire
    interaction.needsRepainting(dirtyRegion);
    lastDirtyRegionBounds.setBounds(dirtyRegion.getBounds());
  }

  /**
   * @param newJoint  Indicates the x,y position of next possible wire joint (or turn)
   * @param isWorking whether to auto attach the working point or the saved point
   * @return <code>true</code> if auto-attaching, <code>false</code> if not
   */
  private boolean autoAttachJoint(Point newJoint, boolean isWorking) {

    // The wire's type is passed as changeable until it has been fixed, so junctions of any type
    // can match then; 6.0 is the search distance.
    ConnectionAssistant.Information i = ConnectionAssistant.getInformationForConnection(newJoint, target.getLogicList(),
                                                                                        !(haveAssignedType),
                                                                                        type, true, true, 6.0,
                                                                                        autoConnectIgnoredJunctionContainers, false);

    // Null means no junction nearby; the caller then falls back to plain orthogonal placement.
    if (i != null) {

      // Collisions are now tested at the junction point, not at the raw cursor.
      collidable.setPotentialEndingPoint(i.junctionPoint);

      //os based on this new connection location, see if there are collisions
      detectJointCollisions();
      // A collision rejects the attach, and the caller then places the joint without attaching.
      if (collisionResults != null) return false;

      //os generate working joint here, in case we need to bail for collision
      List<Point> newJoints = generateOrthogonalLineThroughAPoint(savedJoints, newJoint, i.junctionPoint);

      // Runs before the joints are stored, so a rejected path leaves the joints as they were.
      detectWireIntersectingGroups(newJoints);
      if (collisionResults != null) {
        return false;
      }

      //os disable auto connection for current editing wire endpoint if we are not working with a potential point
      if (!isWorking) {

        // Only for a committed joint, so the far end cannot snap back onto the same block's
        // receptacles.
        determineIgnoredAutoConnections(i.junctionContainer);

      }

      //os set type if it can be assigned, only do once per wire
      if (!haveAssignedType && i.junctionType != null) {
        type = i.junctionType;
        // Preview attach may set the type for drawing, but only a committed attach fixes it.
        if (!isWorking) haveAssignedType = true;
      }

      //os save either working point or list points
      if (isWorking) workingJoints = newJoints;
      else savedJoints = newJoints;

      //set cursor location
      setCursorLocation(i.junctionPoint);

      //join is good.
      return true;
    }

    return false;
  }

  /**
   * Determine if we should ignore any auto-connections depending on the junction container to which
   * we've connected.
   * @param junctionContainer to what we're connected.
   */
  private void determineIgnoredAutoConnections(JunctionContainer junctionContainer) {

    //os todo, handle these cases better and more generically if possible
    autoConnectIgnoredJunctionContainers.add(junctionContainer);
    // Receptacles also ignore their siblings on the same side of the microblock, so a wire cannot
    // join two inputs or two outputs of one block.
    if( junctionContainer instanceof Receptacle) {
      Receptacle r = (Receptacle) junctionContainer;

      if( r.isInput() ) ignoreReceptaclesAndTheirJunctionContainers(r.getMicroblock().getInputReceptacles());
      else ignoreReceptaclesAndTheirJunctionContainers(r.getMicroblock().getOutputReceptacles());

    }
  }

  /**
   * Adds each receptacle plus every container on its junction, with no duplicate junction
   * containers.
   */
  private void ignoreReceptaclesAndTheirJunctionContainers(List<Receptacle> receptacles) {

    for( Receptacle neighbor : receptacles ) {
      autoConnectIgnoredJunctionContainers.add(neighbor);
      if( neighbor.getJunction() != null) {
        for( JunctionContainer jc : neighbor.getJunction().getJunctionContainers()) {
          // The contains check stops the list from growing each time the same junction is visited
          // again.
          if( !autoConnectIgnoredJunctionContainers.contains(jc) ) autoConnectIgnoredJunctionContainers.add(jc);
        }
      }
    }
  }

  /**
   * Stop editing. Finish building the wire, if possible, and add it to this object's logic list.
   * @return The <code>Wire</code> instance that is completed, if saved, <code>null</code> otherwise.
   */
  public Wire requestToStopEditing() {
    // Calling this twice returns the wire from the first save, since saveWire checks savedWire
    // first.
    return saveWire();
  }

  /**
   * Paints the wire (for this editor, the wire being 'created'/edited) and highlights collisions.
   */
  @Override
  public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {

    // Block is painted first so the wire being edited and the cursor are drawn over it.
    target.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);

    //os paint the working joints if there are any, otherwise the saved joints
    if (!workingJoints.isEmpty()) definition.getWireSkin().paint(graphics, workingJoints, type, valueSetIdentifier.getLanguageInfo());
    else definition.getWireSkin().paint(graphics, savedJoints, type, valueSetIdentifier.getLanguageInfo());

    // Green cursor box at the current end joint.
    graphics.setColor(Color.green);
    graphics.fillRect(cursorLocationRectangle.x, cursorLocationRectangle.y, cursorLocationRectangle.width, cursorLocationRectangle.height);

    //os if collisions are occurring, then involved parties are highlighted in red.
    //Only highlight if there is an intersection, in which case the collisionResults is not null.
    if (collisionResults != null) {
      collisionResults.sourceCollidable.highlight(graphics, zoomFactor, Color.red, valueSetIdentifier);
      collisionResults.destinationCollidable.highlight(graphics, zoomFactor, Color.red, valueSetIdentifier);
    }
  }

  /**
   * Idempotent once a wire is added; a failed add clears savedWire so a later call can retry.
   */
  private Wire saveWire() {

    //os Re-enterancy check and bail as necessary
    if (savedWire != null) return savedWire;    //os assume finished already, return same wire

    //os stop editing call-backs
    interaction.editingStopped(dirtyRegion);

    //os check saved wire to make sure all is good
    if (!(isValidWire(savedJoints))) return null;

    //os yup, built a wire, create it, add it
    savedWire = new Wire(definition, savedJoints, type);

    // Name comes from setReferenceName, defaulting to "wire001".
    savedWire.setReferenceName(referenceName);

    //os check number of joints and set flag if optimization is needed later
    if (isSerializingIn && savedWire.getJointCount() >= PRACTICAL_WIRE_JOINT_LIMIT) {
      // The wire is kept as read, and the caller checks this flag to optimize it later.
      requiresPostSerializationOptimization = true;
    }

    // Last flag means not serializing; it is passed to addWire as the opposite of isSerializingIn.
    AddService addService = serviceDirector.getService(AddService.class);

    boolean didAdd = addService.addWire(undoLord, target.getLogicList(), savedWire, modifiable, target, resourceDirector, graphicInfo, selectedObjectReferenceNames, !isSerializingIn);

    if (didAdd) {

      if (selectAfterAdding) {

        //os select the new wire to be the only selected object
        SelectionService selectService = serviceDirector.getService(SelectionService.class);
        // Selection only after a successful add; a failed add leaves the selection as it is.
        selectService.selectObject(savedWire, target.getLogicList(), target.getSelectionLord(), interaction, this);

      }
    }
    else {
      //os indicate AddService failed
      //    TODO, dialog or some other warning here, perhaps
      savedWire = null;
    }

    //os repaint so wire removal will not leave working artifacts
    interaction.editingStopped(dirtyRegion);
    // Null repaints everything so the editing wire leaves nothing behind.
    interaction.needsRepainting(null);

    return savedWire;
  }

  /**
   * Returns <code>true</code> if (and only if) the joints have at least two entries and
   * two distinct points, and the wire does not collide.
   */
  private boolean isValidWire(List<Point> savedJoints) {

    //os must have at least 2 joints or we'll bail
    if (savedJoints.size() < 2) return false;

    //os another check for joints, here we look for 2 unique points.
    //   Having two non-unique points happens, when two un-aligned wire joints are forced
    //   onto each other visually via auto-attach.

    //os Test the joints for any position changing
    boolean foundUniquePoints = false;

    // At least two joints are guaranteed here, so the first next() cannot fail.
    Iterator<Point> i = savedJoints.iterator();
    Point previousPoint = i.next();
    // Stops at the first pair that differs; e.g. [(5,5),(5,5),(9,5)] passes at the third point.
    while (i.hasNext() && !foundUniquePoints) {
      Point currentPoint = i.next();
      foundUniquePoints = !currentPoint.equals(previousPoint);
    }

    //os we couldn't find unique points, so don't return a wire
    if (foundUniquePoints == false) return false;

    //os if we're here, then there are >= 2 saved joints, and at least 2 unique points
    //   now, make sure wire is valid in terms of existing blocks
    detectJointCollisions();
    // Replaces collisionResults only when it finds a crossing, so a joint collision found just
    // before still counts.
    detectWireIntersectingGroups(savedJoints);

    return (collisionResults == null);
  }

  //os manage cursor location
  private void setCursorLocation(Point point) {
    cursorJointLocation.setLocation(point);
    // Offset of 2 centres the 5-pixel box on the point.
    cursorLocationRectangle.setLocation(point.x - 2, point.y - 2);
  }

  /**
   * Specifies the type of this wire, i.e., analog, digital or string.
   * @param type the type to be assigned to this wire's type class variable.
   */
  public void specifyType(Type type) {
    // Unlike initializeType, this always overrides and locks the type.
    this.type = type;
    haveAssignedType = true;
  }


  //os	  orthogonally mapped points such that wire makes 90 degree turns with main direction in either X or Y
  private List<Point> generateOrthogonalLine(List<Point> joints, Point destinationPoint) {

    // Copy taken before snapping, because the pivot uses the raw cursor to judge direction.
    Point nonGridSnappedDestinationPoint = new Point(destinationPoint);
    // Snaps the caller's Point in place, so the caller sees the grid value.
    Utility.snapPointToGrid(destinationPoint);

    List<Point> results = new LinkedList<>(joints);

    // First joint: no pivot is needed.
    if (joints.size() == 0) {
      results.add(destinationPoint);
      return results;
    }

    //os assume we're working from the end of joint list
    Point lastPoint = joints.get(joints.size() - 1);
    // Aligned on x or y after snapping: one straight segment, no pivot.
    if (lastPoint.x == destinationPoint.x || lastPoint.y == destinationPoint.y) {
      //os no need for additional points, nice and orthogonal as is
      results.add(destinationPoint);
    }
    else {

      // Example: last (0,0), destination (40,30) with horizontal bias gives pivot (40,0).
      Point pivotPoint = getPivotPoint(lastPoint, nonGridSnappedDestinationPoint);
      results.add(pivotPoint);
      results.add(destinationPoint);
    }

    return results;
  }

  private Point getPivotPoint(Point previousPoint, Point nextPoint) {

    // Bias is set once per wire by the first clear move, then reused for every later pivot.
    if (wireBias == Bias.NONE) {

      //os setting bias here; that is, as cursor moves horiz or vert get aligned
      //os  start with horizontal
      if (Math.abs(previousPoint.x - nextPoint.x) > DIRECTION_CHANGE_TOLERANCE && Math.abs(previousPoint.y - nextPoint.y) <= DIRECTION_CHANGE_TOLERANCE) {
        //os mark as horizontal
        wireBias = Bias.HORIZONTAL;
      }
      //os else, mark this as vertical
      else if (Math.abs(previousPoint.y - nextPoint.y) > DIRECTION_CHANGE_TOLERANCE && Math.abs(previousPoint.x - nextPoint.x) <= DIRECTION_CHANGE_TOLERANCE) {
        // Vertical needs a y move past the tolerance and an x move within it; diagonal moves leave
        // NONE, which acts as horizontal.
        wireBias = Bias.VERTICAL;
      }
      //os else leave the bias unchanged
    }

    // Snaps nextPoint in place after the direction test, so the test used raw values.
    Utility.snapPointToGrid(nextPoint);

    //os vertical bias keeps the previous x, otherwise the previous y is kept
    return (wireBias == Bias.VERTICAL) ? new Point(previousPoint.x, nextPoint.y) : new Point(nextPoint.x, previousPoint.y);
  }

  enum Bias {NONE, VERTICAL, HORIZONTAL};


  private List<Point> generateOrthogonalLineThroughAPoint(List<Point> joints, Point wayPoint, Point destinationPoint) {

    // Raw copy kept for direction, as in generateOrthogonalLine.
    Point nonGridSnappedWaypoint = new Point(wayPoint);
    Utility.snapPointToGrid(wayPoint);

    List<Point> results = new LinkedList<>(joints);

    if (joints.size() == 0) {
      results.add(destinationPoint);
      return results;
    }

    //os assume we're working from the end of joint list
    Point lastPoint = joints.get(joints.size() - 1);
    // Aligned end: the waypoint is not used and only the destination is appended.
    if (lastPoint.x == destinationPoint.x || lastPoint.y == destinationPoint.y) {
      //os no need for additional points, nice and orthogonal as is
      results.add(destinationPoint);
    }
    else {

      Point pivotPoint = getPivotPoint(lastPoint, nonGridSnappedWaypoint);
      // Goes from the pivot to the waypoint column, then across to the junction.
      Point secondPoint = new Point(wayPoint.x, destinationPoint.y);

      // Skips points equal to their neighbours so no zero-length segments are added.
      if (!pivotPoint.equals(destinationPoint)) results.add(pivotPoint);
      if (!secondPoint.equals(destinationPoint) && !secondPoint.equals(pivotPoint)) results.add(secondPoint);

      results.add(destinationPoint);
    }

    return results;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////
  // DEBUG AND TESTING AREA
  ///////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * @return an identifier that indicates the currently assigned type of this wire's editor.
   */
  public Type debugGetType() {
    return type;
  }

  //os debugging method(s)
  public boolean debugHaveAssignedType() {
    return haveAssignedType;
  }

  //os second accessor for debug
  public CollisionDetection.CollisionResults debugCollisionResults() {
    return collisionResults;
  }

  //os reference name assigned to the wire when it is saved
  public void setReferenceName(String referenceName) {
    this.referenceName = referenceName;
  }

  /**
   * Overwrites collisionResults, so it must run before detectWireIntersectingGroups, which only
   * adds to it.
   */
  private void detectJointCollisions() {
    //os look for overlapping parts/collision with other parts
    collisionResults = CollisionDetection.isColliding(collidable, target.getLogicList());
  }

  private void detectWireIntersectingGroups(List<Point> wireJoints) {

    //find only the wire collision results when wires are involved; return this specially detected collision
    CollisionDetection.CollisionResults wireResults = CollisionDetection.areWiresCollidingWithGroups(
      target.getLogicList(), List.of(), List.of(new WireCollisionIntersection(wireJoints, collidable)));

    //if there were any collisions, then use those results, otherwise, leave any previously collected results as is
    if (wireResults != null) collisionResults = wireResults;
  }

  /**
   * <code>AddWireCollidable</code> is a collidable assigned to this object and contains two rectangles, one
   * for the beginning of the wire and one for the potentialEndingPoint. The
   * <code>getCollisionRectangles()</code> method returns these rectangles which get used during collision detection.
   *
   */
  private class AddWireCollidable implements Collidable, Highlightable {
    //os note we're using the two rectangles within this Rectangle list
    private final List<Rectangle> collisionRectangles = new ArrayList<>(2);

    private final Rectangle beginningCollisionRectangle = new Rectangle();
    private final Rectangle potentialEndingPointCollisionBounds = new Rectangle();

    public ObjectType getObjectType() {
      return ADD_WIRE_COLLIDABLE_TYPE;
    }

    public void setPotentialEndingPoint(Point newJoint) {
      // Rectangle size around the point is decided by Utility.setCollisionRectangle.
      Utility.setCollisionRectangle(newJoint, potentialEndingPointCollisionBounds);
    }

    @Override
    public int getCollidableType() {
      return 2;
    }

    /**
     * returns <code>List</code> containing either one or two rectangles, one for the potential ending point and
     * another if there is a at least one point in the workingJoints list.
     *
     * @return <code>List</code> containing either one or two rectangles; if one rectangle, it is the potential
     *         ending point, if two rectangles, then the second is the beginning of the wire.
     */
    @Override
    public List<Rectangle> getCollisionRectangles() {
      // Shared list is rebuilt on each call, so callers must not keep it across calls.
      collisionRectangles.clear();
      collisionRectangles.add(potentialEndingPointCollisionBounds);
      // Start rectangle comes from the preview path and is missing while the preview is empty.
      if (workingJoints.size() > 0) {
        Point firstPoint = workingJoints.get(0);
        Utility.setCollisionRectangle(firstPoint, beginningCollisionRectangle);
        collisionRectangles.add(beginningCollisionRectangle);
      }
      return collisionRectangles;
    }

    @Override
    public Rectangle getBounds() {
      SmallestRectangle rectangle = new SmallestRectangle();
      rectangle.sizeToAccomodate(workingJoints);
      rectangle.sizeToAccomodate(potentialEndingPointCollisionBounds);
      return rectangle.getRectangle();
    }

    /**
     * Highlights the wire colliding in the color specified. Only the visible part of the wire is highlighted, not the start and
     * ending
     * point rectangles.
     */
    @Override
    public void highlight(Graphics2D graphics, float zoomFactor, Color color, ValueSetIdentifier valueSetIdentifier) {
      // Uses workingJoints, so nothing is highlighted while the preview is empty.
      definition.getWireSkin().highlight(graphics, workingJoints, type, color);
    }

    /**
     * This is a stronger highlight for the wire; it is drawn the same as the normal highlight.
     */
    @Override
    public void strongerHighlight(Graphics2D graphics, float zoomFactor, Color color, ValueSetIdentifier valueSetIdentifier) {
      definition.getWireSkin().highlight(graphics, workingJoints, type, color);
    }

  }

  public void cancelEditing() {
    interaction.editingStopped(dirtyRegion);
  }

  @Override
  public void setInteraction(EditorInteraction interaction) {
    this.interaction = interaction;
  }

  //os removes the last user-placed joint by rebuilding the wire from the remaining points
  public void removeLastJoint() {

    //os bail if nothing in here
    if(userPlacedPoints.isEmpty()) return;

    //os dirty a slightly bigger region
    //   note, dirty region set in addJoint but cursor may be moved after the fact so
    //   allow for cursor location endpoint here as well
    dirtyRegion.setBounds(savedJointsBounds);
    dirtyRegion.add(lastDirtyRegionBounds);
    dirtyRegion.add(cursorLocationRectangle);
    interaction.needsRepainting(dirtyRegion);
    lastDirtyRegionBounds.setBounds(dirtyRegion.getBounds());

    List<Point> copyOfUserPlacedPoints = new ArrayList<>(userPlacedPoints);
    // Drops the newest click; the rest are replayed into a clean state.
    copyOfUserPlacedPoints.remove(copyOfUserPlacedPoints.size() - 1);
    Point lastCursorLocation = new Point(cursorJointLocation);

    //os reset state changed while adding joints
    haveAssignedType = false;
    savedWire = null;
    workingJoints.clear();
    savedJoints.clear();
    userPlacedPoints.clear();

    //os add back in all currently placed points
    for(Point point : copyOfUserPlacedPoints) {
      // Replay is without auto-attach, so joints keep their snapped click positions, not
      // junctions.
      addJoint(point, false);
    }

    //os restore the cursor location without auto-connection
    setCurrentJointLocation(lastCursorLocation, false);

    //os dirty a slightly bigger region so no artifacts are left on screen for this op
    dirtyRegion.setBounds(savedJointsBounds);
    dirtyRegion.add(cursorLocationRectangle);
    interaction.needsRepainting(dirtyRegion);

    lastDirtyRegionBounds.setBounds(dirtyRegion.getBounds());
  }

  public void setSerializingIn(boolean value) {
    isSerializingIn = value;
  }

  public boolean requiresPostSerializationOptimization() {
    return requiresPostSerializationOptimization;
  }
}
