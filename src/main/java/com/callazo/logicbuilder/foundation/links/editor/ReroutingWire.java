/*
 * Holds an editable copy of one wire while part of it is dragged, and writes the result back to
 * that wire. The constructor copies the wire's joints into EditableJoint objects, reversed when
 * the hint says the last joint was selected, so the selected end always comes first. It also
 * records the segment at the selected point as the one being rerouted. insert then adds one extra
 * joint after that segment's start, moveJointsBeforeTheReroute shifts every joint up to it, and
 * save restores the original order, drops hidden joints and replaces the wire's joints. Painting,
 * hit testing and collision checks read only visible joints.
 */
package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Collidable;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ReroutingWire {
  /**
   * Working joints in reroute order, reversed relative to the wire when isReversed is set; hidden
   * joints stay in the list but are skipped when painting and saving.
   */
  private List<EditableJoint> wireJoints;
  /**
   * Index of the joint where the rerouted segment starts; joints from 0 up to it move with the
   * drag. After insert it points at the added joint.
   */
  private int startingIndex = 0;
  /**
   * True when the hint says the last joint was selected; the joint lists are reversed on the way
   * in and again in save, so the stored wire keeps its original direction.
   */
  private boolean isReversed = false;
  private Wire originalWire;
  /**
   * Endpoints of the rerouted segment, held as objects from construction on; insert shifts their
   * indices but not these references, so after insert the added joint sits between them.
   */
  private EditableJoint jointBeforeReroute;
  private EditableJoint jointAfterReroute;
  /** Can be calculated before manipulation from a straight line: Is the original joint horizontal (for use when adding the new joint to keep it orthogonal)? */
  private boolean wasOriginallyHorizontalAtRerouteSegment = false;

  public ReroutingWire(Wire originalWire, SelectionHint selectionHint, boolean copy) {
    // The joints are reversed exactly when the first joint is not the selected one, which puts the
    // selected end at index 0.
    isReversed = !selectionHint.isFirstJointSelected();
    copyWire(originalWire, selectionHint, copy);
  }

  private void copyWire(Wire originalWire, SelectionHint selectionHint, boolean copy) {
    this.originalWire = originalWire;
    wireJoints = new ArrayList<EditableJoint>();
    // Works on a copy of the wire's points, so the wire itself stays unchanged until save.
    List<Point> joints = originalWire.getCopyOfJoints();
    if(isReversed) {
      Collections.reverse(joints);
    }

    Point jointNearJunction = selectionHint.getSelectedPoint();
    // When copying, the reroute starts at a junction of the hint lying on the selected point's
    // segment rather than at the selected point, and that junction's location is merged into the
    // joint list so indexOf can find it.
    if(copy) {
      Junction selectedJunction = getSelectedJunctionToAdd(joints, selectionHint);
      if(selectedJunction != null) {
        // select the junction instead of the point
        jointNearJunction = selectedJunction.getJunctionLocation();
        // add the junction to the joints list.
        joints = WireOptimizer.buildOrderedListOfAllPoints(joints, selectedJunction);
      }
    }

    addPointsToWireJoints(joints);

    // The start point must be in the list and must not be its last entry, or the get calls below
    // fail. Example: joints (0,0),(50,0),(50,40) with selected point (0,0) give index 0 and
    // segment (0,0)-(50,0), which counts as horizontal since both y are 0.
    startingIndex = indexOf(jointNearJunction);
    jointBeforeReroute = wireJoints.get(startingIndex);
    jointAfterReroute = wireJoints.get(startingIndex+1);
    wasOriginallyHorizontalAtRerouteSegment = jointBeforeReroute.getY() == jointAfterReroute.getY();
  }

  private void addPointsToWireJoints(List<Point> joints) {
    for (Point joint : joints) {
      EditableJoint editableWire = new EditableJoint(joint);
      wireJoints.add(editableWire);
    }
  }

  public void paint(Graphics2D g, LanguageInfo languageInfo) {
    // Only visible joints are drawn; the wire's skin paints the line first and then its handles in
    // red.
    List<Point> pointsToPaint = new ArrayList<Point>();
    for (EditableJoint wireJoint : wireJoints) {
      if (wireJoint.isVisible()) {
        pointsToPaint.add(wireJoint.getPoint());
      }
    }
    originalWire.getDefinition().getWireSkin().paint(g, pointsToPaint, originalWire.getType(), languageInfo);
    originalWire.getDefinition().getWireSkin().paintHandles(g, pointsToPaint, originalWire.getType(), Color.red);
  }

  public EditableJoint insert() {
    // The new joint starts as a copy of the point just after the start joint and is inserted
    // before that point, and startingIndex moves onto it so moveJointsBeforeTheReroute shifts it
    // too. Example: A,B,C,D with startingIndex 1 becomes A,B,C',C,D with startingIndex 2.
    EditableJoint selectedWire = wireJoints.get(startingIndex + 1);
    Point newPoint = new Point(selectedWire.getPoint());
    EditableJoint newJoint = new EditableJoint(newPoint, false, true);
    wireJoints.add(startingIndex+1, newJoint);
    startingIndex++;
    return newJoint;
  }

  public boolean wasOriginallyHorizontalAtReroutedSegment() {
    return wasOriginallyHorizontalAtRerouteSegment;
  }

  public Wire getOriginalWire() {
    return originalWire;
  }

  public EditableJoint getJointAfterReroute() {
    return jointAfterReroute;
  }

  public EditableJoint getJointBeforeReroute() {
    return jointBeforeReroute;
  }

  public void moveJointsBeforeTheReroute(Point offset, Rectangle affectedBounds) {
    // Subtracts the offset from every joint up to startingIndex and grows affectedBounds with each
    // new position; the two reroute endpoints are added after the loop so the bounds cover both
    // ends of the segment.
    for(int i = 0; i <= startingIndex; i++) {
      EditableJoint iterator = wireJoints.get(i);
      iterator.setLocation(iterator.getX() - offset.x, iterator.getY() - offset.y);
      affectedBounds.add(iterator.getX(), iterator.getY());
    }
    affectedBounds.add(jointBeforeReroute.getX(), jointBeforeReroute.getY());
    affectedBounds.add(jointAfterReroute.getX(), jointAfterReroute.getY());
  }

  public Wire.WireJointsToken save() {
    List<Point> joints = getCurrentPoints();

    // Undoes the reversal made at construction so the wire keeps its original direction.
    if(isReversed) {
      Collections.reverse(joints);
    }

    // The token is read before setJoints and returned, and the size check runs before the wire is
    // changed, so a result that is too short leaves the wire untouched.
    Wire.WireJointsToken token = originalWire.getWireJointsToken();
    if(joints.size() < 2) {
      throw new RuntimeException("Wires must have at least 2 joints! Otherwise, it's a dot or nothing.");
    }
    originalWire.setJoints(joints);
    return token;
  }

  @NotNull
  private List<Point> getCurrentPoints() {
    // Fresh Point copies of visible joints only, so callers can change the list without moving the
    // editable joints.
    List<Point> joints = new ArrayList<Point>();
    for (EditableJoint wireJoint : wireJoints) {
      if(wireJoint.isVisible()) {
        joints.add(new Point(wireJoint.getPoint()));
      } else {
        // hidden wire joint
      }
    }
    return joints;
  }

  /**
   * This first skips to the first visible point. Then iterates through the line segments formed
   * by the visible points from start to end and checks the distance of the point to each segment.
   * @param pt The point to test if its on the wire or not.
   * @param marginOfError The largest distance from a segment that still counts as on the wire.
   * @return true if its on the wire otherwise false
   */
  public boolean isOnWire(final Point pt, double marginOfError) {
    // Needs at least one visible joint, or next runs past the end. Each segment joins two
    // consecutive visible joints with hidden ones skipped, and the loop stops at the first segment
    // within marginOfError.
    Iterator<EditableJoint> j = wireJoints.iterator();
    /// find first visible point
    EditableJoint pvnt = j.next();
    while(!pvnt.isVisible()) {
      pvnt = j.next();
    }

    boolean intwire = false;
    while (j.hasNext() && !intwire) {
      final EditableJoint pvnt_1 = pvnt;
      // find the next visible point
      EditableJoint cur_pt = j.next();
      if(cur_pt.isVisible()) {
        final Line2D l2d = new Line2D.Float(pvnt_1.getPoint(),  cur_pt.getPoint());
        if (l2d.ptSegDist(pt.x, pt.y) <= marginOfError)
          intwire = true;
        pvnt = cur_pt;
      }
    }
    return intwire;
  }

  public Point getNewTagAlongLocation(Point movePointOffset, Point clickPointFromOriginalLocation, Point currentLocation) {
    Point desiredTagAlongLocation;
    // For a horizontal segment the click point is taken as is; for a vertical one the click's y is
    // kept but x comes from the current location minus the move offset.
    if(wasOriginallyHorizontalAtReroutedSegment()) {
      // this will make it orthagonal if I'm a horizonal line and the jumper moved down a bit
      desiredTagAlongLocation = new Point(clickPointFromOriginalLocation.x, clickPointFromOriginalLocation.y);
    } else {
      // this will make it orthagonal if I'm a vertical line and the jumper moved down a bit
      desiredTagAlongLocation = new Point(currentLocation.x - movePointOffset.x, clickPointFromOriginalLocation.y);
    }

    // A margin of 0 means the point must lie exactly on a segment; otherwise it is snapped onto
    // the rerouted segment nearest to currentLocation, which gives null if the joints are not
    // found in order.
    if(isOnWire(desiredTagAlongLocation, 0)) {
      // this is a desired location
    } else {
      // this isn't a desired location, use the closest point on the rerouted segment instead.
      desiredTagAlongLocation = getClosestPointBetweenJoints(currentLocation, jointBeforeReroute, jointAfterReroute);
    }

    return desiredTagAlongLocation;
  }

  public Point getClosestPointBetweenJoints(Point currentLocation, EditableJoint beforeJoint, EditableJoint afterJoint ) {
    int idx1 = wireJoints.indexOf(beforeJoint);
    int idx2 = wireJoints.indexOf(afterJoint);

    // Returns null unless beforeJoint is found and comes strictly before afterJoint.
    if((idx1 < 0) || (idx1 >= idx2) || (idx2 >= wireJoints.size())) {
      // didn't find the joints or they are out of order.
      return null;
    }

    Line2D previous = getClosestSegmentBetweenJoints(currentLocation, idx1, idx2);
    // The chosen segment counts as horizontal when both y match and as vertical otherwise, and
    // only the matching coordinate of currentLocation is clamped. Example: segment (10,50)-(40,50)
    // with current location (60,70) gives (40,50).
    if(previous.getY1() == previous.getY2()) {
      // previous is a horizontal line segment
      int closestPosition = getClosestPosition(previous.getX1(), previous.getX2(), currentLocation.x);
      return new Point(closestPosition, (int)previous.getY1());
    } else {
      int closestPosition = getClosestPosition(previous.getY1(), previous.getY2(), currentLocation.y);
      return new Point((int)previous.getX1(), closestPosition);
    }
  }

  public Line2D getClosestSegmentBetweenJoints(Point currentLocation, int idx1, int idx2) {
    EditableJoint pvnt;
    double minDist = Double.MAX_VALUE;
    Line2D previous = null;
    // Skips hidden joints from idx1 to find the first visible start, then measures each segment
    // between consecutive visible joints up to idx2 and keeps the nearest, the earliest one on a
    // tie since the test is strict. Returns null if no segment is formed.
    pvnt = wireJoints.get(idx1);
    while(!pvnt.isVisible()) {
      pvnt = wireJoints.get(++idx1);
    }

    for(int j=idx1+1; j<=idx2; j++) {
      EditableJoint point = wireJoints.get(j);
      if(point.isVisible()) {
        final EditableJoint pvnt_1 = pvnt;
        final Line2D line = new Line2D.Float(pvnt_1.getPoint(),  point.getPoint());
        double dist = line.ptSegDist(currentLocation.x, currentLocation.y);
        if(dist < minDist) {
          minDist = dist;
          previous = line;
        }
        pvnt = point;
      }
    }
    return previous;
  }

  /**
   * Clamps the value into the range of the two ends, whatever their order. Example: ends 40 and 10
   * give 25 for 25, 10 for 5 and 40 for 60; the int cast truncates the double ends.
   */
  private static int getClosestPosition(final double val1, final double val2, int jumperPositionOffset) {
    double min, max;
    if(val1 < val2) {
      min = val1;
      max = val2;
    } else {
      min = val2;
      max = val1;
    }

    int desiredJumperPosition;
    if((min <= jumperPositionOffset) && (jumperPositionOffset <= max)) {
      // we can move the jumper to the desired location cause its in between the jumpers!
      desiredJumperPosition = jumperPositionOffset;
    } else {
      if(min > jumperPositionOffset) {
        desiredJumperPosition = (int) min;
      } else {
        desiredJumperPosition = (int) max;
      }
    }
    return desiredJumperPosition;
  }

  /**
   * Returns null when every joint, hidden ones included, matches expected in order, otherwise a
   * message for a count mismatch or for the first differing index. With isReversed, Arrays.asList
   * shares the array, so reversing the list also reverses the caller's array.
   */
  public String compare(Point[] expected) {
    if(wireJoints.size() != expected.length) {
      return "Expected " + expected.length + " but found " + wireJoints.size();
    }

    List<Point> expectedList = Arrays.asList(expected);
    if(isReversed) {
      Collections.reverse(expectedList);
    }
    String errorText = null;
    for(int i=0; i<expectedList.size(); i++) {
      if(errorText != null) {
        break;
      }

      Point expectedPoint = expectedList.get(i);
      EditableJoint foundPoint = wireJoints.get(i);
      if(!expectedPoint.equals(foundPoint.getPoint())) {
        errorText = "Expected (" + expectedPoint.x + ", " + expectedPoint.y + ") at index " + i + " but found (" + foundPoint.getX() + ", " + foundPoint.getY() + ")";
      }
    }
    return errorText;
  }

  private int indexOf(Point point) {
    // Returns the first joint whose point equals the argument, or -1 if none does.
    for(int j=0; j<wireJoints.size(); j++) {
      EditableJoint candidateJoint = wireJoints.get(j);
      if(candidateJoint.getPoint().equals(point)) {
        return j;
      }
    }
    return -1;
  }

  private Junction getSelectedJunctionToAdd(List<Point> joints, SelectionHint selectionHint) {
    // Looks only at the hint's junctions lying between the selected point and the next joint: none
    // gives null, one is returned directly, and with several the one nearest the next joint wins,
    // excluding any that sit on it.
    int index = joints.indexOf(selectionHint.getSelectedPoint());
    Point nextPoint = joints.get(index+1);
    List<Junction> junctionsToAdd = WireOptimizer.getJunctionsBetweenPoints(selectionHint.getSelectedPoint(), nextPoint, selectionHint.getJunctions());
    if(junctionsToAdd.isEmpty()) {
      return null;
    } else if(junctionsToAdd.size() == 1) {
      return junctionsToAdd.get(0);
    } else {
      Junction junctionsCloseToStart = getClosestJunctionToPointButNotEqualToPoint(junctionsToAdd, nextPoint);
      return junctionsCloseToStart;
    }
  }

  private Junction getClosestJunctionToPointButNotEqualToPoint(List<Junction> junctionsToAdd, Point nextPoint) {
    Junction closestJunction = null;
    double closestDistance = Double.MAX_VALUE;
    for (Junction junction : junctionsToAdd) {
      Point junctionLocation = junction.getJunctionLocation();
      // A junction at nextPoint is skipped, so if all of them sit there the result is null.
      if(!junctionLocation.equals(nextPoint)) {
        double distance = junctionLocation.distance(nextPoint);
        if(distance < closestDistance) {
          closestDistance = distance;
          closestJunction = junction;
        }
      }
    }
    return closestJunction;
  }

  public void highlight(Graphics2D g, Color color, LanguageInfo languageInfo) {
    g.setColor(color);
    // Draws an 8 by 8 square, starting 3 left of and above each joint, for every joint up to
    // startingIndex, visible or not.
    for(int i=0; i<=startingIndex; i++) {
      EditableJoint joint = wireJoints.get(i);
      g.fillRect(joint.getX() - 3, joint.getY() - 3, 8, 8);
    }
  }

  public Collidable intersects(Rectangle rectangle) {
    Point prevPoint = null;
    // Checks segments between consecutive visible joints and, at the first one crossing the
    // rectangle, returns a collidable built from a snapshot of the current visible points; null if
    // none crosses.
    for (EditableJoint wireJoint : wireJoints) {
      if(wireJoint.isVisible()) {
        Point point = wireJoint.getPoint();
        if(prevPoint != null) {
          //If we intersect, then register the collision.
          if(rectangle.intersectsLine(prevPoint.x, prevPoint.y, point.x, point.y)) {
              return new ReroutingWireCollidable(getCurrentPoints());
          } else {
            //Doesn't intersect.
          }
        } else {
          //No Previous Point.
        }
        prevPoint = point;
      } else {
        //Not a visible point.
      }
    }
    return null;
  }

  /**
   * Snapshot of the wire's visible points at the moment of the hit, with one bounding rectangle
   * used for every collision check; highlighting goes through the original wire's skin.
   */
  private class ReroutingWireCollidable implements Collidable {
    private final List<Point> points;
    private final Rectangle bounds;

    public ReroutingWireCollidable(List<Point> Points) {
      this.points = Points;
      bounds = SmallestRectangle.getSmallestRect(points);
    }

    public List<Rectangle> getCollisionRectangles() {
      return List.of(bounds);
    }

    public int getCollidableType() {
      return 2;
    }

    public Rectangle getBounds() {
      return bounds;
    }

    public void highlight(Graphics2D g, float zoom, Color highlightColor, ValueSetIdentifier id) {
      originalWire.getDefinition().getWireSkin().highlight(g, points, originalWire.getType(), highlightColor);
    }

    public void strongerHighlight(Graphics2D g, float zoom, Color highlightColor, ValueSetIdentifier id) {
      originalWire.getDefinition().getWireSkin().strongerHighlight(g, points, originalWire.getType(), highlightColor);
    }
  }
}
