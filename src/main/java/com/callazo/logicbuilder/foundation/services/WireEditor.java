package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.CollisionDetection;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.ResizeEdge;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.interfaces.Collidable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.editor.HorizontalSegmentWireShapeEditor;
import com.callazo.logicbuilder.foundation.links.editor.VerticalSegmentWireShapeEditor;
import com.callazo.logicbuilder.foundation.links.editor.WireCollisionIntersection;
import com.callazo.logicbuilder.foundation.links.editor.WireOptimizer;
import com.callazo.logicbuilder.foundation.links.editor.WireShapeEditor;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * The editor for a wire instance.
 */
public class WireEditor implements DefinitionableEditor
{
    /**
     * Pixels added on each side of the repaint area so arrowheads past the wire's bounds are
     * redrawn too.
     */
    private static final int EXPANSION_SIZE_TO_INCLUDE_ARROWS = 10;

    private EditorInteraction interaction;
    private final LogicList workingLogicList;
    private final UndoList undoList;

    private final Wire wire;
    private final com.callazo.logicbuilder.foundation.Type wireType;
    private final Modifiable modifiable;
    private final com.callazo.logicbuilder.foundation.RectangularDirtyRegion reusableDirtyRegion = new RectangularDirtyRegion();
    private final Rectangle lastDirtyRegion = new Rectangle();
    private final boolean canEdit;
    /**
     * Non-null only while a segment drag is in progress; startingPoint is set and cleared with it.
     */
    private WireShapeEditor wireEditor;
    private Point startingPoint;
    /**
     * The joints as they were at the last save; used to skip saving when an edit ends with the
     * same points.
     */
    private List<Point> wireJointBeforeLastEdit;
    /**
     * Non-null when the path being edited collides; it is painted in red and makes testIsValid
     * return false.
     */
    private CollisionDetection.CollisionResults validationResults;

    /**
     * Wires inside a grouping are shown but cannot be edited.
     */
    public WireEditor(LogicList destinationLogicList, EditorInteraction interaction, UndoList undoList, Wire wire, Modifiable modifiable) {
        //careful not to use the original logic list
        this.workingLogicList = new LogicListInstance();
        this.undoList = undoList;
        this.interaction = interaction;
        this.wire = wire;
        this.wireType = wire.getType();
        this.modifiable = modifiable;
        this.canEdit = !destinationLogicList.getGroupings().contains(wire);
        // A copy is kept so later changes to the wire do not alter this baseline.
        wireJointBeforeLastEdit = wire.getCopyOfJoints();

        // Copy the non-wire items to a working logic list.
        destinationLogicList.copyTo(workingLogicList);
        // Remove this wire from the working list so it does not
        // confuse collision detection and the wire does not get highlighted.
        workingLogicList.removeWire(wire);
    }

    public void paint(Graphics2D graphics2D, float scale, DirtyRegion clipRect, ValueSetIdentifier valueSetIdentifier)
    {
        workingLogicList.paint(graphics2D, scale, clipRect, valueSetIdentifier);
        if (wireEditor != null) {
            wireEditor.paint(graphics2D, scale, clipRect, valueSetIdentifier);
        } else {
            wire.paint(graphics2D, scale, clipRect, valueSetIdentifier); //paint from the wire if nothing changed

            //draw control points
            wire.paintEditableHandles(graphics2D, scale, Color.green, valueSetIdentifier.getLanguageInfo());
        }

        if (validationResults != null)
        {
            validationResults.highlight(graphics2D, scale, Color.red, valueSetIdentifier);
        }
    }

    /**
     * Begin editing a wire segment.
     * @param clickPoint the point to edit at (the segment closest to this point is selected for editing).
     * @return true if start editing was successful, false if the wire cannot be edited at this point
     */
    public boolean startSegmentMove(Point clickPoint)
    {
        // The same 4.0 pixel tolerance is used for every hit test on this wire.
        if ( canEdit && wire.isOnWire(clickPoint, 4.0) )
        {
            final Wire.SegmentInfo segmentInfo = wire.getSegmentIndex(clickPoint, 4.0);
            if (segmentInfo == null)
                return false;

            // The segment's direction picks the shape editor, so the segment moves only across its
            // own direction.
            if (segmentInfo.isVertical)
                wireEditor = new VerticalSegmentWireShapeEditor(segmentInfo.index, wire);
            else
                wireEditor = new HorizontalSegmentWireShapeEditor(segmentInfo.index, wire);

            startingPoint = clickPoint;
            fireRepaint();
            return true;
        }
        return false;
    }

    /**
     * Repaints the union of the current and the previous area so the old drawing is wiped; the
     * padded current area is saved as the previous area for next time.
     */
    private void fireRepaint()
    {
        Rectangle currentBounds = null;
        if ( wireEditor != null )
            currentBounds = wireEditor.getBounds();
        if ( currentBounds == null )
            currentBounds = new Rectangle(wire.getBounds());

        //add padding for stuff that extends past the wire
        currentBounds.grow(EXPANSION_SIZE_TO_INCLUDE_ARROWS, EXPANSION_SIZE_TO_INCLUDE_ARROWS);

        reusableDirtyRegion.setBounds(currentBounds);
        if ( validationResults != null )
            validationResults.addBoundsToDirtyRegion(reusableDirtyRegion);
        // The bounds are copied before lastDirtyRegion is added, so the stored area does not keep
        // growing with each repaint.
        Rectangle currentBoundsForNextTime = new Rectangle(reusableDirtyRegion.getBounds());
        reusableDirtyRegion.add(lastDirtyRegion);
        interaction.needsRepainting( reusableDirtyRegion );
        lastDirtyRegion.setBounds( currentBoundsForNextTime );
    }

