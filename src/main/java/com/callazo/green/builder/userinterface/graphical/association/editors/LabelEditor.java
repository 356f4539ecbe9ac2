/*
 * Moves an association's label, or the far end of its automatic label line, by mouse drag or
 * arrow-key nudges. Editing is live between startEditing and stopEditing. handleClick decides
 * which of the two points is being moved and records the grab offset. setLocation or the nudge
 * helper then moves that point, regenerates the automatic label line and notifies observers when
 * the label alignment flips. stopEditing reports the accumulated change once, and association
 * events end editing when the edited association or a label goes away.
 */
package com.callazo.green.builder.userinterface.graphical.association.editors;

import com.callazo.green.builder.common.line.LabelLineGenerator;
import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationModificationHint;
import com.callazo.green.builder.foundation.association.ImageAssociationModificationObservable;
import com.callazo.green.builder.foundation.association.ImageAssociationObserver;
import com.callazo.green.builder.foundation.association.ImageAssociationSelectionOverlord;
import com.callazo.green.builder.foundation.association.ImageAssociationWithNode;
import com.callazo.green.builder.foundation.association.parts.label.LabelAssociationPart;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;
import com.callazo.green.builder.userinterface.graphical.association.Painter;
import com.callazo.green.builder.userinterface.graphical.association.editors.nudge.NudgeHandler;
import com.callazo.green.builder.userinterface.graphical.association.editors.nudge.NudgedItem;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;

public class LabelEditor implements Editable, ImageAssociationObserver {
    private static final int TERMINATION_POINT_CLICK_TOLERANCE = 6;
    /**
     * A label whose prospective center lands fewer than this many pixels from the termination
     * point on an axis is snapped onto that axis.
     */
    private static final int CONSIDER_STRAIGHT_LINE_TOLERANCE = 5;
    protected NodeImageAssociationUI ui;
    protected ImageAssociationWithNode association;
    protected LabelAssociationPart labelPart;
    private ImageAssociationSelectionOverlord selectionOverlord;
    private ImageAssociationModificationObservable modificationObservable;
    private int xOffset = 0;
    private int yOffset = 0;
    private boolean isActive = false;
    private boolean actuallyMadeChanges = false;
    private boolean isOrthogonal = true;
    private boolean isHorizontalBias = false;
    private NudgeHandler nudgeHandler = new NudgeHandler(false, false, new LabelNudgedItem());
    private LabelLineGenerator lineGenerator = new LabelLineGenerator();
    /**
     * Set by handleClick and kept until the next click; it selects whether drags and nudges move
     * the termination point or the label center.
     */
    private boolean editingLabelLineTerminationPoint = false;


    /**
     * @param selectionOverlord         used to select all associations sharing the edited association's key
     */
    public LabelEditor(NodeImageAssociationUI ui, ImageAssociation association,
                       ImageAssociationSelectionOverlord selectionOverlord,
                       ImageAssociationModificationObservable modificationObservable) {
        this.ui = ui;
        this.selectionOverlord = selectionOverlord;
        this.modificationObservable = modificationObservable;
        // Runs last because setAssociation uses selectionOverlord, which must already be assigned.
        setAssociation(association, null);
    }

    public boolean contains(Point point) {
        // Nothing is hit while inactive, so an editor that is not editing never claims clicks.
        if (!isActive) {
            return false;
        }
        if (association.labelContains(point)) {
            return true;
        }
        return isOnLabelLineTerminationPoint(point);
    }

    /**
     * The radius is inclusive Euclidean distance. Example: a termination point at (100,100) is hit
     * by a click at (103,104), distance 5, but not by one at (105,105), distance about 7.07.
     */
    private boolean isOnLabelLineTerminationPoint(Point point) {
        if ((association.getLabelLineJoints() == null) || !association.hasAutoLabelLine()) {
            return false;
        }
        Point terminationPoint = association.getLabelLineTerminationPoint();
        if(terminationPoint == null){       // the termination point may be missing
            return false;
        }
        // A termination point inside the label is covered by the label's own hit test and is not
        // marked by paint, so it is not offered as a separate target.
        if(association.getLabelRectangle().contains(terminationPoint)){
            return false;
        }
        return point.distance(terminationPoint) <= TERMINATION_POINT_CLICK_TOLERANCE;
    }

