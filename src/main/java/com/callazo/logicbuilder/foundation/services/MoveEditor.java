/*
 * Drags the items of a move list across a destination list during an interactive move: it tracks
 * the pointer, repaints the area that changed, flags collisions and records one undo step when the
 * move ends. Callers must call setStartingLocation first, which initializes once per edit and sets
 * lastPoint. Each later setWayPoint shifts the items by the delta from lastPoint, retests
 * collisions and reports the union of old and new bounds for repainting. setFinalLocation applies
 * a last way point, falls back to the last legal point if needed, and calls endEdit, which remakes
 * connections, pushes a move memento and clears the initialized flag. unMove replays a stored
 * offset and snapshots for undo.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.CollisionDetection;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.group.Group;
import com.callazo.logicbuilder.foundation.interfaces.Boundable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Paintable;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for editors that move the items of a move list around a destination logic list. Derived classes
 * decide whether moves snap to the grid.
 */
public abstract class MoveEditor implements Paintable, DefinitionableEditor {
    protected final MoveService moveService;
    protected final LogicList destinationList;
    protected final UndoList undoList;
    protected final LogicList moveList;
    protected EditorInteraction interaction;
    protected final Modifiable modifiable;
    /**
     * Makes initialize take its snapshots only once per edit; endEdit sets it back to false so the
     * next edit takes fresh ones.
     */
    protected boolean hasInitialized = false;

    /**
     * lastPoint is where deltas are measured from; lastValidPoint is the latest way point with no
     * collision, and setFinalLocation falls back to it.
     */
    protected Point lastPoint;
    protected Point lastValidPoint;
    protected boolean mustSnapToGrid = false;
    /**
     * The reference item and its starting location give getTotalOffset the net displacement of the
     * whole edit.
     */
    protected Boundable referenceBoundable;
    protected Point originalLocationOfReferenceBoundable;

    /**
     * Null means the current position is legal; paint highlights both collidables in red while it
     * is set.
     */
    protected CollisionDetection.CollisionResults collisionResults = null;
    private final RectangularDirtyRegion rectangularDirtyRegion = new RectangularDirtyRegion();
    protected final Rectangle totalDirtyBounds = new Rectangle(); // bounds of the move list after the latest move, plus any collision areas.
    private final Rectangle lastTotalDirtyBounds = new Rectangle(); // this is the last total dirty bounds that were added to the editor's dirty region.
    private final Rectangle reusableRectangle = new Rectangle();


    /**
     * Joint snapshots of each moved wire taken at initialization, handed to the undo memento so
     * wires can be restored exactly.
     */
    protected List<WireMoveMemento> wireMoveMementos = new ArrayList<WireMoveMemento>();
    private final List<Group> movedGroups;

    public MoveEditor(MoveService moveService, LogicList destinationList, UndoList undoList, LogicList moveList, EditorInteraction interaction, Modifiable modifiable) {
        this.moveService = moveService;
        this.destinationList = destinationList;
        this.undoList = undoList;
        this.moveList = moveList;
        this.interaction = interaction;
        this.modifiable = modifiable;
        // The groups are worked out once here, so the same groups get their bounds updated and are
        // painted for the whole life of the editor.
        this.movedGroups = destinationList.getGroupings().selectEntireGroup(destinationList, moveList);
    }

    public Point getLastPoint() {
        return lastPoint;
    }

    /**
     * The given Point object itself is stored as both last and last valid point, so the first way
     * point's delta is measured from it.
     */
    public void setStartingLocation(final Point startingPoint) {
        initialize();
        if (mustSnapToGrid)
            Utility.snapPointToGrid(startingPoint);
        this.lastPoint = startingPoint;
        this.lastValidPoint = startingPoint;
    }

    /**
     * The snap policy is read after initializeInternal; seeding lastTotalDirtyBounds with the
     * list's starting bounds makes the first repaint also clear the original position. If the move
     * list has no bounds, the rectangle keeps its old value.
     */
    private void initialize() {
        if (hasInitialized) return;

        hasInitialized = true;

        initializeInternal();

        mustSnapToGrid = initializeSnapToGrid();

        final Rectangle rectangle = moveList.calculateSmallestRectangle(false);
        if (rectangle != null)
            lastTotalDirtyBounds.setBounds(rectangle);
    }