    /**
     * Move the selected segment to the specified location.
     * Edit begins by calling startSegmentMove.
     * Must call endMove to end the move and update the wire.
     * @param location the location to move the selected segment to
     */
    public void moveTo(Point location)
    {
        // Moves are always measured from the original click point, not from the last move, so the
        // editor gets a total offset. For example, a click at (100,50) and a drag to (130,50)
        // gives (30,0).
        if ( !canEdit|| startingPoint == null  || wireEditor == null )
            return;
        final Point relativeMove = new Point(location.x - startingPoint.x, location.y - startingPoint.y);
        wireEditor.move(relativeMove);

        //validate here as we go for more responsiveness
        validationResults = validateWirePath(wireEditor.getWorkingPoints());
        fireRepaint();
    }

    /**
     * End editing of a wire segment.
     * Note that if some other action has already ended the editing, this method does nothing.
     * @param location the location to adjust the segment before ending the edit
     */
    public void endMove(Point location)
    {
        if (wireEditor == null)
            return;

        //move to the latest location, just in case there was no lastPoint drag at the same location
        moveTo(location);

        updatePointsAfterMove();
        fireRepaint();
    }

    /**
     * End editing without moving anything
     * Use only when openHand has changed the wire to be selected, not deselected. Otherwise, use cancelEditing()
     */
    public void endEdit()
    {
        updatePointsAfterMove();
        interaction.editingStopped(null);
    }

    private void updatePointsAfterMove()
    {
        if (wireEditor == null)
            return;
        final List<Point> newPoints = wireEditor.getFinalPoints();
        // Fewer than two points cannot form a wire, so this throws instead of saving.
        if ( newPoints.size() < 2 )
            throw new RuntimeException("Wires must have at least 2 points! Otherwise, it's a dot or nothing.");
        if ( didJointsChange(newPoints) )
        {
            final com.callazo.logicbuilder.foundation.CollisionDetection.CollisionResults results = validateWirePath(newPoints);
            // A colliding path is dropped without saving; the wire keeps its old joints.
            if ( results == null )
                saveEditedPoints(newPoints);
        }
        validationResults = null;
        wireEditor = null;
        startingPoint = null;
        fireRepaint();
    }

    /**
     * Points are compared in order, so the same points in a different order count as a change.
     */
    private boolean didJointsChange(List<Point> newPoints)
    {
        if ( newPoints.size() != wireJointBeforeLastEdit.size() )
            return true;
        for (int i = 0; i < newPoints.size(); i++)
        {
            final Point newPoint = newPoints.get(i);
            final Point oldPoint = wireJointBeforeLastEdit.get(i);
            if ( !newPoint.equals(oldPoint) )
                return true;
        }
        return false;
    }

    private void saveEditedPoints(List<Point> newPoints)
    {
        if (!canEdit)
            return;
        final List<Point> oldPoints = wire.getCopyOfJoints();
        wire.setJoints(newPoints);
        // The new list becomes the baseline for the next comparison.
        wireJointBeforeLastEdit = newPoints;
        final EditWireMemento memento = new EditWireMemento(oldPoints, wire, workingLogicList);
        undoList.add(memento);
        final LogicList affectedItems = new LogicListInstance(wire);
        // Change code 4 is used unless connections were broken and remade, in which case 2 is
        // used.
        int changeType = 4;
        if ( ConnectionAssistant.breakAndRemakeConnections(affectedItems, workingLogicList))
        {
            changeType = 2;
        }
        modifiable.setModified(true, changeType);
    }

    /**
     * Check that wireJoints is a valid wire when the wire is put into a logic list.
     * @param wireJoints candidate wire joints
     * @return null if the wire would be valid, otherwise returns the collision.
     */
    private CollisionDetection.CollisionResults validateWirePath(List<Point> wireJoints)
    {   //validates the current working path, and returns null if it's okay
        // Groups are checked first, so a group collision is returned even if other shapes also
        // collide.
        Rectangle minBounds = SmallestRectangle.getSmallestRect(wireJoints);
        final Collidable editedWire = new EditedWireCollidable(wireJoints, minBounds);
        final WireCollisionIntersection wireCollisionIntersection = new WireCollisionIntersection(wireJoints, editedWire);

        //first check collision to groups
        CollisionDetection.CollisionResults newOverlapCheck = CollisionDetection.areWiresCollidingWithGroups( workingLogicList, List.of(), List.of(wireCollisionIntersection) );
        if ( newOverlapCheck != null )
            return newOverlapCheck;

        //then test against other shapes
        return CollisionDetection.isColliding(editedWire, workingLogicList);
    }

