package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

/**
 * Implements a microblock instance displayed field editor for a MultiblockInstance object.<br>
 * Only difference with the one that implements Microblock is that this one 'knows' about the unlockable property and
 * handles it accordingly. 
 */
public class MultiblockInstanceDisplayedFieldEditor extends MicroblockInstanceDisplayedFieldEditor {
	

	/**
	 * Creates this MultiblockInstanceDisplayedFieldEditor object.
	 * @param displayedFieldEditorInfo - contains general information for this.
	 * @param undoLord - the undo lord to use for this.
	 * @param microblock - the microblock that is edited by this.
	 * @param destinationLogicList - the logic list in which the edited microblock lives.
	 * @param valueSetId - the value set ID to use for this.
	 * @param editorDefinitionPieces - a list with pieces to define this.
	 */
	public MultiblockInstanceDisplayedFieldEditor(	DisplayedFieldEditorInfo displayedFieldEditorInfo, UndoList undoLord, Microblock microblock, 
													LogicList destinationLogicList, ValueSetIdentifier valueSetId, 
													List<EditorDefinitionPiece> editorDefinitionPieces ) {
		super( displayedFieldEditorInfo, undoLord, microblock, destinationLogicList, valueSetId, editorDefinitionPieces );
	}
	
	/**
	 * Sets a property value of the microblock that is being edited by this.<br>
	 * If the zn signature value is changed, so too the children are (recursively) changed.
	 * @param pathToProperty - the path to the value of the property that is to be changed.
	 * @param newValue - the new value for the property in a string representation.
	 * @return - null if everything went according to plan, in case of a failure this is implied by providing a DisplayedFieldError object.
	 */
	public DisplayedFieldError setPropertyValue( Path pathToProperty, String newValue ) {
		Multiblock multiblock = (Multiblock) microblock;
		DisplayedFieldError ret;
		// Only a change to the zn signature is handed to the children; every other property takes
		// the plain path.
		if( Multiblock.ZN_SIGNATURE_PATH.equals( pathToProperty ) ) {
			boolean znSignature = Boolean.valueOf( newValue );
			// Children become unlockable only when the signature is being cleared on a parent that
			// is itself unlockable; in every other case they are set to not unlockable.
			if( !znSignature && multiblock.isUnlockable() ) {
				ret = setPropertyInternal( multiblock, pathToProperty, newValue, true );
			}
			else {
				ret = setPropertyInternal( multiblock, pathToProperty, newValue, false );
			}
		} else {
			ret = super.setPropertyValue( pathToProperty, newValue );
		}
		return ret;
	}
	
	/**
	 * Creates an edit property compound memento. No memento is created for changes to the security path.
	 * @param propertyInfo - as defined by MicroblockInstanceDisplayedFieldEditor.createMemento(..)
	 * @param propertyPath - as defined by MicroblockInstanceDisplayedFieldEditor.createMemento(..)
	 * @param oldValue - as defined by MicroblockInstanceDisplayedFieldEditor.createMemento(..)
	 * @param newValue - as defined by MicroblockInstanceDisplayedFieldEditor.createMemento(..)
	 * @param changeType - as defined by MicroblockInstanceDisplayedFieldEditor.createMemento(..)
	 * @param undoLord - as defined by MicroblockInstanceDisplayedFieldEditor.createMemento(..)
	 * @return - as defined by MicroblockInstanceDisplayedFieldEditor.createMemento(..)
	 */
	protected EditPropertyCompoundMemento createMemento( 
			PropertyInfo propertyInfo, Path propertyPath, String oldValue, String newValue, int changeType, UndoList undoLord ) {
		// Compared by path string, not Path equality, so any Path with the same string counts as
		// the security path.
		if( propertyPath.getPath().equals( MultiblockInstance.SECURITY_PATH.getPath() ) ) {
			// A null return means no undo entry is recorded for a security change.
			return null;
		}
		
		return super.createMemento( propertyInfo, propertyPath, oldValue, newValue, changeType, undoLord );
	}
	
	/**
	 * Propagates a change of property value to the children of this; besides that, it also propagates the change of unlockable property. 
	 * @param multiblock - the multiblock for which to process the children.
	 * @param pathToProperty - the path of the property than is to be propagated.
	 * @param newValue - the new value for the property in a string representation.
	 * @param unlockable - the value to set for the unlockable property of the children.
	 */
	private void processChildren( Multiblock multiblock, Path pathToProperty, String newValue, boolean unlockable ) {
		// Only direct child multiblocks are listed here; deeper levels are reached because each
		// child editor's setPropertyValue calls processChildren again.
		List<Multiblock> children = multiblock.getLogicBlock().getLogicList().getMultiblocks();
		for( Multiblock child : children ) {
			MultiblockDefinition definition = (MultiblockDefinition) child.getDefinition();
			// A new editor is made per child so the change goes through the child's own rules. The
			// null argument and the reuse of this editor's undo list and value set are passed on
			// as they are.
			MultiblockInstanceDisplayedFieldEditor multiblockInstanceDisplayedFieldEditor = (MultiblockInstanceDisplayedFieldEditor) definition.createDisplayedFieldEditor( displayedFieldEditorInfo, multiblock.getLogicBlock().getLogicList(), child, undoList, null, valueSetIdentifier );
			multiblockInstanceDisplayedFieldEditor.setPropertyValue( pathToProperty, newValue );
			// The second call uses IS_UNLOCKABLE_PATH, so it goes through super and does not
			// recurse.
			multiblockInstanceDisplayedFieldEditor.setPropertyValue( Multiblock.IS_UNLOCKABLE_PATH, Boolean.toString( unlockable ) );
		}
	}

	/**
	 * Sets a property value of the microblock that is being edited by this and propagates the change to the children of such microblock;
	 * it also sets the unlockable property of the children.<br>
	 * The children are only updated if the value was set without an error. 
	 * @param multiblock - the multiblock for which the property value is to be set.
	 * @param pathToProperty - the path to the value of the property that is to be changed.
	 * @param newValue - the new value for the property in a string representation.
	 * @param unlockable - the value to set for the unlockable property of the children.
	 * @return - null if everything went according to plan, in case of a failure this is implied by providing a DisplayedFieldError object.
	 */
	private DisplayedFieldError setPropertyInternal( Multiblock multiblock, Path pathToProperty, String newValue, boolean unlockable ) {
		DisplayedFieldError error = super.setPropertyValue( pathToProperty, newValue );
		// Children change only when the parent update succeeds, so a failed edit never spreads. A
		// child's error is ignored.
		if( error == null ) {
			processChildren( multiblock, pathToProperty, newValue, unlockable );
		}

		return error;
	}
}
