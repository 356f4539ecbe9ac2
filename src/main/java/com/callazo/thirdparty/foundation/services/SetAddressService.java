/*
 * Static helpers that let a selected microblock take its address from a discovered object. The
 * symbol lord maps a microblock's definition name to its symbol, which performs the address
 * change, and maps an object type to the microblock definitions compatible with it.
 * getSelectedSingleMicroblock finds the target, and canChangeType decides whether another
 * compatible definition exists for it.
 */
package com.callazo.thirdparty.foundation.services;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.ChangeMicroblockTypeService;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.thirdparty.foundation.DiscoveredObject;
import com.callazo.thirdparty.foundation.symbols.MicroblockSymbol;
import com.callazo.thirdparty.foundation.symbols.Symbol;
import com.callazo.thirdparty.foundation.symbols.SymbolLord;

import java.util.ArrayList;
import java.util.List;

public class SetAddressService {

    private ChangeMicroblockTypeService changeMicroblockTypeService;

    public SetAddressService(ChangeMicroblockTypeService changeMicroblockTypeService) {
        this.changeMicroblockTypeService = changeMicroblockTypeService;
    }

    /**
     * Returns without change when the microblock or discovered object is null, or when no symbol
     * matches the microblock's definition name; otherwise all the context is passed through to
     * that symbol.
     */
    public static void setAddress(Microblock microblock, LogicBlock logicBlock, ControlProgram controlProgram, UndoList undoList, Foundation foundation,
                                  DiscoveredObject discoveredObject, SymbolLord symbolLord, DisplayedFieldEditorInfo displayedFieldEditorInfo,
                                  Symbol.AddSymbolInteraction addSymbolInteraction) {
        if (microblock == null || discoveredObject == null) {
            return;
        }

        MicroblockSymbol microblockSymbol = symbolLord.getMicroblockSymbol(microblock.getDefinitionName());
        if (microblockSymbol == null)
            return;

        microblockSymbol.setAddress(microblock, logicBlock, discoveredObject, foundation, controlProgram, undoList, displayedFieldEditorInfo, addSymbolInteraction);
    }

    /**
     * Returns a microblock only when the selection holds exactly one item and it is a microblock;
     * for example, one microblock plus one other selected item gives a size of 2 and yields null.
     */
    public static Microblock getSelectedSingleMicroblock(LogicBlock logicBlock) {
        if (logicBlock == null) {
            return null;
        }
        List<Microblock> microblocks = logicBlock.getSelectionLord().getMicroblocks();
        if (logicBlock.getSelectionLord().size() != 1 || microblocks.size() != 1)
            return null;

        return microblocks.get(0);
    }

    public static List<MicroblockDefinition> getCompatibleTypeChangeMicroblockDefinitions(DiscoveredObject discoveredObject, SymbolLord symbolLord) {
        // A null object gives a new empty list, so callers may add to or remove from the result
        // without a null check.
        if (discoveredObject == null)
            return new ArrayList<MicroblockDefinition>();

        return symbolLord.getCompatibleMicroblockDefinitions(discoveredObject.getObjectType());
    }

    /**
     * True only when some compatible definition differs from the microblock's current one; for
     * example, compatible {A, B} with current A leaves {B} and gives true, while {A} alone gives
     * false. A null discovered object gives false.
     */
    public static boolean canChangeType(Microblock microblock, DiscoveredObject discoveredObject, SymbolLord symbolLord) {
        List<MicroblockDefinition> definitions = getCompatibleTypeChangeMicroblockDefinitions(discoveredObject, symbolLord);
        definitions.remove(microblock.getMicroblockDefinition());

        return !definitions.isEmpty();
    }
}