    public void handleClick(Point point, int clickCount, boolean isRightButtonDown, boolean isShiftKeyDown) {
        Point labelCenter = association.getLabelCenterPoint();
        if(labelCenter == null){    // the label center point may be null
            // With no center the offset comes out zero, so the next move places the center at the
            // pointer.
            labelCenter = point;
        }
        editingLabelLineTerminationPoint = isOnLabelLineTerminationPoint(point); // this lets us know which point to update
        if (editingLabelLineTerminationPoint) {
            Point terminationPoint = association.getLabelLineTerminationPoint();
            xOffset = point.x - terminationPoint.x;
            yOffset = point.y - terminationPoint.y;
        } else {
            xOffset = point.x - labelCenter.x;
            yOffset = point.y - labelCenter.y;
        }
    }

    public void startEditing(Point point) {
        isActive = true;
        actuallyMadeChanges = false;
    }

    public void setLocation(Point point, Graphics graphics) {
        setLocationInternal(point, true);
    }

    /**
     * The mouse path snaps near-straight label lines; nudges pass false so single-pixel steps are
     * not pulled back onto the line.
     */
    public void setLocationInternal(Point point, boolean makeLinesStraight){
        int oldLabelAllignment = association.getLabelAlignment();
        // May rewrite point's coordinates in place, so the caller's Point object changes.
        biasLabelLocationForStraightLines(point, makeLinesStraight);

        Point realLocation = new Point(point.x - xOffset, point.y - yOffset);
        if (editingLabelLineTerminationPoint) {
            // The termination point is moved by mutating the association's own Point object.
            association.getLabelLineTerminationPoint().setLocation(realLocation);
        } else {
            association.setLabelPositionUsingCenterPoint(realLocation);
        }
        actuallyMadeChanges = true;
        if (association.hasAutoLabelLine()) {
            lineGenerator.generateLabelLine(association, isOrthogonal, isHorizontalBias);
        }
        // Only an alignment flip is reported during the drag; plain position changes wait for
        // stopEditing through actuallyMadeChanges.
        if (association.getLabelAlignment() != oldLabelAllignment) {
            ImageAssociationModificationHint hint = new ImageAssociationModificationHint();
            hint.setLabelAlignmentChanged();
            hint.setLabelCenterChanged();
            modificationObservable.notifyChange(association, this, hint);
        }

    }

    // if we are close to making a label line straight, update the point to be in line with it
    private void biasLabelLocationForStraightLines(Point point, boolean makeLinesStraight) {
        // Only a label move with an automatic line is snapped; dragging the termination point
        // itself is never adjusted.
        if (!association.hasAutoLabelLine() || editingLabelLineTerminationPoint) {
            return;
        }
        Point terminationPoint = association.getLabelLineTerminationPoint();
        if (terminationPoint == null) {
            return;
        }
        Point potentialLabelCenterPoint = new Point(point.x - xOffset, point.y - yOffset);

        // Example with zero offsets: termination point (100,50) and pointer (103,80) give an x
        // difference of 3, below 5, so point.x becomes 100, while the y difference of 30 leaves y
        // alone.
        if(makeLinesStraight) {
            // fix x value
            int xDifference = Math.abs(potentialLabelCenterPoint.x - terminationPoint.x);
            if (xDifference < CONSIDER_STRAIGHT_LINE_TOLERANCE) {
                point.x = terminationPoint.x + xOffset;
            }
            // fix y value
            int yDifference = Math.abs(potentialLabelCenterPoint.y - terminationPoint.y);
            if (yDifference < CONSIDER_STRAIGHT_LINE_TOLERANCE) {
                // The y target comes from the line generator, using the label's current center and
                // rectangle rather than the bare termination y.
                int y = lineGenerator.getYEntryForStraightHorizontalLine(
                        terminationPoint, association.getLabelCenterPoint(), association.getLabelRectangle());
                point.y = y + yOffset;
            }
        }
    }

    public Point getLocation() {
        return association.getLabelCenterPoint();
    }

    public Point getUserLocation() {
        // Unlike getLocation, which gives the label center, this gives the label rectangle's
        // top-left corner.
        return association.getLabelRectangle().getLocation();
    }

