package com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;

/**
 * This interface identifies a set of core fields that we want added to the microblock being designed.
 * <p>A class implementing this interface is used by the
 * {@link com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor}
 * to add common fields to the interface.
 */
public interface CommonDisplayedFieldsToAdd {
	/** get the name of this {@link CommonDisplayedFieldsToAdd} */
	public String getName();
	
	/** get the description of this {@link CommonDisplayedFieldsToAdd} */
	public String getDescription();
	
	/** add the fields to the panel described by tabOrPanelPiece
	 * <p>This method should use the {@link MicroblockDefinitionEditor} to get the correct XPaths to use.
	 * <p>It can use the {@link MicroblockDefinitionDisplayedFieldEditor#getStartingPropertyForCommonFields(String, java.util.List, com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor.CommonFieldsInteraction)}
	 * method to get the starting property.
	 * <p>It should display errors using {@link com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor.CommonFieldsInteraction#reportError(String)}
	 * @param tabOrPanelPiece  the tab panel piece to which the fields should be added
	 * @param editor  the editor that can be used
	 * @param displayedFieldEditor  the one that called this. We'll use this to get the selection of 
	 *    the users first property
	 * @param commonFieldsInteraction  the common field interactions we will use. If you need to do any reporting or 
	 *    selecting using a dialog this is the way to do it.
	 * @return  return true if this operation was successful, false if it was cancelled or if any errors occurred.
	 */
	public boolean add(EditorDefinitionPiece tabOrPanelPiece, MicroblockDefinitionEditor editor, MicroblockDefinitionDisplayedFieldEditor displayedFieldEditor, MicroblockDefinitionDisplayedFieldEditor.CommonFieldsInteraction commonFieldsInteraction);
}
