/*
 * Drags a source logic list into a destination control program and merges it when the drag ends.
 * As a MoveEditor it moves the source list over the destination and refreshes the bounds of the
 * source's groups at every waypoint. endEdit runs the merge in a fixed order: it prepares the
 * translation merge, resets microblock property group ids, and merges reference names, SNVT meta
 * microblocks and value set identifiers. Only when the value set merge succeeds does it merge
 * librarians, add the logic and fix edit and RNET menu order. It then applies the translations and
 * notifies paste or symbol-insertion observers. endEdit and cancelEditing both finish by calling
 * mergeComplete and editingStopped.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.LogicListVisitorWithMultiblocksAdapter;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.group.Group;
import com.callazo.logicbuilder.foundation.interfaces.EditOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.services.merge.MergeObserverManager;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.awt.Point;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MergeEditor extends MoveEditor {


    private MergeService.MergeInteraction mergeInteraction;
    private MergeService mergeService;
    private AddService addService;
    /**
     * False unless setIsForPasteInsteadOfSymbolInsertion is called; endEdit reads it to choose
     * which observer notification to send.
     */
    private boolean isForPaste;
    /**
     * Holds the source list's groups as read in the constructor; their bounds are recomputed at
     * every waypoint and again after the logic has been added.
     */
    private final Set<Group> mergedGroups;
    private EditOrderContainer sourceEditOrderContainer;
    private EditOrderContainer destinationEditOrderContainer;
    private ControlProgram sourceControlProgram;
    private ControlProgram destinationControlProgram;
    private LanguageInfo applicationLanguageInfo;
    /**
     * Non-null only when the source list has size 1 and holds exactly one label; otherwise
     * setInputWhenSingleLabelOnly does nothing.
     */
    private Label singleLabel;
    private ValueSetIdentifierLord destinationValueSetIdentifierLord;
    private ValueSetIdentifierLord sourceValueSetIdentifierLord;

    @SuppressWarnings("ConstantConditions")
    public MergeEditor(ControlProgram sourceControlProgram, ControlProgram destinationControlProgram, MergeService.MergeInteraction mergeInteraction, MergeService mergeService, AddService addService, MoveService moveService, LogicList destinationList,
                       ValueSetIdentifierLord destinationValueSetIdentifierLord,
                       UndoList undoList,
                       LogicList sourceList,
                       ValueSetIdentifierLord sourceValueSetIdentifierLord,
                       EditorInteraction interaction,
                       Modifiable modifiable,
                       EditOrderContainer sourceEditOrderContainer,
                       EditOrderContainer destinationEditOrderContainer,
                       LanguageInfo  applicationLanguageInfo
    ) {
        super(moveService, destinationList, undoList, sourceList, interaction,modifiable);
        this.destinationControlProgram = destinationControlProgram;
        this.sourceControlProgram = sourceControlProgram;
        this.destinationValueSetIdentifierLord = destinationValueSetIdentifierLord;
        this.sourceValueSetIdentifierLord = sourceValueSetIdentifierLord;
        this.mergeInteraction = mergeInteraction;
        this.mergeService = mergeService;
        this.addService = addService;
        this.sourceEditOrderContainer = sourceEditOrderContainer;
        this.destinationEditOrderContainer = destinationEditOrderContainer;
        this.applicationLanguageInfo = applicationLanguageInfo;
        // All fields are assigned before this call and before the source list is read for its
        // single label and groups.
        testForLegalDropPoint();
        singleLabel = getLabelIfNothingElseExists(sourceList);
        mergedGroups = sourceList.getGroupings().getGroups();
    }

    public void setIsForPasteInsteadOfSymbolInsertion () {
        isForPaste = true;
    }

    private Label getLabelIfNothingElseExists(LogicList moveList) {

        // A source of any size other than one never yields a label, even when it contains labels.
        if (moveList.size() != 1) {
            return null;
        }

        if (moveList.getLabels().size() == 1) {
            return moveList.getLabels().get(0);
        }

        return null;
    }



    @Override
    protected boolean initializeSnapToGrid() {
        // The snap to grid should not operate if dragging RNETS (Source lists with no logic items)
        return !moveList.containsNoLogicItems();
    }

    @Override
    public void setWayPoint(Point wayPoint, boolean snapToGrid) {
        // The base class moves the list first, so the group bounds are recomputed against the new
        // position.
        super.setWayPoint(wayPoint,snapToGrid);
        updateMergedGroupsBounds();
    }

    @Override
    protected void endEdit() {
        try {
            // The translation editor is created before any other step, but its performMerge runs
            // only after the logic has been added to the destination.
            final MergeInternationalizedResourcesEditor mergeInternationalizedResourcesEditor =
                    mergeService.mergeInternationalizationResources(sourceControlProgram, destinationControlProgram);
            // Clearing hasInitialized here and in cancelEditing ends the inherited move state
            // before the merge starts.
            hasInitialized = false;
            resetPropertyGroupIds();
            // Every destination microblock, taken as one flat list, is the set that the moved
            // list's reference names are merged against.
            LogicList allMbsList = new LogicListInstance();
            allMbsList.addMicroblocks(destinationControlProgram.getLogicBlock().getLogicList().getMicroblocksAsFlatList());
            mergeService.mergeReferenceNames(mergeInteraction, moveList, allMbsList);
            mergeService.mergeReferenceNames(  sourceControlProgram.getLogicBlock().getProgramMetaMicroblocks(),
                                        destinationControlProgram.getLogicBlock().getProgramMetaMicroblocks());

            mergeService.mergeSnvtMetaMicroblocks(sourceControlProgram,destinationControlProgram);
            // One CompoundMemento on undoList is given to the value set merge and later to the
            // observers; its description is "Merge" in every language because languageInfo is
            // ignored.
            CompoundMemento compoundMemento = new CompoundMemento(undoList, new CompoundMemento.Description() {
                @Override public String getDescription(LanguageInfo languageInfo) {
                    return "Merge";
                }
            });
            // Everything that changes the destination's logic runs only when this returns true; on
            // false nothing is added, yet mergeComplete and editingStopped still run below.
            if (mergeService.mergeValueSetsIdentiers(moveList,
                                            sourceValueSetIdentifierLord,
                                            destinationValueSetIdentifierLord,
                                            mergeInteraction,
                                            modifiable,
                                            applicationLanguageInfo,
                                            compoundMemento)) {
                sourceControlProgram.getLibrarian().mergeInto(destinationControlProgram.getLibrarian());
                // Connections are removed from the moved list before it is handed to addService.
                ConnectionAssistant.removeConnections(moveList);
                List<GraphicPropertyService.GraphicProperty> mergedProperties =
                        MergeService.mergeGraphicProperties(  moveList,
                                                    sourceControlProgram.getGraphicInfo(),
                                                    destinationControlProgram.getGraphicInfo());


                // The returned idMap is passed unchanged to the paste or symbol-insertion
                // observers.
                Map<Long,Long> idMap = addService.add( undoList,
                                destinationList,
                                moveList,
                                modifiable,
                                true,
                                destinationEditOrderContainer,
                                destinationControlProgram,
                                true,
                                destinationControlProgram.getResourceDirector(),
                                destinationControlProgram.getGraphicInfo(),
                                mergedProperties,
                                sourceControlProgram.getLogicBlock().getProgramMetaMicroblocks(),
                                destinationControlProgram.getLogicBlock().getProgramMetaMicroblocks()
                                );
                // Edit order and RNET menu order are fixed only after the add, once the moved
                // elements belong to the destination.
                mergeService.postMergeEditOrder(sourceEditOrderContainer, destinationEditOrderContainer);
                mergeService.postMergeRnetMenuOrder(sourceControlProgram, destinationControlProgram);

                mergeInternationalizedResourcesEditor.performMerge();
                // Any changes to the UI (positions, show state) of groups from the source list have to now be
                // applied and kept for the groups of the destination list.
                updateMergedGroupsBounds();
                if (isForPaste) {
                    MergeObserverManager.SINGLETON.notifyLogicPastedObservers(compoundMemento,
                                                                              destinationControlProgram,
                                                                              sourceControlProgram,
                                                                              idMap);
                } else {
                    MergeObserverManager.SINGLETON.notifySymbolInsertionObservers(  compoundMemento,
                                                                                    destinationControlProgram,
                                                                                    sourceControlProgram,
                                                                                    idMap);
                }
            }
        } catch (Throwable t) {
            // Any Throwable, including Errors, is printed and swallowed, so the two finishing
            // calls below run on every path.
            t.printStackTrace();
        }
        // mergeComplete and editingStopped(null) end the interaction whether the merge succeeded,
        // was refused by the value set merge, or threw.
        mergeInteraction.mergeComplete();
        interaction.editingStopped(null);

    }


    private void resetPropertyGroupIds() {
        // Visits the whole source program logic list, multiblocks included, and clears the
        // property group id of each microblock the visitor reaches.
        sourceControlProgram.getLogicBlock().getLogicList().visitElementsAndMultiblocks(17,  new LogicListVisitorWithMultiblocksAdapter() {
            @Override
            public void visitingMicroblock(LogicList logicList, Microblock microblock) {
               microblock.resetPropertyGroupId();
            }
        });
    }

    protected void updateMergedGroupsBounds() {

        for (Group movedGroup : mergedGroups) {
            movedGroup.updateBounds();
        }
    }

    /**
     * Ends the drag the same way endEdit does, without merging anything.
     */
    public void cancelEditing() {
        hasInitialized = false;
        mergeInteraction.mergeComplete();
        interaction.editingStopped(null);
    }

    public LogicList getMergeSourceLogicList() {
        return moveList;
    }

    public EditorInteraction getInteraction() {
        return interaction;
    }

    /**
     * Does nothing unless the source is a single label; after setting its input flag it asks for a
     * repaint.
     */
    public void setInputWhenSingleLabelOnly(boolean isInput) {
        if (singleLabel == null) {
            return;
        }

        singleLabel.setInput(isInput);
        interaction.needsRepainting(null);
    }
}
