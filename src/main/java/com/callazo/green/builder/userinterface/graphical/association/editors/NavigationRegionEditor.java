/*
 * Lets the user edit the joints of an existing association's navigation region, a polygon held as
 * a list of points. Mouse input selects a joint within six units through getClosestJoint, drags
 * move the selected joint in place through setLocationInternally, and a popup or the Delete key
 * inserts or removes joints while keeping at least three. The selected joint in currentJoint is
 * shared by dragging, arrow-key nudges, N/P cycling, the popup actions and painting.
 * setAssociation must be called before input arrives, and stopEditing reports a region change only
 * if something changed since startEditing.
 */
package com.callazo.green.builder.userinterface.graphical.association.editors;

import com.callazo.green.builder.foundation.actuators.MoveEntityActuator;
import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationModificationHint;
import com.callazo.green.builder.foundation.association.ImageAssociationObserver;
import com.callazo.green.builder.foundation.association.detection.OptimizedOutlineDetector;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;
import com.callazo.green.builder.userinterface.graphical.association.Painter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

public class NavigationRegionEditor implements Editable, ImageAssociationObserver, KeyListener {
    protected ImageAssociation association;
    protected NodeImageAssociationUI ui;
    /**
     * The joint being worked on, or null; it is taken from the association's joint list, so moves
     * change that joint in place.
     */
    protected Point currentJoint = null;
    /**
     * Insertion index set by displayPopup from the outline hit and consumed by addNewJoint; -1
     * means the click was not on an edge.
     */
    private int addJointTargetIndex = -1;
    private Point location = new Point(0, 0);
    /**
     * Set by any move, insert or removal and cleared by startEditing; stopEditing notifies
     * observers only when it is true.
     */
    private boolean actuallyMadeChanges = false;
    protected boolean areAnglesRestricted = false;
    /**
     * While true, contains also accepts points on the outline and paint draws the edit highlight.
     */
    private boolean isActive = false;
    private boolean isLargeNudge = false;

    /**
     * Image-space point of the last popup request; addNewJoint inserts a copy so the new joint
     * shares no Point object with it.
     */
    private Point lastClickedPoint;
    private JPopupMenu popup = new JPopupMenu();
    private AddJointAction addAction;
    private RemoveJointAction removeAction;

    public NavigationRegionEditor(NodeImageAssociationUI ui) {
        this.ui = ui;
        populateMenu();
    }

    /**
     * While active, a point near a joint or on the outline keeps the editor engaged and any other
     * point deactivates it. When inactive, the point must lie inside the region and also within
     * tolerance of a joint.
     */
    public boolean contains(Point point) {
        if (isActive) {
            if (getClosestJoint(point) != null)
                return true;
            else if (association.isOnNavigationOutline(point) != -1)
                return true;
            else {
                isActive = false;
                return false;
            }
        }

        if (!association.navigationContains(point))
            return false;

        return getClosestJoint(point) != null;
    }

    public void startEditing(Point point) {
        isActive = true;
        currentJoint = getClosestJoint(point);
        actuallyMadeChanges = false;
    }

    private int CLOSEST_JOINT_TOLERANCE = 6;

    /**
     * Returns the first joint in list order within the tolerance, not necessarily the nearest, or
     * null. Example: joints at distances 5 and then 2 from the point yield the first.
     */
    protected Point getClosestJoint(Point point) {
        Iterator iterator = association.getNavigationRegionJoints().iterator();
        Point foundJoint = null;

        while (iterator.hasNext() && foundJoint == null) {
            foundJoint = (Point) iterator.next();
            if (foundJoint.distance(point) > CLOSEST_JOINT_TOLERANCE)
                foundJoint = null;
        }

        return foundJoint;
    }

    public void setLocation(Point point, Graphics graphics) {
        setLocationInternally(point);
    }

    /**
     * Without a selected joint nothing happens. Otherwise the joint moves, snaps to a 45-degree
     * step from its previous joint while Ctrl is held, the drawn shape is rebuilt and the edit is
     * marked as changed.
     */
    private void setLocationInternally(Point point) {
        if (currentJoint != null) {
            currentJoint.setLocation(point);
            if (areAnglesRestricted)
                restrictJoint(currentJoint);
            association.updateVectorShape();
            actuallyMadeChanges = true;
            ui.repaintAllComponents();
        }
    }


    public Point getLocation() {
        return location;
    }

    public Point getUserLocation() {
        if (currentJoint != null)
            return currentJoint;
        else
            return null;
    }

    public void paint(Graphics2D g, boolean highlight) {
        if (highlight && isActive) {
            Painter.paintOutline(g, association, Color.red, Painter.editedNavigationLineStroke);
            Painter.paintLargePoints(g, association.getNavigationRegionJoints(), Painter.jointColor, Color.black);
            if (currentJoint != null)
                Painter.paintLargePoint(g, currentJoint.x, currentJoint.y, Color.green, Color.green);
        }
    }

