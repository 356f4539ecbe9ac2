/*
 * Holds the operations that move logic-list items and the undo step for a move. move hands out a
 * ReroutingMoveEditor for a non-empty selection; that editor shifts items through moveLogicList
 * and, when the edit ends, calls createMoveMemento to push a MoveMemento. Restoring a MoveMemento
 * builds a fresh editor, snapshots the current wire joints and label positions, undoes the move
 * with the stored offset and older snapshots, then pushes a new memento with the negated offset,
 * the fresh snapshots and swapped wire lists, so undo and redo alternate. After each restore the
 * list's bounds are recalculated and SizeService is told of any size change.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Movable;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;

import java.awt.Point;
import java.awt.Rectangle;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class contains all the methods for moving items around the logic list.
 */
public class MoveService {
    /**
     * Holds the most recent editor made by move, only to be returned by
     * getLastEditorForDebugPurposes.
     */
    private ReroutingMoveEditor lastEditorForDebugPurposes = null;
    private SizeService sizeService;

    public MoveService(SizeService sizeService) {
        this.sizeService = sizeService;
    }

    public ReroutingMoveEditor move(final LogicList destinationList, final UndoList undoList, final SelectionLord moveList, final EditorInteraction interaction, final Modifiable modifiable) {
        // Returns null for an empty selection, so callers must check before using the editor.
        if (moveList.isEmpty()) return null;

        lastEditorForDebugPurposes = new ReroutingMoveEditor(this, destinationList, undoList, moveList, interaction, modifiable);
        return lastEditorForDebugPurposes;
    }


    public void createMoveMemento(final UndoList undoList, final LogicList destinationLogicList, final LogicList listOfMovedItems, final EditorInteraction interaction, final Point offset, final Modifiable modifiable, final List<WireMoveMemento> wireJointTokens, final List<Label.LabelToken> labelTokens, List<Wire> deletedWires, List<Wire> addedWires) {
        final MoveMemento moveMemento = new MoveMemento(this, destinationLogicList, undoList, listOfMovedItems, interaction, offset, wireJointTokens, labelTokens, deletedWires, addedWires);
        undoList.add(moveMemento);
    }

    /**
     * One undo step for a move; its offset is the shift that reverses the move, and the joint and
     * label snapshots override that shift for the items they cover.
     */
    public static class MoveMemento implements Memento {
        private MoveService service;
        private LogicList destinationLogicList;
        private UndoList undoList;
        private SelectionLord moveList;
        private EditorInteraction interaction;
        private Point offset;
        private List<WireMoveMemento> wireMoveMementos = new LinkedList<WireMoveMemento>();
        private List<Label.LabelToken> labelTokens = new LinkedList<Label.LabelToken>();
        private List<Wire> deletedWires;
        private List<Wire> addedWires;

        public MoveMemento(final MoveService service, final LogicList destinationLogicList, final UndoList undoList, final LogicList moveList, final EditorInteraction interaction, final Point offset, final List<WireMoveMemento> wireMoveMementos, final List<Label.LabelToken> labelTokens, final List<Wire> deletedWires, final List<Wire> addedWires) {
            this.addedWires = addedWires;
            this.service = service;
            this.destinationLogicList = destinationLogicList;
            this.undoList = undoList;
            this.wireMoveMementos = wireMoveMementos;
            this.labelTokens = labelTokens;
            this.deletedWires = deletedWires;
            // The moved items are collected into a SelectionLord of its own instead of keeping the
            // caller's list.
            this.moveList = new SelectionLord();
            this.moveList.addAll(moveList);
            this.interaction = interaction;
            this.offset = offset;
        }

