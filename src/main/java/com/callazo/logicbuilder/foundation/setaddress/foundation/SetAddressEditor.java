/*
 * Connects microblocks in a control program to discovered objects through a discovered-objects
 * editor and its symbol lord. The symbol lord narrows an object-type filter to the types that fit
 * a selected microblock, or the filter can show every type. It also answers whether a microblock's
 * type can change or its address can be set. changeType lists the compatible types and asks the
 * user through ChangeTypeInteraction. It then changes the type through ChangeMicroblockTypeService
 * and, if the user asked for it, sets the address on the new microblock using the same undo list.
 */
package com.callazo.logicbuilder.foundation.setaddress.foundation;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.BACnetObjectType;
import com.callazo.logicbuilder.foundation.BasicDesignTimeEnabled;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.services.ChangeMicroblockTypeService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.thirdparty.foundation.DiscoveredObject;
import com.callazo.thirdparty.foundation.DiscoveredObjectsEditor;
import com.callazo.thirdparty.foundation.EditorDocument;
import com.callazo.thirdparty.foundation.filters.BasicFilter;
import com.callazo.thirdparty.foundation.filters.editor.BasicFilterEditor;
import com.callazo.thirdparty.foundation.services.SetAddressService;
import com.callazo.thirdparty.foundation.symbols.Symbol;
import com.callazo.thirdparty.foundation.symbols.SymbolLord;

import java.util.List;

public class SetAddressEditor {
    /**
     * Owns the DiscoveredObjectsEditor; every symbol lord lookup in this class goes through it.
     */
    private EditorDocument<DiscoveredObjectsEditor> editorDocument;
    /**
     * Used only by changeType to find ChangeMicroblockTypeService; setAddress uses its own
     * foundation parameter instead.
     */
    private Foundation foundation;

    public SetAddressEditor(Foundation foundation) {
        editorDocument = new EditorDocument<DiscoveredObjectsEditor>(new DiscoveredObjectsEditor(foundation));
        this.foundation = foundation;
    }

    public EditorDocument<DiscoveredObjectsEditor> getEditorDocument() {
        return editorDocument;
    }

    public DiscoveredObjectsEditor getDiscoveredObjectEditor() {
        return editorDocument.getEditor();
    }

    /**
     * Sets up the filter appropriately based on the selection of a LogicBlock.
     *
     * @param logicBlock The logic block to use in selecting object types VML types for the filter.
     * @param filter     The filter to edit based on the selection.
     */
    public void setupFilterBasedOnSelection(LogicBlock logicBlock, BasicFilter filter) {
        // If this gives null, the overload below leaves every object type deselected.
        Microblock selectedMicroblock = SetAddressService.getSelectedSingleMicroblock(logicBlock);
        setupFilterBasedOnSelection(selectedMicroblock, filter);
    }

    /**
     * Sets up the filter appropriately.
     *
     * @param selectedMicroblock The single microblock to use in selecting object types VML types for the filter. If MULTIPLE microblocks are
     *                           selected, we can't just assume all of them are attempting to connect to a single object, (or
     *                           even a single object type).
     * @param filter             The filter to edit based on the selection.
     */
    public void setupFilterBasedOnSelection(Microblock selectedMicroblock, BasicFilter filter) {
        // Opens an edit session on the filter, which is closed by editingComplete in both
        // branches.
        BasicFilterEditor filterEditor = editorDocument.getEditor().editFilter(filter);
        // Clears the previous selection first, so types from an earlier microblock don't remain
        // when the selection changes or is empty.
        filterEditor.getObjectTypesEditorField().deselectAll();
        if (selectedMicroblock != null) {
            List<BACnetObjectType> compatibleVMLObjectTypes;
            // The symbol lord decides which object types the microblock can connect to.
            compatibleVMLObjectTypes = editorDocument.getEditor().getSymbolLord().getCompatibleObjectTypes(selectedMicroblock);
            filterEditor.getObjectTypesEditorField().selectItems(compatibleVMLObjectTypes, true);
        }
        filterEditor.editingComplete(true);
    }

    public void setupFilterToShowAll(BasicFilter filter) {
        BasicFilterEditor filterEditor = editorDocument.getEditor().editFilter(filter);
        // Unlike the selection-based setup, no microblock narrows the types here.
        filterEditor.getObjectTypesEditorField().selectAll();
        filterEditor.editingComplete(true);
    }

    /**
     * One object serves as the type prompt, the error reporter for the type change and the symbol
     * interaction for the address step in changeType.
     */
    public interface ChangeTypeInteraction extends com.callazo.logicbuilder.foundation.services.ChangeMicroblockTypeService.ChangeTypeInteraction, Symbol.AddSymbolInteraction {
        /**
         * changeType treats a null result as a cancel and makes no change.
         */
        Result promptUserForNewType(MicroblockDefinition curMicroblockDefinition,
                                    List<MicroblockDefinition> typeChoices,
                                    DiscoveredObject discoObject);
    }

    /**
     * The user's choice from the prompt. Its private fields are read directly by the enclosing
     * class, which Java allows for nested classes.
     */
    public static class Result {

        public Result(boolean setAddress, MicroblockDefinition def) {
            this.setAddress = setAddress;
            newMicroblockDefinition = def;
        }