    /**
     * Near a joint, the joint is selected and only removal is offered, enabled when more than
     * three joints exist so a polygon remains. Otherwise the selection clears and adding is
     * enabled only when the click lies on an edge, whose index becomes the insertion point.
     */
    public boolean displayPopup(Component parent, Point pointOnScreen, Point pointOnImage) {
        lastClickedPoint = pointOnImage;
        Point pointToRemove = getClosestJoint(pointOnImage);
        addJointTargetIndex = -1;

        if (pointToRemove == null) {
            removeAction.setEnabled(false);
            currentJoint = null;
            addJointTargetIndex = association.isOnNavigationOutline(pointOnImage);
            addAction.setEnabled(addJointTargetIndex != -1);
        } else {
            currentJoint = pointToRemove;
            removeAction.setEnabled(association.getNavigationRegionJoints().size() > 3);
            addAction.setEnabled(false);
        }
        popup.show(parent, pointOnScreen.x, pointOnScreen.y);
        return true;
    }

    public boolean stopEditing() {
        isActive = false;
        ui.getOverlord().getImageMap().resortZOrder();

        if (actuallyMadeChanges)
            ui.getModificationObserverable().notifyChange(association, this,
                    ImageAssociationModificationHint.createNavigationRegionChangeHint());

        return true;
    }

    public void setAssociation(ImageAssociation association) {
        this.association = association;
    }

    private void populateMenu() {
        addAction = new AddJointAction(ui.getTextLookup().getText("image-association.navigation-region.add"));
        removeAction = new RemoveJointAction(ui.getTextLookup().getText("image-association.navigation-region.remove"));
        popup.add(addAction);
        popup.addSeparator();
        popup.add(removeAction);
    }


    private class AddJointAction extends AbstractAction {
        public AddJointAction(String name) {
            super(name);
        }

        public void actionPerformed(ActionEvent e) {
            addNewJoint();
        }
    }


    private class RemoveJointAction extends AbstractAction {
        public RemoveJointAction(String name) {
            super(name);
        }

        public void actionPerformed(ActionEvent e) {
            removeSelectedJoint();
        }
    }


    /**
     * Inserts at the index from the last popup, then selects the new joint by reading it back from
     * that index.
     */
    private void addNewJoint() {
        if (addJointTargetIndex == -1)
            return;

        association.addNavigationRegionPoint(addJointTargetIndex, new Point(lastClickedPoint));
        actuallyMadeChanges = true;
        currentJoint = association.getNavigationRegionJoints().get(addJointTargetIndex);
        ui.repaintAllComponents();
    }

    /**
     * Needs a selected joint and at least four joints. Afterwards the joint now at the removed
     * index is selected, or the new last joint: with five joints, removing index 4 selects index
     * 3, and removing index 2 selects the former index 3.
     */
    private void removeSelectedJoint() {
        addJointTargetIndex = -1;
        int jointCount = association.getNavigationRegionJoints().size();
        if (currentJoint == null || jointCount < 4)
            return;

        int index = association.getNavigationRegionJoints().indexOf(currentJoint);
        association.removeNavigationRegionPoint(currentJoint);
        if (index >= --jointCount)
            index = jointCount - 1;

        // An index of -1, when the joint was not in the list, clears the selection.
        if (index >= 0)
            currentJoint = association.getNavigationRegionJoints().get(index);
        else
            currentJoint = null;

        actuallyMadeChanges = true;
        ui.repaintAllComponents();
    }

    /**
     * Left clicks reselect, possibly to null when no joint is near; right clicks keep the
     * selection for the popup.
     */
    public void handleClick(Point point, int clickCount, boolean isRightButtonDown, boolean isShiftKeyDown) {
        if (!isRightButtonDown)
            currentJoint = getClosestJoint(point);
    }

    public void associationCreated(ImageAssociation association, Object createdBy) {
    }
    public void associationRemoved(ImageAssociation association, Object removedBy) {
        if (association == this.association)
            stopEditing();
    }
    /**
     * Changes this editor reported itself are ignored; another source removing this association's
     * navigation region ends editing.
     */
    public void associationModified(ImageAssociation association, Object changedBy, ImageAssociationModificationHint hint) {
        if (changedBy == this)
            return;

        if (association == this.association && !association.hasNavigationRegion())
            stopEditing();
    }
    public void allAssociationsRemoved(Object removedBy) {
        stopEditing();
    }

    protected void restrictJoint(Point newPoint) {
        Point previousPoint = getPreviousPoint(newPoint);
        restrictJoint(previousPoint, newPoint);
    }

