/*
 * Describes one kind of editable item and builds the editors that work on it. A definition is
 * identified by its name and help ID. It supplies resource keys for its display name and menu
 * image, and a prefix for generated Reference Names. It also lists the editor definition pieces
 * that make up its editors.
 */
package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

/** definitions need to implement this */
public interface Definition
{
	/**
	 * The two constants hold the distinct values 1 and 2 and can be OR'd together into 3.
	 */
	public static final int VALUESETS = 1;
	public static final int LOCALES   = 2;

	public String getDefinitionName();
	public String getHelpID();

	public String getDisplayNameResourceKey();
	public String getMenuImageResourceKey();

	/**
	 * Builds an editor for one displayed field of an existing item. It takes the field's editor
	 * info together with the logic list, undo list, service director and value set that the field
	 * works in.
	 */
	public DisplayedFieldEditor createDisplayedFieldEditor( DisplayedFieldEditorInfo dfeInfo, LogicList logicList, Definitionable definitionable, UndoList undoList, ServiceDirector serviceDirector, ValueSetIdentifier valueSetID );
	/**
	 * Builds the editor for a whole existing item. Unlike the field editor, it also gets an
	 * EditorInteraction and a Modifiable, and it gets no ServiceDirector.
	 */
	public DefinitionableEditor createEditor( LogicList logicList, Definitionable definitionable, UndoList undoList, EditorInteraction interaction, Modifiable modifiable, ValueSetIdentifier valueSetID );

	/**
	 * Builds the editor used when adding an item. It takes no Definitionable and instead receives
	 * a possibly converted LogicBlock, a modal-dialog choice, resources, graphic info, the
	 * application context, a menu order container and the owning ControlProgram.
	 */
	public DefinitionableEditor createAddEditor( ServiceDirector sd, boolean useModalDialog, UndoList undoList, LogicBlock convertedLogicBlock, EditorInteraction interaction, Modifiable modifiable, ValueSetIdentifier valueSetID, ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo gradientInfo, Foundation.ApplicationContext applicationContext, RnetMenuOrderContainer menuOrderContainer, ControlProgram controlProgram );

	/**
	 * Lists the pieces that describe the layout of this definition's editors.
	 */
	public List<EditorDefinitionPiece> getEditorDefinitionPieces();

	/**
	 * Returns the prefix of a new Reference Name (without the count).  For example, Definitions for logic blocks of meta bricks "HVAC" might use a prefix like "mb_HVAC".
	 */
	public String getReferenceNamePrefix();
}
