/*
 * Deletes items from a logic list and records a DeleteMemento that can put them back. The public
 * delete first refuses fully grouped logic, then hands the group-adjusted selection to
 * deleteAbsolute. deleteAbsolute alerts deletion observers, strips the microblocks from the edit
 * order, the Rnet menu order and the graphic properties, and keeps the removal indices and removed
 * properties in the memento. It then drops connections, removes the items, frees their figure
 * resources and marks the program modified. The memento's restore calls back into the AddService
 * and OrderedMicroblockListService passed to initialize, so initialize must run before any delete
 * or undo.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramMetaMicroblocks;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.group.Groupings;
import com.callazo.logicbuilder.foundation.interfaces.EditOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService.GraphicInfo;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService.GraphicProperty;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeleteService {
    /**
     * Both services stay null until initialize is called; deleteAbsolute uses editOrderService
     * directly and DeleteMemento.restore uses both.
     */
    private AddService addService = null;
    private OrderedMicroblockListService editOrderService ;
    /**
     * Holds the DeletionObservers for this instance only; each is notified once per deleteAbsolute
     * call that has something to delete.
     */
    private ObservableOverlord observableOverlord = new ObservableOverlord();

    public void initialize(AddService addService, OrderedMicroblockListService editOrderService) {
        this.addService = addService;
        this.editOrderService = editOrderService;
    }

    public void delete(ControlProgram controlProgram, LogicBlock target, Microblock microblock, EditorInteraction editorInteraction) {
        // Wraps the single microblock in a new list and takes the undo list, resources and graphic
        // info from the program, which also serves as the Modifiable and the Rnet menu order
        // container.
        delete(controlProgram.getUndoLord(), target, new LogicListInstance(microblock), (controlProgram),
                editorInteraction, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), controlProgram);
    }

    /**
     * Returns false and changes nothing when there is nothing to delete or the target's logic is
     * fully grouped; otherwise deletes and returns true.
     */
    public boolean delete(UndoList undoList, LogicBlock target, LogicList thingsToDelete,
                          Modifiable controlProgram, EditorInteraction editorInteraction,
                          ResourceDirector resourceDirector, GraphicInfo graphicInfo,
                          RnetMenuOrderContainer rnetMenuOrderContainer) {
        if (thingsToDelete.isEmpty())
            return false;
        LogicList targetLogicList = target.getLogicList();
        Groupings groupings = targetLogicList.getGroupings();
        if (groupings.isLogicFullyGrouped()) {
            //todo: messagebox with an explanation
            return false;
        }
        // Runs before the dirty rectangle is measured, so the repaint area covers thingsToDelete
        // as it stands after the grouping call.
        groupings.selectEntireGroup(targetLogicList, thingsToDelete);
        // Measured before deleteAbsolute removes anything, so the repaint covers the area the
        // deleted items occupied.
        RectangularDirtyRegion dirty = new RectangularDirtyRegion(thingsToDelete.calculateSmallestRectangle(false));
        // The LogicBlock serves as the edit order container; the three nulls mean no meta lists
        // are involved, so the meta removal step below is skipped.
        deleteAbsolute(undoList, targetLogicList, thingsToDelete, controlProgram, target, rnetMenuOrderContainer, resourceDirector, graphicInfo, null, null, null);
        // Clears the deleted items from the block's selection once they are gone from the logic
        // list.
        target.getSelectionLord().removeAll(thingsToDelete);
        editorInteraction.needsRepainting(dirty);
        return true;
    }


    /**
     * Performs the removal with no grouping check, selection change or repaint; callers handle
     * those. Does nothing, not even notify observers, when thingsToDelete is empty.
     */
    void deleteAbsolute(UndoList undoList, LogicList source, LogicList thingsToDelete,
                        Modifiable controlProgram, EditOrderContainer editOrderContainer,
                        RnetMenuOrderContainer rnetMenuOrderContainer, ResourceDirector resourceDirector,
                        GraphicInfo graphicInfo, List<GraphicProperty> graphicPropertiesToDelete,
                        ControlProgramMetaMicroblocks source_meta, ControlProgramMetaMicroblocks thingsToDeleteFromMeta) {
        if (thingsToDelete.isEmpty()) {
            return;
        }

        notifyDeletionIsAboutToOccur();
        // Both order lists are edited before the items leave the source list, and the returned
        // indices go into the memento so restore can put each microblock back at its old position.
        List<RemovedMicroblockIndex> editOrderRemovalIndices = editOrderService.removeFromEditOrder(editOrderContainer, thingsToDelete.getMicroblocks());
        List<RemovedMicroblockIndex> rnetMenuOrderRemovalIndices = editOrderService.removeFromRnetMenuOrder(rnetMenuOrderContainer, thingsToDelete.getMicroblocks());
        List<GraphicProperty> removedGraphicProperties = removeGraphicProperiesForDeletedMicroblocks(thingsToDelete.getMicroblocks(), graphicInfo);

        // The constructor takes the list being deleted from first and the deleted items second,
        // keeping them as its target and source.
        DeleteMemento deleteMemento = new DeleteMemento(source, thingsToDelete, editOrderContainer,
                rnetMenuOrderContainer, editOrderRemovalIndices, rnetMenuOrderRemovalIndices,
                resourceDirector, graphicInfo, removedGraphicProperties, source_meta, thingsToDeleteFromMeta);

        // Connections are removed after the memento is built and before the items leave the source
        // list.
        ConnectionAssistant.removeConnections(thingsToDelete);
        undoList.add(deleteMemento);
        source.removeAll(thingsToDelete);
        // Meta lists are changed only when both are given; with either one null only the plain
        // logic list is changed.
        if (source_meta != null && thingsToDeleteFromMeta != null) {
            source_meta.removeAll(thingsToDeleteFromMeta);
        }
        cleanupResources(thingsToDelete, resourceDirector);
        // 4 is kept when no microblocks, labels or wires are deleted, for example figures only;
        // deleting one figure plus one wire gives 2.
        int type = 4;
        if ((!thingsToDelete.getMicroblocks().isEmpty())
                || (!thingsToDelete.getLabels().isEmpty())
                || (!thingsToDelete.getWires().isEmpty())) {
            type = 2;
        }
        //???what if the controlProgram is a line editor? not likely but...
        controlProgram.setModified(true, type);
    }

    /**
     * Frees resources held by the deleted figures, then recurses into the logic list of each
     * multiblock. A multiblock holding another multiblock that contains a figure is searched two
     * levels down, so that figure is freed too.
     */
    private void cleanupResources(LogicList thingsToDelete, ResourceDirector resourceDirector) {
        for (Figure figure : thingsToDelete.getFigures()) {
            figure.removeResources(resourceDirector);
        }
        for (Microblock microblock : thingsToDelete.getMicroblocks()) {
            if (microblock.isMultiblock()) {
                Multiblock multiBlock = (Multiblock) microblock;
                cleanupResources(multiBlock.getLogicBlock().getLogicList(), 
                		resourceDirector);
            }
        }
    }


    /**
     * Called before any order, graphic property or list is changed, so observers still see the
     * items in place.
     */
    public interface DeletionObserver {
        public void deletionAboutToOccur();
    }


    /**
     * Non-static so restore can reach the outer service's addService and editOrderService.
     */
    public class DeleteMemento implements Memento {
        private LogicList source;
        private LogicList target;

        private EditOrderContainer editOrderContainer;
        private List<RemovedMicroblockIndex> editOrderRemovalIndices;
        private List<GraphicProperty> removedGraphicProperties;
        private ControlProgramMetaMicroblocks source_meta; // null if an editor with Microblocks
        private ControlProgramMetaMicroblocks thingsToDeleteFromMeta; // null if an editor with Microblocks
        private ResourceDirector resourceDirector;

        private RnetMenuOrderContainer rnetMenuOrderContainer;
        private List<RemovedMicroblockIndex> rnetMenuOrderRemovalIndices;
        private GraphicInfo graphicInfo;

        public DeleteMemento(LogicList target, LogicList source, EditOrderContainer editOrderContainer,
                             RnetMenuOrderContainer rnetMenuOrderContainer, List<RemovedMicroblockIndex> editOrderRemovalIndices,
                             List<RemovedMicroblockIndex> rnetMenuOrderRemovalIndices,
                             ResourceDirector resourceDirector, GraphicInfo graphicInfo,
                             List<GraphicProperty> removedGraphicProperties,
                             ControlProgramMetaMicroblocks source_meta, ControlProgramMetaMicroblocks thingsToDeleteFromMeta) {
            this.rnetMenuOrderContainer = rnetMenuOrderContainer;
            this.rnetMenuOrderRemovalIndices = rnetMenuOrderRemovalIndices;
            this.graphicInfo = graphicInfo;
            this.target = target;
            this.editOrderContainer = editOrderContainer;
            this.editOrderRemovalIndices = editOrderRemovalIndices;
            this.removedGraphicProperties = removedGraphicProperties;
            this.source_meta = source_meta;
            this.thingsToDeleteFromMeta = thingsToDeleteFromMeta;
            // Holds the deleted items in a list of its own rather than keeping the caller's list
            // object.
            this.source = new LogicListInstance();

            this.source.addAll(source);
            this.resourceDirector = resourceDirector;
        }

        public void restore(UndoList undoList, Modifiable controlProgram) {
            // The meta arguments are swapped relative to deleteAbsolute, so the removed items go
            // back into source_meta; the orders are reset only after the items are back in the
            // target list.
            addService.add(undoList, target, source, controlProgram, true, editOrderContainer,
                    rnetMenuOrderContainer, false, resourceDirector, graphicInfo, removedGraphicProperties,
                    thingsToDeleteFromMeta, source_meta);
            editOrderService.resetEditOrder(editOrderContainer, editOrderRemovalIndices);
            editOrderService.resetRnetMenuOrder(rnetMenuOrderContainer, target, rnetMenuOrderRemovalIndices);
        }

        /**
         * One figure gives Deleted_Figure with its display name, one microblock gives
         * Deleted_Microblock with its name, one label or wire gives a fixed text, and three items
         * give delete-msg-plural with "3". A single item of none of these kinds leaves text null.
         */
        public String getDescription(LanguageInfo languageInfo) {
            String text = null;
            if (source.size() == 1) {
                if (source.getFigures().size() == 1) {
                    String name = languageInfo.getText(
                            (source.getFigures().get(0)).getDefinition().getDisplayNameResourceKey());
                    text = MessageFormat.format(languageInfo.getText("Deleted_Figure"), name);
                } else if (source.getMicroblocks().size() == 1) {
                    String name = languageInfo.getText(
                            (source.getMicroblocks().get(0)).getDisplayNameKey());
                    text = MessageFormat.format(languageInfo.getText("Deleted_Microblock"), name);
                } else if (source.getLabels().size() == 1) {
                    text = languageInfo.getText("Deleted_Label");
                } else if (source.getWires().size() == 1) {
                    text = languageInfo.getText("Deleted_Wire");
                }
            } else {
                text = languageInfo.getText("delete-msg-plural");
                // Passing the count as a String keeps MessageFormat from applying number
                // formatting, so 1000 appears as "1000" rather than "1,000".
                text = MessageFormat.format(text, "" + source.size());
            }
            return (text);
        }
    }

    public void addDeletionObserver(DeletionObserver observer, boolean specifiedThreadOnly) {
        observableOverlord.addObserver(observer, specifiedThreadOnly);
    }

    public void removeDeletionObserver(DeletionObserver observer) {
        observableOverlord.removeObserver(observer);
    }

    private void notifyDeletionIsAboutToOccur() {
        // Every observer was added through addDeletionObserver, so the cast to DeletionObserver
        // holds.
        observableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((DeletionObserver) observer).deletionAboutToOccur();
            }
        });
    }

    /**
     * Removes each graphic property whose microblock is being deleted and returns the removed ones
     * for the memento; removal goes through the iterator to avoid a
     * ConcurrentModificationException. contains is a list scan, so cost grows with properties
     * times deleted blocks.
     */
    private List<GraphicProperty> removeGraphicProperiesForDeletedMicroblocks(List<Microblock> thingsToDelete_blocks, GraphicInfo graphicInfo) {
        List<GraphicProperty> removedProperties = new ArrayList<GraphicProperty>();
        Iterator<GraphicProperty> graphicPropertyIterator = graphicInfo.getGraphicProperties().iterator();
        while (graphicPropertyIterator.hasNext()) {
            GraphicProperty property = graphicPropertyIterator.next();
            if (thingsToDelete_blocks.contains(property.getMicroblock())) {
                graphicPropertyIterator.remove();
                removedProperties.add(property);
            }
        }
        return removedProperties;
    }
}
