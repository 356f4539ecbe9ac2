/*
 * Declares one factory method through which a microblock definition builds its own displayed field
 * editor for protocol mapping. The method receives the services, undo handling, value set, logic
 * list and microblock being edited.
 */
package com.callazo.logicbuilder.foundation.pmt;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

/**
 * Implemented by microblock definitions that supply their own displayed field editor for protocol mapping
 */
public interface ProtocolEditable
{
	/**
	 * Implementers return an editor bound to the given microblock and logic list; the interface
	 * itself sets no rule about null results.
	 */
	public MicroblockInstanceDisplayedFieldEditor createDisplayFieldEditor(ServiceDirector serviceDirector, UndoLord undoLord, DisplayedFieldEditorInfo fieldEditorInfo, ValueSetIdentifier valueSetIdentifier,
			LogicList logicList, Microblock microblock);
}
