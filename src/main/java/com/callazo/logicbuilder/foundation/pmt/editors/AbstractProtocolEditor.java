/*
 * Shared base for protocol editors that builds a displayed-field editor for a mappable microblock
 * from that microblock's own definition, using the given logic list, undo lord, service director
 * and value set.
 */
package com.callazo.logicbuilder.foundation.pmt.editors;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactoryInteractionAdapter;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.pmt.ProtocolEditable;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

/**
 * A class that provides common functions for protocol editors.
 */
public abstract class AbstractProtocolEditor implements ProtocolEditable
{
    /**
     * The definition's result is cast to MicroblockInstanceDisplayedFieldEditor, so the definition
     * must produce that editor type. Each call returns a separate editor whose UI has already been
     * built with a fresh interaction adapter, so callers can read its fields directly.
     */
    @Override
    public MicroblockInstanceDisplayedFieldEditor createDisplayFieldEditor(ServiceDirector serviceDirector, UndoLord undoLord, DisplayedFieldEditorInfo displayedFieldEditorInfo,
                                                                           ValueSetIdentifier valueSetIdentifier, LogicList logicList, Microblock mappableMicroblock)
    {
        Definition definition = mappableMicroblock.getDefinition();

        MicroblockInstanceDisplayedFieldEditor editor = (MicroblockInstanceDisplayedFieldEditor) definition.createDisplayedFieldEditor(displayedFieldEditorInfo,
                                                                                                                                        logicList, mappableMicroblock,
                                                                                                                                        undoLord, serviceDirector,
                                                                                                                                        valueSetIdentifier);
        editor.buildEditorUI(new DisplayedFieldFactoryInteractionAdapter());

        return editor;
    }
}
