/*
 * Describes ellipse figures to the builder: it supplies their names and resource keys and creates
 * the editors that add, edit and show field settings for an EllipseFigure. The constructor builds
 * the editor piece list once. The four colour and pattern pieces are kept in fields so that every
 * displayed field editor this definition creates is handed those same instances. The three factory
 * methods each construct one editor from the arguments passed in and return it.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.BackgroundColorDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.BlankPanelPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.FillPatternDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ForegroundColorDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.LinePatternDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.AddEllipseEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.EllipseEditor;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.List;

//------------------------------------------------------------------------
//	A simple ellipse definition.
//------------------------------------------------------------------------
public class EllipseFigureDefinition implements Definition
{
	//---------------------------------------------------------------------------
	//	Public Definition contract methods
	//	name of ellipse definition
	/** Name of ellipse used programmatically */
	public static final String NAME = "ellipse";
	/**
	 * The display key is capitalised "Ellipse", while NAME and the reference prefix are the
	 * lower-case "ellipse", so lookups by display key and by definition name use different
	 * strings.
	 */
	@Override
	public String getDisplayNameResourceKey() { return "Ellipse"; }
	@Override
	public String getDefinitionName() { return NAME; }
	/**
	 * Unlike the conditional figure definition, which returns null here, ellipses have a menu
	 * image resource.
	 */
	@Override
	public String getMenuImageResourceKey() { return "circle-figure-menu-image.png"; }
	@Override
	public String getReferenceNamePrefix() { return "ellipse"; }
	/**
	 * A null help ID means this definition names no help topic.
	 */
	@Override
	public String getHelpID() { return null; }

	//---------------------------------------------------------------------------
	//	Instance Variables
	//---------------------------------------------------------------------------
	/**
	 *  field editor definition data - used by editor
	 **/
	private List<EditorDefinitionPiece> editorDefinitionPieces = new ArrayList<EditorDefinitionPiece>();

	//	Editor Definition Piece data items
	private ForegroundColorDisplayedFieldPiece foregroundColorDisplayedFieldPiece;
	/**
	 * Like the foreground piece above, the three fields below are set only by
	 * initializeEditorDefinitionPieces, so they stay null until the constructor has run.
	 */
	private BackgroundColorDisplayedFieldPiece backgroundColorDisplayedFieldPiece;
	private LinePatternDisplayedFieldPiece linePatternDisplayedFieldPiece;
	private FillPatternDisplayedFieldPiece fillPatternDisplayedFieldPiece;

	//---------------------------------------------------------------------------
	//	Public Instance Creation methods
	//---------------------------------------------------------------------------

	/**
	 *  Create an Ellipse Definition
	 */
	public EllipseFigureDefinition()
	{
		// Called from the constructor, so the pieces exist before any editor factory method can
		// read the fields.
		initializeEditorDefinitionPieces();
	}

	//---------------------------------------------------------------------------
	//	Implementation methods
	//---------------------------------------------------------------------------
	//	Set up Editor Definition Piece pieces

	/**
	 *  Create the editor definition pieces: a panel with rows for the colors and the line and fill patterns.
	 */
	private void initializeEditorDefinitionPieces()
	{
		// This local list shadows the field of the same name. The local list is the one handed to
		// the blank panel, and the field receives only that single panel.
		List<EditorDefinitionPiece> editorDefinitionPieces = new ArrayList<EditorDefinitionPiece>();
		this.editorDefinitionPieces.add(new BlankPanelPiece(editorDefinitionPieces));

		// Each piece is built with a null argument and stored in a field, so
		// createDisplayedFieldEditor can later pass these exact objects on.
		foregroundColorDisplayedFieldPiece = new ForegroundColorDisplayedFieldPiece(null);
		backgroundColorDisplayedFieldPiece = new BackgroundColorDisplayedFieldPiece(null);
		linePatternDisplayedFieldPiece = new LinePatternDisplayedFieldPiece(null);
		fillPatternDisplayedFieldPiece = new FillPatternDisplayedFieldPiece(null);

		// Rows are added in the order foreground, background, line patterns, fill patterns. They
		// go into the local list after the BlankPanelPiece holding that list has been constructed.
		editorDefinitionPieces.add(new RowPiece("foreground", foregroundColorDisplayedFieldPiece));
		editorDefinitionPieces.add(new RowPiece("background", backgroundColorDisplayedFieldPiece));
		editorDefinitionPieces.add(new RowPiece("line-patterns", linePatternDisplayedFieldPiece));
		editorDefinitionPieces.add(new RowPiece("fill-patterns", fillPatternDisplayedFieldPiece));
	}

	//---------------------------------------------------------------------------
	//	Definition Contract methods
	//---------------------------------------------------------------------------

	/**
	 *  Create an AddEllipseEditor
	 */
	@Override
	public DefinitionableEditor createAddEditor(ServiceDirector serviceDirector, boolean activateWithoutWaitingForModifiable, UndoList undoList, LogicBlock destinationLogicBlock, EditorInteraction editorInteraction, Modifiable modifiable, ValueSetIdentifier valueSetId, ResourceDirector rd, GraphicPropertyService.GraphicInfo graphicInfo, Foundation.ApplicationContext applicationContext, RnetMenuOrderContainer rnetMenuOrderContainer, ControlProgram controlProgram)
	{
		// This definition is passed as the figure definition, so the add editor draws its pieces
		// and names from this object.
		return new AddEllipseEditor(serviceDirector, activateWithoutWaitingForModifiable, this, editorInteraction, undoList, destinationLogicBlock, modifiable, rd, graphicInfo);
	}

	/**
	 *  Create a EllipseEditor
	 */
	@Override
	public DefinitionableEditor createEditor(LogicList logicList, Definitionable definitionable, UndoList undoList, EditorInteraction editorInteraction, Modifiable modifiable, ValueSetIdentifier valueSetId)
	{
		// The cast requires the definitionable to be an EllipseFigure; any other Definitionable
		// causes a ClassCastException here.
		EllipseEditor newEditor = new EllipseEditor(editorInteraction, undoList, logicList, (EllipseFigure)definitionable, modifiable);
		return newEditor;
	}

	/**
	 *  Create the displayed field editor for an ellipse
	 */
	@Override
	public DisplayedFieldEditor createDisplayedFieldEditor(DisplayedFieldEditorInfo displayedFieldEditorInfo, LogicList logicList, Definitionable definitionable, UndoList undoList, ServiceDirector serviceDirector, ValueSetIdentifier valueSetId)
	{
		// Every call shares the four stored pieces rather than creating new ones. The same
		// DisplayedFieldEditorInfo is passed in four argument positions, and definitionable must
		// be a Figure for the cast to succeed.
		return new FilledFigureDisplayedFieldEditor(displayedFieldEditorInfo, undoList, (Figure)definitionable, displayedFieldEditorInfo, valueSetId, linePatternDisplayedFieldPiece, fillPatternDisplayedFieldPiece, foregroundColorDisplayedFieldPiece, backgroundColorDisplayedFieldPiece, displayedFieldEditorInfo, displayedFieldEditorInfo);
	}

	@Override
	public List<EditorDefinitionPiece> getEditorDefinitionPieces()
	{
		// The list held by the field is returned directly, without copying, so callers see and can
		// change the same list this definition keeps.
		return editorDefinitionPieces;
	}
}