        @Override
        public void restore(UndoList undoList, Modifiable modifiable) {
            final ReroutingMoveEditor editor;
            editor = new ReroutingMoveEditor(this.service, this.destinationLogicList, this.undoList, this.moveList, this.interaction, modifiable);
            final List<WireMoveMemento> newWireMoveMementos = new LinkedList<WireMoveMemento>();
            final List<Label.LabelToken> newLabelTokens = new LinkedList<Label.LabelToken>();

            // The snapshots must be taken before unMove, because they record the moved positions
            // that the redo memento has to bring back.
            createWireTokens(newWireMoveMementos);
            createLabelTokens(newLabelTokens);

            editor.unMove(offset, wireMoveMementos, labelTokens);
            // The redo shifts the other way: an offset of (-60,30) becomes (60,-30).
            final Point newOffSet = new Point(-this.offset.x, -this.offset.y);
            // The redo swaps added and deleted wires so that it reverses this undo.
            final Memento redoMoveMemento;
            redoMoveMemento = new MoveMemento(this.service, this.destinationLogicList, this.undoList, this.moveList, this.interaction, newOffSet, newWireMoveMementos, newLabelTokens, addedWires, deletedWires);
            // The change type is 2 if wires were added back, removed, or connections were remade,
            // else 4.
            int changeType = 4;
            if (handleAddedWires()) {
                changeType = 2;
            }
            if (handleDeletedWires()) {
                changeType = 2;
            }
            if (ConnectionAssistant.breakAndRemakeConnections(this.moveList, this.destinationLogicList)) {
                changeType = 2;
            }

            // Runs after all moves and wire changes so the new bounds include every restored item.
            this.service.updateLogicListSize(this.destinationLogicList);
            editor.updateMovedGroupsBounds();

            modifiable.setModified(true, changeType);
            // The redo memento goes into the undo list passed to restore, not the one stored in
            // this memento.
            undoList.add(redoMoveMemento);
        }

        /**
         * This method adds all the deleted wires back into the logic list. It also makes the connections for
         * the wires.
         */
        private boolean handleDeletedWires() {
            // Puts the deleted wires back into the destination list and remakes connections only
            // for those wires; reports whether there were any.
            if (deletedWires.isEmpty())
                return false;

            destinationLogicList.getWires().addAll(deletedWires);

            final LogicListInstance logicListOfAddedWires = new LogicListInstance();
            logicListOfAddedWires.addWires(deletedWires);
            ConnectionAssistant.breakAndRemakeConnections(logicListOfAddedWires, destinationLogicList);
            return true;
        }

        /**
         * This method removes all the wires added during the move from the logic list.
         * It also removes their connections.
         */
        private boolean handleAddedWires() {
            // Takes the wires added during the move out of the destination list and removes their
            // connections; reports whether there were any.
            if (addedWires.isEmpty())
                return false;

            destinationLogicList.getWires().removeAll(addedWires);
            final LogicListInstance logicListOfDeletedWires = new LogicListInstance();
            logicListOfDeletedWires.addWires(addedWires);
            ConnectionAssistant.removeConnections(logicListOfDeletedWires);
            return true;
        }

        /**
         * A fresh token is taken from each label that already has a token, so the redo covers the
         * same labels as this undo.
         */
        private void createLabelTokens(List<Label.LabelToken> newLabelTokens) {
            Label.LabelToken oldLabelToken;
            Label.LabelToken newLabelToken;
            for (final Iterator<Label.LabelToken> iterator = labelTokens.iterator(); iterator.hasNext();) {
                oldLabelToken = iterator.next();
                newLabelToken = oldLabelToken.getLabel().getLabelToken();
                newLabelTokens.add(newLabelToken);
            }
        }

        /**
         * Copies each wire's current joints into a new memento; the wire object itself is shared
         * with the old memento.
         */
        private void createWireTokens(List<WireMoveMemento> newWireJointTokens) {
            WireMoveMemento oldJointsToken;
            WireMoveMemento newJointsToken;
            for (final Iterator<WireMoveMemento> iterator = wireMoveMementos.iterator(); iterator.hasNext();) {
                oldJointsToken = iterator.next();
                newJointsToken = new WireMoveMemento(oldJointsToken.getWire(), oldJointsToken.getWire().getCopyOfJoints());
                newWireJointTokens.add(newJointsToken);
            }
        }

        @Override
        public String getDescription(final LanguageInfo languageInfo) {
            // More than one item gives the generic message; a single item is matched by category
            // in the order microblock, label, figure, wire, and a list matching none of them also
            // falls back to the generic message.
            if (moveList.size() > 1) return languageInfo.getText("move-many-message");

            if (moveList.getMicroblocks().size() == 1) {
                final String[] arguments = new String[1];
                arguments[0] = languageInfo.getText(moveList.getMicroblocks().get(0).getDisplayNameKey());
                return MessageFormat.format(languageInfo.getText("move-microblock-message"), (Object[]) arguments);
            }

            if (moveList.getLabels().size() == 1) return languageInfo.getText("move-label-message");

            if (moveList.getFigures().size() == 1) {
                final String[] arguments = new String[1];
                arguments[0] = languageInfo.getText(moveList.getFigures().get(0).getDefinition().getDisplayNameResourceKey());
                return MessageFormat.format(languageInfo.getText("move-figure-message"), (Object[]) arguments);
            }

            if (moveList.getWires().size() == 1) return languageInfo.getText("move-wire-message");


            return languageInfo.getText("move-many-message");
        }
    }


