package com.callazo.logicbuilder.foundation.figures;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.BlankPanelPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.AddRectangleEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 *  Responsible for describing the conditional figure as well as creating the conditional figure editor, which is actually an editor to
 *  add a Conditional Figure
 */
public class ConditionalFigureDefinition extends RectangleFigureDefinition
{
	//---------------------------------------------------------------------------
	//	Public Definition contract methods
	//	name of conditional definition
	//---------------------------------------------------------------------------
	public static final String NAME = "conditional-figure";
	@Override
	public String getDisplayNameResourceKey() { return NAME; }
	@Override
	public String getDefinitionName() { return NAME; }
	@Override
	public String getMenuImageResourceKey() { return null; }
	@Override
	public String getReferenceNamePrefix() { return "conditional"; }
	@Override
	public String getHelpID() { return null; }

	//---------------------------------------------------------------------------
	//	Implementation methods
	//---------------------------------------------------------------------------
	//  Set up Editor Definition Piece pieces

	/**
	 *	Create the editor definition pieces for the declaration editor.
	 */
	@Override
	protected void initializeEditorDefinitionPieces()
	{
		// The local list becomes the content of the blank panel, and only the panel itself is
		// added to the inherited list, so the definition exposes a single top-level piece. No rows
		// are added here, so the conditional figure's panel stays empty.
		List<EditorDefinitionPiece> editorDefinitionPieces = new ArrayList<>();
		this.editorDefinitionPieces.add(new BlankPanelPiece(editorDefinitionPieces));
	}

	/**
	 *  Create an editor to edit this new figure
	 *
	 * @param serviceDirector          Container for services like manage figures
	 * @param selectAfterAdding        If true, then the figure/editor object should remain selected after its added
	 * @param undoList                 List for the undo system
	 * @param destinationLogicBlock    Logic block to which the new figure be assigned
	 * @param editorInteraction        Common editor services and information
	 * @param modifiable               Object which notifies over the edit process
	 * @param valueSetIdentifier       Identifier for the settings to use in the editor (Program, Simulation)
	 * @param resourceDirector         Gives access to resources like images
	 * @param graphicInfo              Gives access to graphic information like the currently selected and allocated entry
	 *                                 counts
	 */
	@Override
	public DefinitionableEditor createAddEditor(ServiceDirector serviceDirector, boolean selectAfterAdding, UndoList undoList, LogicBlock destinationLogicBlock,
												EditorInteraction editorInteraction, Modifiable modifiable,
												ValueSetIdentifier valueSetIdentifier, ResourceDirector resourceDirector,
												GraphicPropertyService.GraphicInfo graphicInfo, Foundation.ApplicationContext applicationContext,
												RnetMenuOrderContainer rnetMenuOrderContainer, ControlProgram controlProgram)
	{
		// The editor receives this definition as its figure definition, which is what lets
		// createRectangleFigure cast it back to ConditionalFigureDefinition. The value set,
		// application context, menu order container and control program are accepted but not
		// passed on.
		return new AddConditionalFigureEditor(serviceDirector, selectAfterAdding, this, editorInteraction,
				undoList, destinationLogicBlock, modifiable, resourceDirector, graphicInfo);
	}

	//---------------------------------------------------------------------------

	public class AddConditionalFigureEditor extends AddRectangleEditor
	{
		/**
		 *  Create Rectangle editor
		 *
		 * @param serviceDirector          Container for services like manage figures
		 * @param selectAfterAddingToCanvas If true, the newly added figure is selected
		 * @param figureDefinition          Defines this figure/editor object
		 * @param editorInteraction        Common editor services and information
		 * @param undoList                 List for the undo system
		 * @param containingLogicBlock     Block to which new figure should be assigned
		 * @param modifiable               Object which notifies over the edit process
		 * @param resourceDirector         Gives access to resources like images
		 * @param graphicInfo              Gives access to graphic information like the currently selected and allocated entry
		 *                                 counts
		 */
		public AddConditionalFigureEditor(ServiceDirector serviceDirector, boolean selectAfterAddingToCanvas, RectangleFigureDefinition figureDefinition, EditorInteraction editorInteraction, UndoList undoList,
										  LogicBlock containingLogicBlock, Modifiable modifiable, ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo)
		{
			// All arguments go to the rectangle add editor unchanged; only the kind of figure it
			// creates differs.
			super(serviceDirector, selectAfterAddingToCanvas, figureDefinition, editorInteraction, undoList,
				  containingLogicBlock, modifiable, resourceDirector, graphicInfo);
		}
		/**
		 *  Create a rectangleFigure for the editor
		 *
		 * @param figureDefinition Defines this figure/editor object
		 */
		@Override
		protected RectangleFigure createRectangleFigure(RectangleFigureDefinition figureDefinition)
		{
			// The cast holds only while the editor is built from a ConditionalFigureDefinition, as
			// createAddEditor does; a plain RectangleFigureDefinition would throw
			// ClassCastException here.
			return new ConditionalFigure((ConditionalFigureDefinition)figureDefinition);
		}
	}
}
