/*
 * Describes the image figure kind to the builder: the name, display key and menu image key it
 * reports, one blank panel piece as its editor definition pieces, and an add editor built from the
 * caller's services. Both createEditor and createDisplayedFieldEditor return null, so callers get
 * no edit editor and no displayed-field editor for images. The pieces list is filled once by the
 * constructor, and its getter returns that same list.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.BlankPanelPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.AddImageEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Definition for images.
 */
public class ImageFigureDefinition implements Definition {
	/**
	 * The same value is returned as both the definition name and the reference name prefix.
	 */
	public static final String NAME = "image";
	private List<EditorDefinitionPiece> editorDefinitionPieces = new ArrayList<EditorDefinitionPiece>();

	public ImageFigureDefinition() {
		// Runs once per instance, so each definition holds exactly one piece unless a caller adds
		// more through the returned list.
		initializeEditorDefinitionPieces();
	}

	private void initializeEditorDefinitionPieces() {
		// Collections.EMPTY_LIST is the shared immutable empty list, so the blank piece is given
		// no entries.
		editorDefinitionPieces.add(new BlankPanelPiece(Collections.EMPTY_LIST));
	}

	/*
	 * An image does not have an editor.
	 */
	public DefinitionableEditor createEditor(LogicList logicList, Definitionable definitionable, UndoList undolord,
											 EditorInteraction editorInteraction, Modifiable modifiable, ValueSetIdentifier valueSetIdentifier) {
		// A null editor is the way this definition reports that an existing image cannot be
		// edited.
		return null;
	}

	public DefinitionableEditor createAddEditor(ServiceDirector serviceDirector, boolean addEditing, UndoList undolord,
												LogicBlock logicBlock, EditorInteraction editorInteraction, Modifiable modifiable,
												ValueSetIdentifier startInValueSet, ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo,
												Foundation.ApplicationContext applicationContext, RnetMenuOrderContainer rnetMenuOrderContainer, ControlProgram controlProgram) {
		// The constructor takes editorInteraction before undolord, the reverse of this method's
		// parameter order, so keep the order when adding arguments. This definition passes itself
		// along.
		return new AddImageEditor(serviceDirector, addEditing, editorInteraction, undolord, logicBlock, modifiable, this,
				resourceDirector, graphicInfo);
	}

	public List<EditorDefinitionPiece> getEditorDefinitionPieces() {
		return editorDefinitionPieces;
	}

	public String getDisplayNameResourceKey() {
		return "Image";
	}

	public String getDefinitionName() {
		return NAME;
	}

	public String getMenuImageResourceKey() {
		return "image-figure-menu-image.png";
	}
	public String getReferenceNamePrefix() {
		return NAME;
	}

	public String getHelpID() {
		// Null means no help topic is attached to images.
		return null;
	}

	/*
	 * An image has no DisplayedField editor.
	 */
	public DisplayedFieldEditor createDisplayedFieldEditor(DisplayedFieldEditorInfo displayedFieldEditorInfo, LogicList logicList,
														   Definitionable definitionable, UndoList undoLord, ServiceDirector serviceDirector, ValueSetIdentifier valueSetIdentifier) {
		return null;
	}


}
