/*
 * Callback for code that must react when a different microblock definition editor becomes current;
 * the implementer receives the new editor.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;

public interface MicroblockDefinitionEditorChangeObserver
{
    
    public void editorChanged(MicroblockDefinitionEditor microblockDefinitionEditor);
    
}
