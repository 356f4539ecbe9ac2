/*
 * Callbacks passed to ErrorHolder.correctError, which does nothing by default, letting an error
 * ask the editor to start editing or to edit a microblock's properties.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.serialize.CouldNotReadPropertyError;

import java.util.List;

public interface ErrorCorrectionInteraction
{
    public void startEditing(DefinitionableEditor definitionableEditor);
    /**
     * The list carries the error details for the properties of mb within lb.
     */
    public void editMicroblockProperty(Microblock mb, LogicBlock lb, List<CouldNotReadPropertyError.ErrorInformation> errorInfoList);
}
