/*
 * Declares a Symbol backed by a microblock definition that can also point an existing microblock
 * at a discovered object after placement.
 */
package com.callazo.thirdparty.foundation.symbols;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.thirdparty.foundation.DiscoveredObject;

public interface MicroblockSymbol extends Symbol {
    public MicroblockDefinition getMicroblockDefinition();
    /**
     * In MicroblockSymbolInstance this writes address properties onto the given microblock through
     * a fresh properties editor and reports problems through addSymbolInteraction.
     */
    public void setAddress(Microblock microblock, LogicBlock logicBlock, DiscoveredObject discoveredObject, Foundation foundation,
                           ControlProgram controlProgram, UndoList undoList, DisplayedFieldEditorInfo displayedFieldEditorInfo, AddSymbolInteraction addSymbolInteraction);
}
