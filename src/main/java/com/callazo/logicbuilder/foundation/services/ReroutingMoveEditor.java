/*
 * Drives an interactive drag or keyboard nudge of selected diagram items, and can reroute wires
 * that are only partly selected instead of translating them whole. Setting the starting point
 * records whether to reroute and drops the hint of any wire under the cursor. initializeInternal
 * then widens the selection to physically connected things. It builds one WireRerouteEditor per
 * hinted wire and snapshots the lists used for collision tests and painting. Each move step
 * translates plain items and hands hinted wires to their editors while accumulating a dirty
 * rectangle. endEdit reconnects, optimizes or deletes wires and records an undo memento, while
 * cancelEditing reverses the move through the move service.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.logicbuilder.foundation.CollisionDetection;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.group.Group;
import com.callazo.logicbuilder.foundation.group.Groupings;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitor;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitorCancelable;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.links.editor.DockHorizontallyRerouter;
import com.callazo.logicbuilder.foundation.links.editor.LabelTagAlongRerouter;
import com.callazo.logicbuilder.foundation.links.editor.MoveSelectionLord;
import com.callazo.logicbuilder.foundation.links.editor.ReroutingWire;
import com.callazo.logicbuilder.foundation.links.editor.SelectionHint;
import com.callazo.logicbuilder.foundation.links.editor.SimpleRerouter;
import com.callazo.logicbuilder.foundation.links.editor.WireOptimizer;
import com.callazo.logicbuilder.foundation.links.editor.WireRerouteEditor;
import com.callazo.logicbuilder.foundation.links.editor.WireRerouter;
import com.callazo.logicbuilder.foundation.links.editor.WireTagAlongRerouter;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ReroutingMoveEditor extends MoveEditor
{
    /**
     * The working selection plus whatever each reroute editor adds; rebuilt by initializeInternal
     * and used for snapping, collision tests, connection repair, wire cleanup and the undo
     * memento.
     */
    private LogicList affectedItems;
    /**
     * Built once per initialization and painted in place of destinationList while hasInitialized
     * is true; rerouted wires are left out because their editors paint them.
     */
    private LogicList thingsToPaintManually;
    /**
     * Snapshot of destinationList without the affected items, so collision tests never compare a
     * moved item with its own original copy.
     */
    private final LogicList destinationSansMoveList;

    /**
     * Kept so cleanupWires can validate hints on the list the caller passed in, even after
     * workingMoveList has been replaced.
     */
    private final SelectionLord originalMoveList;
    /**
     * Starts as the caller's list but is replaced by the expanded, physically connected selection
     * when rerouting is on.
     */
    private SelectionLord workingMoveList;
    /**
     * Keyed by the original wire; a wire with an entry is rerouted rather than translated, and is
     * left out of the rigid bounds and of the manually painted list.
     */
    private final HashMap<Wire,WireRerouteEditor> wireRerouteEditors = new HashMap<Wire,WireRerouteEditor>();
    /**
     * Filled by cleanupWires with wires whose joints could not be optimized; handed to the undo
     * memento as deleted wires.
     */
    private final List<Wire> wiresToDelete = new ArrayList<Wire>();

    private boolean rerouteConnections = false;
    /**
     * Bounds of everything that moves rigidly, translated by each step's offset in
     * performActualMove to seed the dirty rectangle.
     */
    private final Rectangle boundsOfAffectedNonReroutedItems = new Rectangle();

    protected boolean nudging = false;
    /**
     * Step sizes chosen by getNudgeSize: the big step with control, the little step when snapping
     * to grid.
     */
    protected static final int BIG_NUDGE = 24;
    protected static final int LITTLE_NUDGE = 8;

    public ReroutingMoveEditor(MoveService moveService, LogicList destinationList,
                               UndoList undoList, SelectionLord moveList,
                               EditorInteraction interaction, Modifiable modifiable)
    {
        super(moveService, destinationList, undoList, moveList, interaction,modifiable);
        this.originalMoveList = moveList;
        // Both fields start on the same list; only workingMoveList may be swapped in
        // initializeInternal.
        this.workingMoveList = moveList;
        this.interaction = interaction;
        // Empty until initializeInternal fills it.
        this.destinationSansMoveList = new LogicListInstance();
    }

    /**
     * Sets the starting point of the move and whether wires should be rerouted.
     * @param startingPoint the starting point for the move.
     * @param reroute should wires be rerouted?
     */
    public void setStartingPoint(Point startingPoint, boolean reroute)
    {
        this.rerouteConnections = reroute;
        correctWireSelectionBasedOnStartingPoint(startingPoint);
        super.setStartingLocation(startingPoint);
    }

    /**
     * Starts the move with wire rerouting enabled.
     * @param startingPoint the starting point for the move.
     */
    @Override
    public void setStartingLocation(Point startingPoint)
    {
        setStartingPoint(startingPoint, true);
    }

    /**
     * If the starting point lies on a wire in the move list, that wire's
     * selection hint is removed from the move list.
     *
     * @param startingPoint the point where the user started the move
     */
    private void correctWireSelectionBasedOnStartingPoint(Point startingPoint)
    {
        // The 4.0 tolerance is passed to Wire.isOnWire when testing the starting point.
        IsOnWireVisitor isOnWireVisitor = new IsOnWireVisitor(startingPoint, 4.0);

        // The visitor cancels itself on the first hit, so at most one wire is ever found.
        workingMoveList.visitElementsCancelable(4, isOnWireVisitor);
        if (isOnWireVisitor.wire == null)
            return;

        // Without a hint, initializeWireRelatedInfo makes no reroute editor for the wire, so
        // moveWires translates it whole.
        workingMoveList.removeWireHint(isOnWireVisitor.wire);
    }

    /**
     * Records the first visited wire that passes isOnWire and then stops the visit; microblocks,
     * labels and figures are ignored.
     */
    private static class IsOnWireVisitor implements LogicListVisitorCancelable
    {
        private boolean keepVisiting = true;
        private final Point point;
        private final double marginOfError;
        private Wire wire;

        public IsOnWireVisitor(Point point, double marginOfError)
        {
            this.point = point;
            this.marginOfError = marginOfError;
        }

        public void visitingMicroblock(Microblock microblock){}

        public void visitingWire(Wire wire)
        {
            if (!wire.isOnWire(point, marginOfError))
                return;

            this.wire = wire;
            keepVisiting = false;
        }

        public void visitingLabel(Label label){}

        public void visitingFigure(Figure figure){}

        public boolean keepVisiting()
        {
            return keepVisiting;
        }
    }

    /**
     * Order matters here: the selection is expanded before reroute editors are made, editors exist
     * before the affected list is built, and the affected list exists before the bounds, snapshot
     * and paint list that read it.
     */
    @Override
    protected void initializeInternal()
    {
        super.initializeInternal();

        if (rerouteConnections) {
            // Rerouting needs the whole connected group, so later steps use this expanded list
            // instead of the caller's selection.
            workingMoveList = MoveSelectionLord.selectPhysicallyConnectedThings(workingMoveList);
            initializeWireRelatedInfo();
        }
        // Must follow initializeWireRelatedInfo, because each reroute editor adds its items to the
        // list.
        buildListOfAffectedItems(rerouteConnections);
        super.createWireMementos(affectedItems); // AFTER initializeWireRelatedInfo!
        // Depends on both affectedItems and the reroute editors made above.
        determineBoundsOfNonReroutedItems(rerouteConnections);

        // Cleared and refilled on each initialization, then stripped of affected items so it holds
        // only stationary things.
        destinationSansMoveList.clear();
        destinationList.copyTo(destinationSansMoveList);
        destinationSansMoveList.removeAll(affectedItems);

        thingsToPaintManually = buildListOfThingsToPaint();
    	// Falls back to the point (0,0) when getReferenceItem finds no item in the affected list.
    	referenceBoundable = getReferenceItem(affectedItems);
    	if (referenceBoundable!=null)
    		originalLocationOfReferenceBoundable = referenceBoundable.getBounds().getLocation();
    	else
    		originalLocationOfReferenceBoundable = new Point();
    }

    @Override
    protected boolean initializeSnapToGrid() {
         // the list of things being moved contains something besides the wire...
         return  ! affectedItems.containsNoLogicItems();
    }

    /**
     * Without rerouting the affected items are exactly the working selection. With rerouting,
     * every reroute editor appends the extra items it will change.
     */
    private void buildListOfAffectedItems(boolean rerouteConnections)
    {
        affectedItems = new LogicListInstance();
        workingMoveList.copyTo(affectedItems);
        if (!rerouteConnections)
            return;

        for(WireRerouteEditor rerouteEditor : wireRerouteEditors.values())
        {
            rerouteEditor.buildAffectedItems(affectedItems);
        }
    }

    /**
     * Rigid bounds cover microblocks, labels, figures and non-rerouted wires. Rerouted wires are
     * skipped because their editors report their own changes.
     */
    private void determineBoundsOfNonReroutedItems(boolean rerouteConnections)
    {
        if (!rerouteConnections)
        {
            // When not rerouting, every affected item moves rigidly, so one smallest rectangle
            // covers them all.
            boundsOfAffectedNonReroutedItems.setBounds(affectedItems.calculateSmallestRectangle(false));
            return;
        }

        final SmallestRectangle smallestRectangle = new SmallestRectangle();
        affectedItems.visitElements(15, new LogicListVisitor() {
            public void visitingMicroblock(Microblock microblock)
            {
                smallestRectangle.sizeToAccomodate(microblock.getBounds());
            }

            public void visitingWire(Wire wire)
            {
                if (wireRerouteEditors.get(wire)==null) //We don't want the wire represented by a rectangle.
                    smallestRectangle.sizeToAccomodate(wire.getBounds());
            }

            public void visitingLabel(Label label)
            {
                smallestRectangle.sizeToAccomodate(label.getBounds());
            }

            public void visitingFigure(Figure figure)
            {
                smallestRectangle.sizeToAccomodate(figure.getBounds());
            }
        });

        Rectangle rectangle = smallestRectangle.getRectangle();
        // When getRectangle returns null, the field keeps its earlier value, which is an empty
        // rectangle on first use.
        if (rectangle !=null)
            boundsOfAffectedNonReroutedItems.setBounds(rectangle);
    }

    /**
     * Copies every microblock, label and figure of the destination, but only those wires that are
     * not rerouted. It also copies the destination's groups so group painting still happens.
     */
    private LogicList buildListOfThingsToPaint() {
        final LogicListInstance paintedThings = new LogicListInstance();

        destinationList.visitElements(15, new LogicListVisitor() {
            public void visitingMicroblock(Microblock microblock) {
                paintedThings.addMicroblock(microblock);
            }

            public void visitingWire(Wire wire) {
                // A wire is left out only when it is both affected and has a reroute editor; for
                // example, a selected wire without a hint is still painted here.
                if (!affectedItems.contains(wire))
                    paintedThings.addWire(wire);
                else if (wireRerouteEditors.get(wire)==null)
                    paintedThings.addWire(wire);
            }

            public void visitingLabel(Label label) {
                paintedThings.addLabel(label);
            }

            public void visitingFigure(Figure figure) {
                paintedThings.addFigure(figure);
            }
        });
        Groupings groupings = paintedThings.getGroupings();
        for (Group group : destinationList.getGroupings().getGroups()) {
            groupings.addGroup(group);
        }
        return paintedThings;
    }

    /**
     * Builds a reroute editor for each wire in the working list that carries a selection hint,
     * together with tag-along rerouters for neighbours joined to its rerouted stretch.
     */
    private void initializeWireRelatedInfo()
    {
        java.util.List<Wire> wires = workingMoveList.getWires();
        for (int i = 0; i < wires.size(); i++)
        {
            Wire wire = wires.get(i);
            SelectionHint selectionHint = workingMoveList.getWireHint(wire);
            // A wire with no hint moves whole and gets no entry in wireRerouteEditors.
            if (selectionHint==null)
                continue;

            java.util.List<LabelTagAlongRerouter> tagAlongLabelRerouters = new LinkedList<LabelTagAlongRerouter>();
            java.util.List<WireTagAlongRerouter> tagAlongWireRerouters = new LinkedList<WireTagAlongRerouter>();
            WireRerouter wireRerouter = instantiateWireRerouteEditor(wire, selectionHint);
            // Tag-alongs are tied to the editable copy, so they follow the rerouted shape rather
            // than the original wire.
            determineTagAlongRerouters(wire, wireRerouter.getEditableWire(), tagAlongLabelRerouters, tagAlongWireRerouters );
            WireRerouteEditor wireRerouteEditor = new WireRerouteEditor(wireRerouter, tagAlongLabelRerouters, tagAlongWireRerouters);
            wireRerouteEditors.put(wire,wireRerouteEditor);
        }
    }

    /**
     * Collects the wire's junctions lying between the joints before and after the reroute point,
     * and gathers tag-along rerouters for each junction found.
     */
    private void determineTagAlongRerouters(Wire wire, ReroutingWire editableWire, java.util.List<LabelTagAlongRerouter> tagAlongLabelRerouters, java.util.List<WireTagAlongRerouter> tagAlongWireRerouters )
    {
        java.util.List<Junction> junctionsOnPath =
                WireOptimizer.getJunctionsBetweenPoints(editableWire.getJointBeforeReroute().getPoint(),
                        editableWire.getJointAfterReroute().getPoint(),
                        wire.getJunctions());
        for (Junction junction : junctionsOnPath)
        {
            // A junction sitting exactly on the joint after the reroute gets no tag-along
            // rerouters.
            if (editableWire.getJointAfterReroute().getPoint().equals(junction.getJunctionLocation()))
                continue;

            determineTagAlongReroutersForJunction(wire, editableWire, junction, tagAlongLabelRerouters, tagAlongWireRerouters);
        }
    }

    /**
     * Every wire or label sharing this junction, other than the wire itself, that is not in the
     * working selection follows the junction location. Selected ones already move with the
     * selection, and other container types are ignored.
     */
    private void determineTagAlongReroutersForJunction(Wire wire, ReroutingWire editableWire, Junction junction, java.util.List<LabelTagAlongRerouter> tagAlongLabelRerouters, java.util.List<WireTagAlongRerouter> tagAlongWireRerouters)
    {
        for (JunctionContainer junctionContainer : junction.getJunctionContainers())
        {
            if (junctionContainer == wire)
                continue;

            if (junctionContainer instanceof Wire)
            {
                Wire connectedWire = (Wire) junctionContainer;
                if (!workingMoveList.contains(connectedWire))
                    tagAlongWireRerouters.add(new WireTagAlongRerouter(editableWire, connectedWire, junction.getJunctionLocation()));
            }
            else if (junctionContainer instanceof Label)
            {
                Label connectedLabel = (Label) junctionContainer;
                if (!workingMoveList.contains(connectedLabel))
                    tagAlongLabelRerouters.add(new LabelTagAlongRerouter(editableWire, connectedLabel, junction.getJunctionLocation()));
            }
        }
    }

    /**
     * Uses a plain rerouter unless the joint before the reroute sits on a receptacle or label. For
     * an input receptacle with index 2 on a microblock whose highest input index is 3, the docking
     * rerouter gets true, 3 and 4.
     */
    private WireRerouter instantiateWireRerouteEditor(Wire wire, SelectionHint hint)
    {
        ReroutingWire wireRerouter = new ReroutingWire(wire, hint, true);

        //if the joint before the reroute sits on a receptacle or label, dock horizontally
        //instead of rerouting straight from the current point to the selection point.
        ReroutingInfoForReceptacleOrLabel beforeRerouteInfo =
                getReroutingInfo(wire,wireRerouter.getJointBeforeReroute().getPoint());
        if (beforeRerouteInfo == null)
            return new SimpleRerouter(wireRerouter);

        return new DockHorizontallyRerouter(wireRerouter, beforeRerouteInfo.isInput, beforeRerouteInfo.index+1, beforeRerouteInfo.highestIndex+1 );
    }

    /**
     * Returns null when the wire has no junction at the point, or when no receptacle or label
     * shares it. Otherwise the first such container decides the result, because the loop stops
     * once rerouteInfo is set.
     */
    public ReroutingInfoForReceptacleOrLabel getReroutingInfo(Wire wire, Point pointToCheck)
    {
        Junction junction = wire.getJunctionAt(pointToCheck);
        if (junction==null)
            return null;

        ReroutingInfoForReceptacleOrLabel rerouteInfo = null;
        for(Iterator iterator = junction.getJunctionContainers().iterator(); iterator.hasNext() && rerouteInfo==null;)
        {
            JunctionContainer container = (JunctionContainer) iterator.next();
            if (container instanceof Receptacle)
            {
                Receptacle receptacle = (Receptacle) container;
                int highestIndex = 0;
                // The highest index is taken from the same side (inputs or outputs) as the
                // receptacle itself.
                if (receptacle.isInput())
                    highestIndex = getHighestReceptacleIndex(receptacle.getMicroblock().getInputReceptacles());
                else
                    highestIndex = getHighestReceptacleIndex(receptacle.getMicroblock().getOutputReceptacles());

                rerouteInfo = new ReroutingInfoForReceptacleOrLabel(receptacle.getIndex(), highestIndex, receptacle.isInput());
            }
            else if (container instanceof Label)
            {
                // A label reports 0 for both indexes, so the docking rerouter receives 1 and 1.
                rerouteInfo = new ReroutingInfoForReceptacleOrLabel(0,0,container.isInput());
            }
        }
        return rerouteInfo;
    }

    private static class ReroutingInfoForReceptacleOrLabel
    {
        private final int index;
        private final int highestIndex;
        private final boolean isInput;

        public ReroutingInfoForReceptacleOrLabel(int index, int highestIndex, boolean isInput)
        {
            this.index = index;
            this.highestIndex = highestIndex;
            this.isInput = isInput;
        }
    }

    /**
     * Returns -1 for an empty list; indices 0, 2 and 1 give 2.
     */
    private int getHighestReceptacleIndex(List receptacles)
    {
        int highestIndex = -1;
        for (Iterator iterator = receptacles.iterator(); iterator.hasNext();)
        {
            Receptacle receptacle = (Receptacle) iterator.next();
            if (highestIndex < receptacle.getIndex())
                highestIndex = receptacle.getIndex();
        }
        return highestIndex;
    }

    /**
     * Checks rerouted and moved wires against groups first, and falls back to the general
     * collision test only when that finds nothing. Any result is kept for paint to highlight in
     * red.
     */
    protected boolean testForLegalDropPoint()
    {
        collisionResults = CollisionDetection.areWiresCollidingWithGroups(this.destinationSansMoveList, affectedItems.getWires(), wireRerouteEditors.values());
        if(collisionResults == null)
            collisionResults = CollisionDetection.isColliding(affectedItems, destinationSansMoveList);
        return collisionResults == null;
    }

    /**
     * Starts a move at the origin if none is active, then steps lastPoint sideways by the nudge
     * size. Any exception is printed and swallowed.
     */
    public void nudgeHorizontally(boolean shifted, boolean control, boolean rerouteConnections)
    {
        try {
        if (lastPoint == null)
            this.setStartingPoint(new Point(0,0), rerouteConnections);
        // Marks the edit so endNudging will commit it.
        this.nudging = true;
        final int dir = getNudgeSize(control, shifted);
        this.setWayPoint(new Point(lastPoint.x + dir, lastPoint.y), false);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same as nudgeHorizontally, but steps along the y axis.
     */
    public void nudgeVertically(boolean shifted, boolean control, boolean rerouteConnections)
    {
        try {
        if (lastPoint == null)
            this.setStartingPoint(new Point(0,0), rerouteConnections);
        this.nudging = true;
        final int dir = getNudgeSize(control, shifted);
        this.setWayPoint(new Point(lastPoint.x, lastPoint.y + dir), false);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Control gives 24 whether or not snapping is on; otherwise 8 when snapping and 1 when not.
     * Shift negates the step, so shift with control yields -24.
     */
    protected int getNudgeSize(boolean control, boolean shifted)
    {
        int dir = 1;
        if (control)
            dir = BIG_NUDGE;
        else if (mustSnapToGrid)
            dir = LITTLE_NUDGE;
        if (shifted)
            dir = -dir;
        return dir;
    }

    /**
     * Commits at the last valid point only if a nudge happened, then clears the flag either way.
     */
    public void endNudging()
    {
        if (this.nudging)
            this.setFinalLocation(this.lastValidPoint, false);
        this.nudging = false;
    }

    /**
     * The dirty rectangle starts from the translated rigid bounds and is handed to moveWires for
     * the reroute editors. It is then padded, so for example (10,10,20,20) becomes (4,4,28,28)
     * after the translate and grow.
     */
    protected void performActualMove(Point offset) {
        boundsOfAffectedNonReroutedItems.translate(offset.x, offset.y);
        totalDirtyBounds.setBounds(boundsOfAffectedNonReroutedItems);

        moveWires(offset, totalDirtyBounds);

        moveService.moveMovables(offset, workingMoveList.getMicroblocks());
        moveService.moveMovables(offset, workingMoveList.getLabels());
        moveService.moveMovables(offset, workingMoveList.getFigures());
        totalDirtyBounds.translate(-2,-2);
        totalDirtyBounds.grow(4, 4);
    }

    /**
     * The new location is the wire's current location plus this step's offset. Rerouted wires pass
     * it to their editor along with the dirty rectangle, and other wires simply jump there.
     */
    protected void moveWires(Point offset, Rectangle reroutedBounds) {
        for (Wire wire : workingMoveList.getWires()) {
            Point newLocation = MoveService.getOffset(wire.getLocation(), offset);
            WireRerouteEditor wireRerouteEditor = wireRerouteEditors.get(wire);
            if (wireRerouteEditor == null)
                wire.setLocation(newLocation);
            else
            {
                wireRerouteEditor.move(wire, newLocation, reroutedBounds);
            }
        }
    }

    /**
     * Clearing the flag first means any later initialization builds no reroute editors and treats
     * all wires as plain translations.
     */
    @Override
    public void unMove(Point offset, java.util.List<WireMoveMemento> wireJointTokens, java.util.List<Label.LabelToken> labelTokens)
    {
        rerouteConnections = false;
        super.unMove(offset, wireJointTokens, labelTokens);
    }

    /**
     * Change type 4 is reported unless connections are remade or wires deleted, which switch it to
     * 2. The final two calls run even if anything inside the try block throws.
     */
    protected void endEdit()
    {
        int changeType = 4;
        try {
        // With this false, paint goes back to painting the whole destination list.
        hasInitialized = false;
        java.util.List<Wire.WireJointsToken> previousValueWireJointTokens = new LinkedList<Wire.WireJointsToken>();

        java.util.List<Label.LabelToken> previousValueLabelTokens = new LinkedList<Label.LabelToken>();
        // Tokens are saved before connections change; the label tokens go into the undo memento.
        saveAndGetTokens(previousValueWireJointTokens, previousValueLabelTokens);

        if (ConnectionAssistant.breakAndRemakeConnections(affectedItems, destinationList))
            changeType = 2;
        // Deleted wires lose their connections first, and then the remaining affected items are
        // reconnected a second time against the updated destination.
        if (cleanupWires())
        {
            LogicListInstance logicListOfDeletedWires = new LogicListInstance();
            logicListOfDeletedWires.addWires(wiresToDelete);
            ConnectionAssistant.removeConnections(logicListOfDeletedWires);
            ConnectionAssistant.breakAndRemakeConnections(affectedItems, destinationList);
            changeType = 2;
        }
        
        Point offset = this.getTotalOffset();
        moveService.updateLogicListSize(destinationList);

        updateMovedGroupsBounds();
        
        // The memento takes the offset, the wire mementos from initialization, the deleted wires
        // and an empty list of added wires.
        moveService.createMoveMemento( this.undoList, this.destinationList, this.affectedItems, this.interaction, offset, this.modifiable, this.wireMoveMementos, previousValueLabelTokens, this.wiresToDelete, new ArrayList<Wire>() /*wiresToAdd*/);

        }
        catch( Throwable t )
        {
        	t.printStackTrace();
        }
        interaction.editingStopped(null);
        modifiable.setModified(true,changeType);
    }

    private void saveAndGetTokens(java.util.List<Wire.WireJointsToken> previousValueWireJointTokens, java.util.List<Label.LabelToken> previousValueLabelTokens)
    {
        for(WireRerouteEditor rerouteEditor : wireRerouteEditors.values())
        {
            rerouteEditor.save(previousValueWireJointTokens, previousValueLabelTokens);
        }
    }

    private void cancelReroutingEditors()
    {
        for(WireRerouteEditor rerouteEditor : wireRerouteEditors.values())
        {
            rerouteEditor.cancel();
        }
    }

    /**
     * A wire whose joints optimizeJoints rejects is removed from the destination and, through the
     * iterator, from affectedItems without breaking the loop. Hints on the original selection are
     * revalidated afterwards.
     */
    protected boolean cleanupWires()
    {
        boolean wiresRemoved = false;
        for (Iterator iterator = affectedItems.getWires().iterator(); iterator.hasNext();)
        {
            Wire wire = (Wire) iterator.next();
            if (!WireOptimizer.optimizeJoints(wire))
            {
                wiresToDelete.add(wire);
                destinationList.getWires().remove(wire);
                iterator.remove();
                wiresRemoved = true;
            }
        }
        originalMoveList.validateHints();

        return wiresRemoved;
    }

    /**
     * Before initialization, or after endEdit, the destination is painted as is; during a move,
     * the prebuilt list is painted and each reroute editor draws its own wire. Both colliding
     * items are outlined in red when a collision is recorded.
     */
    public void paint(Graphics2D graphics2D, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier context)
    {
        if (!hasInitialized)
        {
            destinationList.paint(graphics2D,zoomFactor,dirtyRegion,context);
        }
        else
        {
            thingsToPaintManually.paint(graphics2D, zoomFactor, dirtyRegion,context);

            for(WireRerouteEditor rerouteEditor : wireRerouteEditors.values())
            {
                rerouteEditor.paint(graphics2D, zoomFactor, dirtyRegion,context);
            }
        }

        if (collisionResults != null)
        {
            collisionResults.sourceCollidable.highlight(graphics2D,zoomFactor, Color.red, context);
            collisionResults.destinationCollidable.highlight(graphics2D, zoomFactor, Color.red,context);
        }
    }

    /**
     * Reports a fixed message when the wire has no reroute editor, and otherwise returns whatever
     * the editor's comparison with the expected points yields.
     */
    public String compareReroutedWireShape(Wire wire, Point[] expectedPoints)
    {
        WireRerouteEditor wireRerouteEditor = wireRerouteEditors.get(wire);
        if (wireRerouteEditor==null)
            return "Wire is NOT being rerouted.";

        return wireRerouteEditor.compare(expectedPoints);
    }


	/**
	 * Reroute editors are cancelled before the move service touches microblocks, wires, labels and
	 * figures using the total offset. Connections are then remade, change type 0 is reported and
	 * group bounds refreshed before editing stops.
	 */
	public void cancelEditing() {
		Point offset = this.getTotalOffset();
		this.cancelReroutingEditors();
		this.moveService.moveMovables( offset, this.workingMoveList.getMicroblocks() );		
		this.moveService.unMoveWires( offset, this.workingMoveList.getWires(), this.wireMoveMementos );
		this.moveService.unMoveLabels( offset, this.workingMoveList.getLabels(), new ArrayList<Label.LabelToken>());
		this.moveService.moveMovables( offset, this.workingMoveList.getFigures() );
        ConnectionAssistant.breakAndRemakeConnections(this.workingMoveList, this.destinationList);        
        modifiable.setModified(true,0);
        this.updateMovedGroupsBounds();
        this.interaction.editingStopped(null);
	}
}