        /**
         * The false initializer is always overwritten by the constructor.
         */
        private boolean setAddress = false;
        private MicroblockDefinition newMicroblockDefinition;
    }

    public void changeType(Microblock microblock, DiscoveredObject discoveredObject, LogicBlock parentLogicBlock,
                           List<Multiblock> multiblockHeritage, ControlProgram controlProgram,
                           LanguageInfo langInfo, EditorInteraction editorInteraction, ChangeTypeInteraction changeTypeInteraction) {

        // A null microblock makes this method do nothing, not even prompt.
        if (microblock == null)
            return;

        SymbolLord symbolLord = editorDocument.getEditor().getSymbolLord();
        // Collects the definitions compatible with the discovered object, as chosen by the symbol
        // lord.
        List<MicroblockDefinition> typeChoices = SetAddressService.getCompatibleTypeChangeMicroblockDefinitions(discoveredObject, symbolLord);
        // Drops the microblock's current definition so the user can't pick the type it already
        // has; if that leaves nothing, an error is reported instead of prompting.
        typeChoices.remove(microblock.getMicroblockDefinition());

        if (typeChoices.isEmpty()) {
            changeTypeInteraction.reportError("No other compatible microblock types.", ChangeMicroblockTypeService.ErrorType.NoCompatibleTypes);
            return;
        }

        final Result result = changeTypeInteraction.promptUserForNewType(microblock.getMicroblockDefinition(), typeChoices, discoveredObject);
        if (result == null)
            return;

        // Setting the address as well is grouped with the type change into a single undo step
        UndoList undoList = null;
        // The compound memento writes into the program's undo lord and builds its description only
        // when asked, using the language in use at that time. For example, it reads "Set address
        // and change type to " followed by the localized name of the new definition.
        if (result.setAddress) {
            undoList = new CompoundMemento(controlProgram.getUndoLord(), new CompoundMemento.Description() {
                @Override
                public String getDescription(LanguageInfo languageInfo) {
                    return "Set address and change type to "
                            + languageInfo.getText(result.newMicroblockDefinition.getDisplayNameResourceKey());
                }
            });
        } else {
            // With no address step, type-change mementos go straight onto the undo stack as usual.
            undoList = controlProgram.getUndoLord();
        }
        // Design-time editing is enabled; the control program fills two consecutive parameters.
        DisplayedFieldEditorInfo displayedFieldEditorInfo = new DisplayedFieldEditorInfo(editorInteraction,
                controlProgram, controlProgram, new BasicDesignTimeEnabled(true), null);

        ChangeMicroblockTypeService changeTypeService = foundation.getServiceDirector().getService(ChangeMicroblockTypeService.class);

        // Change type
        Microblock newMicroblock = changeTypeService.changeMicroblockType(microblock, result.newMicroblockDefinition, undoList,
                parentLogicBlock,
                multiblockHeritage,
                controlProgram.getValueSetLord(),
                displayedFieldEditorInfo,
                controlProgram.getResourceDirector(),
                controlProgram,
                controlProgram.getGraphicInfo(),
                langInfo,
                changeTypeInteraction,
                controlProgram);

        // The address is set on the microblock returned by the service, not the original one, and
        // is recorded into the same compound undo list.
        if (result.setAddress) {
            // set address on the new microblock
            SetAddressService.setAddress(
                    newMicroblock,
                    parentLogicBlock,
                    controlProgram,
                    undoList,
                    foundation,
                    discoveredObject,
                    symbolLord,
                    displayedFieldEditorInfo,
                    changeTypeInteraction);
        }
    }

    /**
     * Delegates to SetAddressService with this editor's symbol lord.
     */
    public boolean canChangeType(Microblock microblock, DiscoveredObject bacnetObject)
    {
        return SetAddressService.canChangeType(
                microblock, bacnetObject, getDiscoveredObjectEditor().getSymbolLord());
    }

    /**
     * Records its mementos directly on the program's undo lord, so each call is its own undo step.
     * It uses the foundation argument, not the field.
     */
    public void setAddress(Microblock microblock, LogicBlock parentLogicBlock,
                           ControlProgram controlProgram, Foundation foundation,
                           DiscoveredObject discoveredObject,
                           DisplayedFieldEditorInfo displayedFieldEditorInfo,
                           Symbol.AddSymbolInteraction addSymbolInteraction) {
        SetAddressService.setAddress(
                microblock,
                parentLogicBlock,
                controlProgram,
                controlProgram.getUndoLord(),
                foundation,
                discoveredObject,
                editorDocument.getEditor().getSymbolLord(),
                displayedFieldEditorInfo,
                addSymbolInteraction);
    }


    public boolean canSetAddress(Microblock microblock, DiscoveredObject object, boolean requiresCompatibleObject) {
        // A missing discovered object means no address can be set, and the symbol lord is not
        // consulted.
        if (object == null)
            return false;

            // Only the discovered object's type is checked. requiresCompatibleObject is passed
            // through unchanged.
            return editorDocument.getEditor().getSymbolLord().
                    canSetAddress(microblock, object.getObjectType(), requiresCompatibleObject);
    }



}