    /**
     * Snaps newPoint onto the nearest multiple of 45 degrees around referencePoint, keeping its
     * distance; points level with or vertically above or below the reference stay put. Example: an
     * angle of 120 gives divisor 2 with remainder 30, above 22.5, so newAngle is 135.
     */
    protected void restrictJoint(Point referencePoint, Point newPoint) {
        if (referencePoint == null)
            return;

        if (newPoint.x == referencePoint.x)
            return;
        if (newPoint.y == referencePoint.y)
            return;

        double angle = OptimizedOutlineDetector.getAngle(referencePoint, newPoint);
        angle = 360.0 - angle;
        // The cast applies to angle before the division, so this divides the truncated angle as
        // integers.
        int divisor = (int) angle / 45;
        if (angle % 45.0 > 22.5)
            divisor++;

        int newAngle = divisor * 45;

        double distance = referencePoint.distance(newPoint);

        double radians = Math.toRadians(newAngle);
        double y = Math.sin(radians) * distance;
        double x = Math.cos(radians) * distance;

        // The y offset is subtracted because screen y grows downward; Point.setLocation rounds
        // both doubles to the nearest int.
        newPoint.setLocation(referencePoint.x + x, referencePoint.y - y);
    }

    /**
     * Wraps from the first joint to the last; returns null when the point is absent or is the only
     * joint.
     */
    private Point getPreviousPoint(Point point) {
        int index = association.getNavigationRegionJoints().indexOf(point);
        if (index == -1)
            return null;

        int previousIndex = -1;
        if (index == 0)
            previousIndex = association.getNavigationRegionJoints().size() - 1;
        else
            previousIndex = index - 1;

        if (previousIndex == index)
            return null;

        Point previousPoint = association.getNavigationRegionJoints().get(previousIndex);
        return previousPoint;
    }

    public void keyTyped(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_DELETE)
            removeSelectedJoint();
    }

    /**
     * Ctrl turns on angle snapping and Shift large nudges until released; arrows move the selected
     * joint by 1 or MoveEntityActuator.LARGE_NUDGE; N and P cycle the selection.
     */
    public void keyPressed(KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_CONTROL:
                areAnglesRestricted = true;
                break;

            case KeyEvent.VK_SHIFT:
                isLargeNudge = true;
                break;

            case KeyEvent.VK_LEFT:
                moveHorizontally(true);
                break;
            case KeyEvent.VK_RIGHT:
                moveHorizontally(false);
                break;
            case KeyEvent.VK_UP:
                moveVertically(true);
                break;
            case KeyEvent.VK_DOWN:
                moveVertically(false);
                break;

            case KeyEvent.VK_N:
                selectNextOrPreviousJoint(true);
                break;
            case KeyEvent.VK_P:
                selectNextOrPreviousJoint(false);
                break;
        }
    }

    public void keyReleased(KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_CONTROL:
                areAnglesRestricted = false;
                break;

            case KeyEvent.VK_SHIFT:
                areAnglesRestricted = false;
                isLargeNudge = false;
                break;

            case KeyEvent.VK_DELETE:
                removeSelectedJoint();
                break;
        }
    }


    /**
     * Steps through the list, wrapping at both ends; needs a selected joint that is still in the
     * list.
     */
    private void selectNextOrPreviousJoint(boolean next) {
        if (currentJoint == null)
            return;

        int index = association.getNavigationRegionJoints().indexOf(currentJoint);
        if (index == -1)
            return;

        if (next)
            index++;
        else
            index--;

        int lastIndex = association.getNavigationRegionJoints().size() - 1;

        if (index < 0)
            index = lastIndex;
        else if (index > lastIndex)
            index = 0;

        currentJoint = association.getNavigationRegionJoints().get(index);
        ui.repaintAllComponents();
    }


    public void mouseMove(Point p, boolean isDrag) {
    }


    /**
     * Moves a copy through setLocationInternally, so nudges are snapped, redrawn and flagged like
     * drags.
     */
    private void moveHorizontally(boolean isLeft) {
        if (currentJoint == null)
            return;

        int byIncrement = 1;
        if (isLargeNudge)
            byIncrement = MoveEntityActuator.LARGE_NUDGE;

        Point p = new Point(currentJoint);
        if (isLeft)
            p.x -= byIncrement;
        else
            p.x += byIncrement;

        setLocationInternally(p);
    }


    private void moveVertically(boolean isUp) {
        if (currentJoint == null)
            return;

        int byIncrement = 1;
        if (isLargeNudge)
            byIncrement = MoveEntityActuator.LARGE_NUDGE;

        Point p = new Point(currentJoint);
        if (isUp)
            p.y -= byIncrement;
        else
            p.y += byIncrement;

        setLocationInternally(p);
    }
}
