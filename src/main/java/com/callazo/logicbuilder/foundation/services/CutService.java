package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.services.utils.MicroblockRestrictionStrategy;

/**
 * A cut is a copy to the clipboard followed by a delete of the same items.
 */
public class CutService {
    private CopyService copyService;
    private DeleteService deleteService;
    private MicroblockRestrictionStrategy restrictionStrategy;

    public CutService(CopyService copyService, DeleteService deleteService, MicroblockRestrictionStrategy restrictionStrategy) {
        this.copyService = copyService;
        this.deleteService = deleteService;
        this.restrictionStrategy = restrictionStrategy;
    }

    /*
    * @param undoList
    * @param controlProgram controlProgram having all the details to copy, such as the resource manager,
    * graphic specific details and other things. This may not necessarily be the owner of the logic
    * elements being copied. The owner is specified by logicBlock.
    *
    * @param parentOfItemsToCut the LogicBlock owning the LogicList itemsToCut.
    * @param cutFromLogicBlock The LogicBlock from which items will be cut. This is the block from which the
    * itemsToCut was selected.
     */
    public void cut(UndoList undoList, ControlProgram controlProgram, LogicBlock parentOfItemsToCut, LogicList itemsToCut, LogicBlock cutFromLogicBlock, LanguageInfo languageInfo, Modifiable modifiable, EditorInteraction editorInteraction, SerializeErrorInteraction serializeErrorInteraction, LanguageLocaleCorrelator languageLocaleCorrelator) {
        LogicListInstance copyOfItemsToCut = new LogicListInstance(itemsToCut);
        // Restricted microblocks are removed before both steps, so they are neither copied nor
        // deleted. If nothing is left, the method returns without touching the clipboard or the
        // program.
        restrictionStrategy.removeRestrictedMicroblocks(copyOfItemsToCut, controlProgram);
        if (copyOfItemsToCut.isEmpty()) {
            return;
        }

        boolean copySuccessful = copyService.copy(controlProgram, parentOfItemsToCut, copyOfItemsToCut, languageInfo, serializeErrorInteraction, languageLocaleCorrelator);
        // Items are deleted only after the clipboard holds them, so a failed copy never loses
        // content.
        if (copySuccessful) {
            // Copy was successful, can do delete now.
            RectangularDirtyRegion dirtyRegion = new RectangularDirtyRegion(copyOfItemsToCut.calculateSmallestRectangle(false));

            deleteService.delete(undoList, cutFromLogicBlock, copyOfItemsToCut, modifiable, editorInteraction, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo(), controlProgram);

            // The editor is told about the cut area only once the delete has finished.
            editorInteraction.editingStopped(dirtyRegion);
        }
    }
}