    private class EditedWireCollidable implements Collidable
    {
        private final  List<Point> points;
        private  final Rectangle bounds;

        public EditedWireCollidable(List<Point> points, Rectangle bounds)
        {
            this.points = points;
            this.bounds = bounds;
        }

        public int getCollidableType()
        {
            return 2;
        }

        public List<Rectangle> getCollisionRectangles()
        {
            return List.of();
        }

        public Rectangle getBounds()
        {
            return bounds;
        }

        @Override
        public void highlight(Graphics2D g2, float scale, Color color, ValueSetIdentifier valueSetIdentifier)
        {
            wire.getDefinition().getWireSkin().highlight(g2, points, wireType, color);
        }

        @Override
        public void strongerHighlight(Graphics2D graphics, float scale, Color color, ValueSetIdentifier valueSetIdentifier)
        {
            wire.getDefinition().getWireSkin().strongerHighlight(graphics, points, wireType, color );
        }
    }

    public boolean testIsValid()
    {
        return validationResults == null;
    }

    public boolean isOnJoint(Point location)
    {
        return wire.getJoint(location, 4.0) != null;
    }

    public boolean isRemovable(Point joint)
    {
        return wire.canRemoveJoint(joint, 4.0 );
    }

    public static class EditWireMemento implements Memento
    {
        private List<Point> originalWireJoints;
        private Wire wire;
        private LogicList logicList;

        public EditWireMemento(List<Point> originalWireJoints, Wire wire, LogicList workingLogicList)
        {
            this.originalWireJoints = originalWireJoints;
            this.wire = wire;
            logicList = workingLogicList;
        }

        public String getDescription(LanguageInfo languageInfo)
        {
            return languageInfo.getText("Edited_Wire");
        }

        public void restore(UndoList undoLord, Modifiable modifiable)
        {
            // The current joints are saved before restoring, so undoing this pushes a memento that
            // redoes the edit.
            final List<Point> restorePoints = wire.getCopyOfJoints();
            wire.setJoints(originalWireJoints);

            final LogicList affectedItems = new LogicListInstance(wire);
            int changeType = 4;
            // Connections are rebuilt against the working list copied when the editor was made,
            // not against the live logic list.
            if ( ConnectionAssistant.breakAndRemakeConnections( affectedItems, logicList) )
            {
                changeType = 2;
            }

            final EditWireMemento redoMoveMemento = new EditWireMemento(restorePoints, wire, logicList);
            undoLord.add( redoMoveMemento);

            modifiable.setModified(true, changeType);
        }

    }

    public void addJoint(Point clickPoint)
    {
        if (!canEdit)
            return;
        wire.addJoint(clickPoint, 4.0);
        fireRepaint();   //just clear the last thing that was there.
    }

    public void removeJoint(Point clickPoint)
    {   //remove the point that is closest to the click point (and not a wire end)
        if (!canEdit)
            return;
        wire.removeJoint(clickPoint, 4.0);
        fireRepaint();   //just clear the last thing that was there.
    }

    public void cancelEditing()
    {
        interaction.editingStopped(null);   //dont pass a memento, because the wire was cancelled, so nothing changed
    }

    public ResizeEdge getResizeDirection(Point testPoint) {
        return wire.getReshapeDirection(testPoint, 4.0);
    }

    public void setInteraction(EditorInteraction interaction)
    {
        this.interaction = interaction;
    }

    /**
     * The list is changed in place by snapping and optimizing, and then replaced by a copy with no
     * diagonal steps.
     */
    public void setJoints(List<Point> newPoints)
    {
        if (!canEdit)
            return;

        //round off points
        newPoints.forEach(Utility::snapPointToGrid);
        WireOptimizer.optimizeJoints(newPoints, wire.getJunctions());

        // Checked after optimizing, because merging joints can leave fewer than two points.
        if ( newPoints.size() < 2 )
            throw new RuntimeException("Wires must have at least 2 points! Otherwise, it's a dot or nothing.");

        newPoints = eliminateDiagonals(newPoints);
        if ( didJointsChange(newPoints) )
        {
            validationResults = validateWirePath(newPoints);
            if ( validationResults == null )
            {
                saveEditedPoints(newPoints);
            }
        }
        //end the move
        wireEditor = null;
        startingPoint = null;
        fireRepaint();
        interaction.editingStopped(null);
    }

    /**
     * An L-shaped corner goes in wherever two points differ in both x and y. For example, (0,0) to
     * (10,20) becomes (0,0), (0,20), (10,20). An empty list throws.
     */
    private List<Point> eliminateDiagonals(List<Point> oldJoints)
    {
        final List<Point> newJoints = new ArrayList<>();
        Point lastPoint = oldJoints.get(0);
        newJoints.add(lastPoint);
        for (int i = 1; i < oldJoints.size(); i++)
        {
            Point point = oldJoints.get(i);
            if ( point.x != lastPoint.x && point.y != lastPoint.y )
                newJoints.add(new Point(lastPoint.x, point.y));
            newJoints.add(point);
            lastPoint = point;
        }
        return newJoints;
    }

}
