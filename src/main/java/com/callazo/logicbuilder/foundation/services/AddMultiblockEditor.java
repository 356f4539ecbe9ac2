/*
 * Extends the microblock placement editor and overrides only the post-add hook. After a multiblock
 * is successfully added, the hook refreshes its receptacles through MultiblockShapeService, before
 * any selection.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

// A microblock editor that also refreshes the multiblock's receptacles after adding.
public class AddMultiblockEditor extends AddMicroblockEditor {
	public AddMultiblockEditor(ServiceDirector serviceDirector, boolean selectAfterAdding, UndoList undoLord,
							   LogicBlock logicBlock, Microblock multiblock, EditorInteraction interaction, Modifiable modifiable, ValueSetIdentifier valueSetIdentifier, ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo, RnetMenuOrderContainer rnetMenuOrderContainer, ControlProgram controlProgram) {
		// Every argument is passed through unchanged, so placement, collision checks and property
		// seeding follow the parent editor.
		super(serviceDirector, selectAfterAdding, undoLord, logicBlock, multiblock, interaction, modifiable, valueSetIdentifier, resourceDirector, graphicInfo, rnetMenuOrderContainer, controlProgram);
	}

	@Override
	protected void endEditPostAdd(Microblock microblock) {
		MultiblockShapeService multiblockShapeService = serviceDirector.getService(MultiblockShapeService.class);
		// The cast requires the block given to the constructor to be a Multiblock; any other
		// Microblock throws ClassCastException only at this point, after it has already been
		// added.
		multiblockShapeService.refreshReceptacles((Multiblock)microblock, logicBlock.getLogicList(), modifiable, valueSetIdentifier);
	}

}