    public ReroutingMoveEditor getLastEditorForDebugPurposes() {
        return lastEditorForDebugPurposes;
    }

    /**
     * Shifts the whole list by its negated top-left corner, snapped to the grid without rounding
     * up, so the list ends up near the origin; a list with no bounds is left as it is.
     */
    void resetOrigin(final LogicList logicList) {
        Rectangle bounds = logicList.calculateSmallestRectangle(false);
        if (bounds == null)
            return;
        int newX = Utility.snapToGridWithoutRoundingUp(-bounds.x);
        int newY = Utility.snapToGridWithoutRoundingUp(-bounds.y);
        final Point offset = new Point(newX, newY);
        moveLogicList(offset, logicList);
        bounds = logicList.calculateSmallestRectangle(false);
    }

    /**
     * All four categories get the same offset, and each item is shifted through its own
     * setLocation.
     */
    void moveLogicList(final Point offset, final LogicList logicList) {
        moveMovables(offset, logicList.getMicroblocks());
        moveMovables(offset, logicList.getWires());
        moveMovables(offset, logicList.getLabels());
        moveMovables(offset, logicList.getFigures());
    }

    /**
     * Despite the name this returns the new location, the sum of both points: (100,50) plus
     * (-60,30) gives (40,80).
     */
    public static Point getOffset(final Point currentLocation, final Point distance) {
        return new Point((currentLocation.x + distance.x), (currentLocation.y + distance.y));
    }

    /**
     * The list is untyped, and each element is cast to Movable.
     */
    void moveMovables(final Point offset, final List movables) {
        Movable movable;
        Point newLocation;
        for (Iterator iterator = movables.iterator(); iterator.hasNext();) {
            movable = (Movable) iterator.next();
            newLocation = getOffset(movable.getLocation(), offset);
            movable.setLocation(newLocation);
        }
    }

    /**
     * Labels with a token are restored from it; every other label in the list is shifted by the
     * offset, so no label is moved twice.
     */
    void unMoveLabels(final Point offset, final List<Label> labels, final List<Label.LabelToken> labelTokens) {
        final List<Label> tokenizedLabels = new LinkedList<Label>();
        Point newLocation;
        for (final Label.LabelToken token : labelTokens) {
            token.restore();
            tokenizedLabels.add(token.getLabel());
        }

        for (final Label label : labels) {
            if (tokenizedLabels.contains(label))
                continue;
            newLocation = getOffset(label.getLocation(), offset);
            label.setLocation(newLocation);
        }
    }

    /**
     * Restores the saved joints of each wire that has a memento, and shifts the remaining wires by the offset.
     *
     * @param offset the offset of the move
     * @param wires the wires to move
     * @param wireMoveMementos the wires to restore
     */
    void unMoveWires(final Point offset, final List<Wire> wires, final List<WireMoveMemento> wireMoveMementos) {
        final List<Wire> tokenizedWires = new LinkedList<Wire>();
        Point newLocation;
        List<Point> originalJoints;
        for (final WireMoveMemento wireMoveMemento : wireMoveMementos) {
            final Wire wire = wireMoveMemento.getWire();
            originalJoints = wireMoveMemento.getOriginalPoints();
            // A snapshot with fewer than two joints aborts the whole restore with a
            // RuntimeException, and wires earlier in the list keep their restored joints.
            if (originalJoints.size() < 2)
                throw new RuntimeException("Wires must have at least 2 points! Otherwise, it's a dot or nothing.");

            wire.setJoints(originalJoints);
            tokenizedWires.add(wire);
        }

        // Wires restored from a snapshot are skipped here, so only wires without one are shifted
        // by the offset.
        for (final Wire wire : wires) {
            if (tokenizedWires.contains(wire))
                continue;
            newLocation = getOffset(wire.getLocation(), offset);
            wire.setLocation(newLocation);
        }
    }

    void updateLogicListSize(final LogicList logicList) {
        // The bounds are copied before recalculation so the comparison is against the old values,
        // and SizeService is notified only when they differ.
        final Rectangle bounds = new Rectangle(logicList.getBounds());
        logicList.recalcuateBounds();
        if (!bounds.equals(logicList.getBounds()))
            sizeService.notifyLogicListSizeChange(logicList);
    }


}