    public void paint(Graphics2D g, boolean highlight) {
        if (isActive) {
            if (association.hasLabel()) {
                labelPart.paintEditorPreview(g, ui.getLocale());
                Painter.paintCorners(g, labelPart.getLabelRectangle(), Painter.highlightedCornerOutside, Painter.highlightedCornerInside);
                Point terminationPoint = association.getLabelLineTerminationPoint();

                // Same rule as the hit test: a termination point inside the label is not marked.
                if (terminationPoint != null && !association.getLabelRectangle().contains(terminationPoint)) {
                    Painter.paintPoint(g, terminationPoint, Painter.highlightedCornerOutside, Painter.highlightedCornerInside);
                }
            }
        }
    }

    public boolean displayPopup(Component parent, Point pointOnScreen, Point pointOnImage) {
        return false;
    }

    public boolean stopEditing() {
        if (!isActive) {
            // Already stopped: nothing is reported again, and the result is true because a label
            // edit can always end.
            return true;
        }
        // Cleared before notifying, so a stopEditing reached again while observers handle the
        // change returns early instead of reporting twice.
        isActive = false;
        if (actuallyMadeChanges) {
            ImageAssociationModificationHint hint = new ImageAssociationModificationHint();
            hint.setLabelAlignmentChanged();
            hint.setLabelCenterChanged();
            modificationObservable.notifyChange(association, this, hint);
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        // An argument that is neither a LabelEditor nor an ImageAssociation leaves this null, so
        // the result falls to association.equals(null).
        ImageAssociation tempAssociation = null;
        if (obj instanceof LabelEditor) {
            tempAssociation = ((LabelEditor) obj).association;
        } else if (obj instanceof ImageAssociation) {
            tempAssociation = (ImageAssociation) obj;
        }
        if (association == null) {
            return false;
        }
        return association.equals(tempAssociation);
    }

    public ImageAssociation getAssociation() {
        return association;
    }

    public void setAssociation(ImageAssociation association, LabelAssociationPart part) {
        // The cast requires an ImageAssociationWithNode; a null association clears the editor
        // without touching the selection.
        this.association = (ImageAssociationWithNode)association;
        labelPart = part;
        if (association == null) {
            return;
        }
        // Selects every association sharing this one's key, passing this editor as the source.
        selectionOverlord.selectAllAssociationsByKey(association.getKey(), association, this);

    }

    public void associationCreated(ImageAssociation association, Object createdBy) {
        // nothing to do
    }

    public void associationRemoved(ImageAssociation association, Object removedBy) {
        // Identity comparison: only removal of the exact association being edited ends editing.
        if(association == this.association){
            stopEditing();
        }
    }

    public void associationModified(ImageAssociation association, Object changedBy, ImageAssociationModificationHint hint) {
        // Any reported association lacking a label stops editing; the association is not compared
        // with the edited one.
        if(!association.hasLabel()){
            stopEditing();
        }
    }

    public void allAssociationsRemoved(Object removedBy) {
        stopEditing();
    }

    public void keyTyped(KeyEvent e) {
        // nothing to do
    }

    public void keyPressed(KeyEvent e) {
        // Key presses go to the nudge handler, which moves the chosen point through
        // LabelNudgedItem.
        nudgeHandler.keyPressed(e);
    }

    public void keyReleased(KeyEvent e) {
        nudgeHandler.keyReleased(e);
    }

    public void mouseMove(Point p, boolean isDrag) {
        // nothing to do
    }

    /**
     * An object that uses NudgedItem to describe the functionality of adjusting the label of
     * an association and sending updates to an observable.
     */
    private class LabelNudgedItem implements NudgedItem {
        public Point getLocation() {
            // Returns a copy, so the handler can change its point without moving the model's point
            // directly.
            if (editingLabelLineTerminationPoint) {
                return new Point(association.getLabelLineTerminationPoint());
            } else {
                return new Point(association.getLabelCenterPoint());
            }
        }

        public void setLocation(Point point) {
            // Zero offsets make the handler's point the exact new location, and they stay zero for
            // later drags until handleClick sets them again. Example: nudging a center at (100,50)
            // right gives (101,50); with snapping on, a termination point at x=100 would pull it
            // straight back.
            xOffset = yOffset = 0;
            setLocationInternal(point, false);
            ui.repaintAllComponents();
        }
    }
}
