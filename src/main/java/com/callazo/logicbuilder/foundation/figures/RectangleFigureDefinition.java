/*
 * Describes the rectangle figure kind to the editor framework: a fixed name, resource keys, and
 * factories for the add editor, the full editor and the displayed-field editor. The constructor
 * builds the editor layout once, as a blank panel holding four rows for foreground, background,
 * line pattern and fill pattern. The four piece objects it creates are also kept in fields and
 * handed to every displayed field editor, so each editor that one definition creates works with
 * those same piece instances. getEditorDefinitionPieces exposes that same layout list.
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
import com.callazo.logicbuilder.foundation.services.AddRectangleEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.RectangleEditor;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * RectangleFigureDefinition
 * <p>
 * Definition for RectangleFigure objects; it is responsible for producing
 * the editors for RectangleFigure objects.
 */
public class RectangleFigureDefinition implements Definition
{
	/**
	 * Returned by getDefinitionName; getReferenceNamePrefix returns the same text from a separate
	 * literal.
	 */
	public static final String NAME = "rectangle";

	//Editor Definitions
	/** The displayed field pieces that make up the editor for rectangles. */
	protected List< EditorDefinitionPiece > editorDefinitionPieces = new ArrayList< EditorDefinitionPiece >();

	/** A foreground color field piece. */
	private ForegroundColorDisplayedFieldPiece foregroundColorDisplayedFieldPiece;

	/** A background color field piece. */
	private BackgroundColorDisplayedFieldPiece backgroundColorDisplayedFieldPiece;

	/** A line pattern field piece, shared with the displayed field editor. */
	private LinePatternDisplayedFieldPiece linePatternDisplayedFieldPiece;

	/** A fill pattern field piece, shared with the displayed field editor. */
	private FillPatternDisplayedFieldPiece fillPatternDisplayedFieldPiece;


	/**
	 * Construct a RectangleFigureDefinition object and set up its editor definition pieces.
	 */
	public RectangleFigureDefinition()
	{
		// The pieces are built during construction, so the piece fields are already set when
		// createDisplayedFieldEditor and getEditorDefinitionPieces run.
		initializeEditorDefinitionPieces();
	}


	protected void initializeEditorDefinitionPieces()
	{
		// The local variable points to the same list as the field, so the panel added below is
		// stored in the definition's list.
		List< EditorDefinitionPiece > editorDefinitionPieces = this.editorDefinitionPieces;
		List< EditorDefinitionPiece > rowGroup;

		// This outer container has no name but contains the rectangle editor editor definition pieces.
		rowGroup = new ArrayList< EditorDefinitionPiece >();
	  	editorDefinitionPieces.add( new BlankPanelPiece( rowGroup ) );

	  	// Construct all of the row pieces that will be contained in rowGroup.
	  	foregroundColorDisplayedFieldPiece = new ForegroundColorDisplayedFieldPiece( null );
	  	backgroundColorDisplayedFieldPiece = new BackgroundColorDisplayedFieldPiece( null );
	  	linePatternDisplayedFieldPiece = new LinePatternDisplayedFieldPiece( null );
	  	fillPatternDisplayedFieldPiece = new FillPatternDisplayedFieldPiece( null );

	  	// Each row wraps one of the four stored pieces under a string key;
	  	// createDisplayedFieldEditor later passes these same piece objects to
	  	// FilledFigureDisplayedFieldEditor.
	  	rowGroup.add( new RowPiece( "foreground", foregroundColorDisplayedFieldPiece) );
	  	rowGroup.add( new RowPiece( "background", backgroundColorDisplayedFieldPiece ) );
	  	rowGroup.add( new RowPiece( "line-patterns", linePatternDisplayedFieldPiece) );
	  	rowGroup.add( new RowPiece( "fill-patterns", fillPatternDisplayedFieldPiece) );

	}

	/**
	 * Returns an AddRectangleEditor bound to this definition. It passes on the service director,
	 * the offer flag, the interaction, the undo list, the logic block, the modifiable, the
	 * resource director and the graphic info.
	 */
	public DefinitionableEditor createAddEditor(
		ServiceDirector serviceDirector,
		boolean offerParamEditor,
		UndoList undolist,
		LogicBlock logicBlock,
		EditorInteraction interaction,
		Modifiable modifiable,
		ValueSetIdentifier vsid,
		ResourceDirector resourceDirector,
		GraphicPropertyService.GraphicInfo graphicInfo,
		Foundation.ApplicationContext ac,
		RnetMenuOrderContainer menuOrderContainer,
		ControlProgram controlProgram)
	{
		return new AddRectangleEditor(
			serviceDirector,
			offerParamEditor,
			this,
			interaction,
			undolist,
			logicBlock,
			modifiable,
			resourceDirector,
			graphicInfo);
	}

	/**
	 * The Definitionable is cast to RectangleFigure, so passing any other kind of object throws
	 * ClassCastException.
	 */
	public DefinitionableEditor createEditor(
		LogicList logicList,
		Definitionable rectangleFigure,
		UndoList undolist,
		EditorInteraction interaction,
		Modifiable modifiable,
		ValueSetIdentifier fillMe)
	{
		RectangleEditor rectangleEditor;

		rectangleEditor = new RectangleEditor(
			interaction,
			undolist,
			logicList,
			(RectangleFigure)rectangleFigure,
			modifiable
		);
		return rectangleEditor;
	}

	public DisplayedFieldEditor createDisplayedFieldEditor(
		DisplayedFieldEditorInfo creationInfo,
		LogicList logicList,
		Definitionable rectangleFigure,
		UndoList undolist,
		ServiceDirector serviceDirector,
		ValueSetIdentifier vsid)
	{
		// The same creationInfo object fills four argument positions, and every editor this method
		// returns receives the piece instances built in the constructor.
		DisplayedFieldEditor displayedFieldEditor = new FilledFigureDisplayedFieldEditor(
			creationInfo,
			undolist,
			(Figure)rectangleFigure,
			creationInfo,
			vsid,
			linePatternDisplayedFieldPiece,
			fillPatternDisplayedFieldPiece,
			foregroundColorDisplayedFieldPiece,
			backgroundColorDisplayedFieldPiece,
			creationInfo,
			creationInfo
		);

		return displayedFieldEditor;
	}

	public List< EditorDefinitionPiece > getEditorDefinitionPieces()
	{
		// Returns the stored list itself rather than a copy, so a caller that changes it changes
		// this definition's pieces.
		return editorDefinitionPieces;
	}


	public String getDisplayNameResourceKey() {
		// Resource key for the name shown to users; it differs from NAME in case.
		return "Rectangle";
	}

	public String getDefinitionName() {
		return NAME;
	}


	@Override
	public String getMenuImageResourceKey()
	{
		return "rect-figure-menu-image.png";
	}


	@Override
	public String getHelpID()
	{
		// No help topic is given for rectangles.
		return null;
	}


	@Override
	public String getReferenceNamePrefix()
	{
		return "rectangle";
	}


}