    protected void initializeInternal() {
        this.referenceBoundable = getReferenceItem(moveList);
        createWireMementos(moveList);
        // With no reference item the origin (0,0) is recorded, so getTotalOffset then returns
        // (0,0).
        if (this.referenceBoundable != null)
            this.originalLocationOfReferenceBoundable = new Point(referenceBoundable.getBounds().getLocation());
        else
            this.originalLocationOfReferenceBoundable = new Point();
    }

    /**
     * Creates a copy of positions of all of the joints in each of the wires.
     */
    protected void createWireMementos(final LogicList moveList) {
        wireMoveMementos.clear();
        final List wiresToMove = moveList.getWires();
        for (Iterator iterator = wiresToMove.iterator(); iterator.hasNext();) {
            final Wire wire = (Wire) iterator.next();
            wireMoveMementos.add(new WireMoveMemento(wire, wire.getCopyOfJoints()));
        }
    }

    protected abstract boolean initializeSnapToGrid();

    /**
     * Picks the first item of the first non-empty category, checked in the order microblocks,
     * labels, wires, figures; returns null when all four are empty.
     */
    protected Boundable getReferenceItem(LogicList logicList) {
        if (logicList.getMicroblocks().size() != 0)
            return (Boundable) logicList.getMicroblocks().get(0);
        if (logicList.getLabels().size() != 0)
            return (Boundable) logicList.getLabels().get(0);
        if (logicList.getWires().size() != 0)
            return (Boundable) logicList.getWires().get(0);
        if (logicList.getFigures().size() != 0)
            return (Boundable) logicList.getFigures().get(0);

        return null;
    }

    /**
     * Set the way point at which an object has moved.
     *
     * @param wayPoint
     * @param snapToGrid whether the move snaps to the grid even if the editor doesn't require it
     */
    public void setWayPoint(final Point wayPoint, final boolean snapToGrid) {
        final Point offset;
        // When snapping, the way point is snapped and the delta is snapped again, so the items
        // move in grid steps even if lastPoint was off the grid.
        if ((mustSnapToGrid || snapToGrid)) {
            Utility.snapPointToGrid(wayPoint);
            offset = calculateLocationDelta(wayPoint);
            Utility.snapPointToGrid(offset);
        } else {
            // Example: lastPoint (100,40) and way point (130,25) give an offset of (30,-15).
            offset = calculateLocationDelta(wayPoint);
        }
        // lastPoint advances even when the new point turns out to collide, so the items keep
        // following the pointer.
        lastPoint = wayPoint;
        performActualMove(offset);

        // we need the dirty bounds of editor to be the last location of the logic list plus the new location.
        addCollisionResultBoundsToDirtyRegion(totalDirtyBounds);
        final boolean isValid = testForLegalDropPoint();
        if (isValid)
            lastValidPoint = lastPoint;

        // The repaint region is the new bounds joined with the bounds reported last time, so both
        // the old and the new positions are redrawn.
        rectangularDirtyRegion.setBounds(totalDirtyBounds);
        rectangularDirtyRegion.add(lastTotalDirtyBounds);
        interaction.needsRepainting(rectangularDirtyRegion);
        lastTotalDirtyBounds.setBounds(totalDirtyBounds);

        updateMovedGroupsBounds();
    }

    /**
     * Do the actual move: shift the move list by the given offset and record its new bounds as dirty.
     *
     * @param offset
     */
    protected void performActualMove(final Point offset) {
        moveService.moveLogicList(offset, moveList);
        final Rectangle rectangle = moveList.calculateSmallestRectangle(false);
        if (rectangle != null)
            totalDirtyBounds.setBounds(rectangle);
    }

    /**
     * Each collidable's bounds are enlarged to cover its highlight: for bounds (100,100,20,20)
     * translate gives (70,70,20,20) and grow gives (10,10,140,140), i.e. 90 more on the left and
     * top and 30 more on the right and bottom.
     */
    private void addCollisionResultBoundsToDirtyRegion(final Rectangle bounds) {
        if (collisionResults == null) return;

        reusableRectangle.setBounds(collisionResults.sourceCollidable.getBounds());
        reusableRectangle.translate(-30, -30);
        reusableRectangle.grow(60, 60);
        bounds.add(reusableRectangle);

        reusableRectangle.setBounds(collisionResults.destinationCollidable.getBounds());
        reusableRectangle.translate(-30, -30);
        reusableRectangle.grow(60, 60);
        bounds.add(reusableRectangle);
    }

