/*
 * Base for editors of a single meta microblock attached to a parent microblock. The constructor
 * stores its collaborators and picks the default value set. It then calls the overridable
 * initialize, which builds a displayed-field editor from the meta microblock's definition and has
 * that editor build its UI. Subclasses read fields from that editor only after super returns, so
 * fields assigned in a subclass constructor are not yet set inside initialize. save attaches the
 * meta microblock to the parent's microblock or detaches it.
 */
package com.callazo.logicbuilder.foundation.pmt.editors;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactoryInteractionAdapter;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.pmt.MicroblockWithLogicList;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import org.jetbrains.annotations.Nullable;

abstract public class AbstractMetaPropertiesEditor
{
    /**
     * May be null, and save then returns at once. The base initialize reads this parent's logic
     * list, so a subclass that passes null must override initialize.
     */
    protected MicroblockWithLogicList parent;

    protected MetaMicroblockInstance metaMicroblock;
    protected DisplayedFieldEditorInfo editorInfo;
    protected UndoLord localUndoLord;
    protected ValueSetIdentifier valueSetIdentifier;
    protected ControlProgram controlProgram;
    protected Foundation foundation;
    protected MicroblockInstanceDisplayedFieldEditor editor;

    public AbstractMetaPropertiesEditor(@Nullable MicroblockWithLogicList parent, MetaMicroblockInstance metaMicroblock, Foundation foundation, ControlProgram controlProgram, DisplayedFieldEditorInfo editorInfo,
                                        UndoLord localUndoLord)
    {
        this.parent = parent;
        this.metaMicroblock = metaMicroblock;
        this.editorInfo = editorInfo;
        this.localUndoLord = localUndoLord;
        this.controlProgram = controlProgram;
        this.foundation = foundation;
        // Assigned before initialize runs; initialize asks the value set lord for the default
        // identifier again rather than reading this field.
        this.valueSetIdentifier = controlProgram.getValueSetLord().getDefaultValueSetIdentifier();

        // Called last so every field above is already set. An override in a subclass runs before
        // that subclass's own field assignments and constructor body.
        initialize(foundation, controlProgram, editorInfo);
    }

    protected void initialize(Foundation foundation, ControlProgram controlProgram, DisplayedFieldEditorInfo editorInfo)
    {
        editor = (MicroblockInstanceDisplayedFieldEditor) metaMicroblock.getDefinition()
                                                                        .createDisplayedFieldEditor(editorInfo, parent.getLogicList(), metaMicroblock,
                                                                                                    localUndoLord, foundation.getServiceDirector(), controlProgram.getValueSetLord()
                                                                                                                                                                  .getDefaultValueSetIdentifier());
        editor.buildEditorUI(new DisplayedFieldFactoryInteractionAdapter());
    }


    /**
     * With shouldSave true the meta microblock is added only if the parent's microblock does not
     * already list it, so saving twice leaves a single entry. With false it is removed. Nothing
     * happens when the parent or its microblock is null.
     */
    public void save(boolean shouldSave)
    {
        if(parent == null)
         return;

        Microblock microblock = parent.getMicroblock();

        if(microblock != null)
        {
            if(shouldSave)
            {
                if(!microblock.getMetaMicroblocks().contains(metaMicroblock))
                    microblock.addMetaMicroblock(metaMicroblock);
            }
            else
                microblock.removeMetaMicroblock(metaMicroblock);
        }
    }

    public void removeMetaProperty()
    {
        Microblock microblock = parent.getMicroblock();

        if(microblock != null)
            microblock.removeMetaMicroblock(metaMicroblock);
    }

    public MetaMicroblockInstance getMetaMicroblock()
    {
        return metaMicroblock;
    }

    public MicroblockInstanceDisplayedFieldEditor getEditor()
    {
        return editor;
    }

    public MicroblockWithLogicList getParent()
    {
        return parent;
    }

    /**
     * Exposes the local undo lord through its UndoList type.
     */
    public UndoList getUndoLord()
    {
        return localUndoLord;
    }

    public ValueSetIdentifier getValueSetIdentifier()
    {
        return valueSetIdentifier;
    }
}