    protected boolean testForLegalDropPoint() {
        // Wire-to-group collisions are tested first; the general list-to-list test runs only if
        // that finds none, and the first hit found is kept.
        this.collisionResults = CollisionDetection.areWiresCollidingWithGroups(destinationList, moveList.getWires(), List.of());
        if (this.collisionResults == null)
            this.collisionResults = CollisionDetection.isColliding(moveList, destinationList);

        return this.collisionResults == null;
    }

    /**
     * Reports the last test's result without testing again.
     */
    public boolean isAtLegalDropPoint() {
        return this.collisionResults == null;
    }

    /**
     * Calculate the difference between the given new point and the last point.
     *
     * @param newPoint
     * @return the delta from the last point to the new point
     */
    protected Point calculateLocationDelta(final Point newPoint) {
        final int deltaX = newPoint.x - lastPoint.x;
        final int deltaY = newPoint.y - lastPoint.y;
        return new Point(deltaX, deltaY);
    }

    /**
     * Calls initialize so the reference item exists for a later getTotalOffset; wires and labels
     * with snapshots are restored from them, everything else is shifted by the offset.
     */
    public void unMove(final Point offset, final List<WireMoveMemento> wireMoveMementos, final List<Label.LabelToken> labelTokens) {
        initialize();
        moveService.moveMovables(offset, moveList.getMicroblocks());
        moveService.unMoveWires(offset, moveList.getWires(), wireMoveMementos);
        moveService.unMoveLabels(offset, moveList.getLabels(), labelTokens);
        moveService.moveMovables(offset, moveList.getFigures());
    }

    public List getWireMoveMementos() {
        return wireMoveMementos;
    }

    public boolean setFinalLocation(final Point finalLocation, final boolean snapToGrid) {
        // setWayPoint already tests the drop point; the test is repeated here, and on a collision
        // the items are moved back by the delta from the final point to lastValidPoint.
        setWayPoint(finalLocation, snapToGrid);
        final boolean isValid = testForLegalDropPoint();
        if (!isValid)
            setWayPoint(lastValidPoint, snapToGrid);

        endEdit();
        return isValid;
    }

    /**
     * Finish the edit so we register an undo and remake the wire connections. Set the modification and then
     * that should be it.
     */
    protected void endEdit() {
        // The change type stays 4 unless connections were broken or remade, then it becomes 2.
        int changeType = 4;
        try {
            hasInitialized = false;
            if (ConnectionAssistant.breakAndRemakeConnections(moveList, destinationList)) {
                changeType = 2;
            }
            // The offset is original minus final location, which undoes the move: a reference
            // moved from (100,50) to (160,20) gives (-60,30).
            final Point offset = getTotalOffset();
            moveService.createMoveMemento(undoList, destinationList, moveList, interaction, offset, modifiable, wireMoveMementos, Collections.EMPTY_LIST, new ArrayList<Wire>(), new ArrayList<Wire>());

        } catch (Throwable t) {
            t.printStackTrace();
        }

        interaction.editingStopped(rectangularDirtyRegion);
        modifiable.setModified(true, changeType);
    }

    protected void updateMovedGroupsBounds() {
        for (Group movedGroup : movedGroups) {
            movedGroup.updateBounds();
        }
    }

    protected Point getTotalOffset() {
        Point finalLocation = new Point();
        if (referenceBoundable != null)
            finalLocation = referenceBoundable.getBounds().getLocation();
        return new Point(originalLocationOfReferenceBoundable.x - finalLocation.x, originalLocationOfReferenceBoundable.y - finalLocation.y);
    }

    @Override
    public void paint(final Graphics2D graphics, final float zoomFactor, final DirtyRegion dirtyRegion, final ValueSetIdentifier valueSetIdentifier) {
        destinationList.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
        paintGroups(graphics, dirtyRegion);
        moveList.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
        if (collisionResults != null) {
            collisionResults.sourceCollidable.highlight(graphics, zoomFactor, Color.red, valueSetIdentifier);
            collisionResults.destinationCollidable.highlight(graphics, zoomFactor, Color.red, valueSetIdentifier);
        }
    }

    protected void paintGroups(final Graphics2D graphics, final DirtyRegion dirtyRegion) {
        for (final Group group : movedGroups) {
            group.paint(graphics, dirtyRegion);
        }
    }

    @Override
    public void setInteraction(final EditorInteraction interaction) {
        this.interaction = interaction;
    }
}
