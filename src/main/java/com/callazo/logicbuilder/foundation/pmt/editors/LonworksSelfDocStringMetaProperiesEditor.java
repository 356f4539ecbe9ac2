/*
 * Edits the Lonworks self-documentation string meta microblock, which has no parent microblock.
 * Because the parent is null, initialize is overridden to build the displayed-field editor on the
 * control program's logic block's logic list, and save returns without doing anything. After the
 * base constructor, init pairs the self_doc_str field with the length field in one variable-string
 * field. isAssigned reports whether that field holds a non-blank value.
 */
package com.callazo.logicbuilder.foundation.pmt.editors;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactoryInteractionAdapter;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.pmt.fields.VariableStringDisplayedField;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;

import java.util.List;

public class LonworksSelfDocStringMetaProperiesEditor extends AbstractMetaPropertiesEditor
{
    private VariableStringDisplayedField lonSelfDocString;

    public LonworksSelfDocStringMetaProperiesEditor(MetaMicroblockInstance metaMicroblock, Foundation foundation, ControlProgram controlProgram, DisplayedFieldEditorInfo editorInfo,
                                                    UndoLord localUndoLord)
    {
        super(null, metaMicroblock, foundation, controlProgram, editorInfo, localUndoLord);
        init();
    }

    /**
     * Runs from the base constructor before init. It reads the editorInfo field set there rather
     * than its third parameter.
     */
    @Override
    protected void initialize(Foundation foundation, ControlProgram controlProgram, DisplayedFieldEditorInfo controlProgramUI)
    {
        editor = (MicroblockInstanceDisplayedFieldEditor) metaMicroblock.getDefinition()
                .createDisplayedFieldEditor(editorInfo, controlProgram.getLogicBlock().getLogicList(),
                        metaMicroblock, localUndoLord, foundation.getServiceDirector(),
                        controlProgram.getValueSetLord().getDefaultValueSetIdentifier());
        editor.buildEditorUI(new DisplayedFieldFactoryInteractionAdapter());
    }

    void init()
    {
        ComparableProperties comparableProperties = ((MicroblockDefinition) metaMicroblock.getDefinition()).getComparableProperties();
        // Both keys must map to at least one path; only the first path is used for each.
        List<PathWithDisplayName> paths = comparableProperties.get("self_doc_str");
        PropertyDisplayedField selfDocString = editor.getPropertyDisplayedField(paths.get(0));

        paths = comparableProperties.get("length");
        PropertyDisplayedField length = editor.getPropertyDisplayedField(paths.get(0));

        // Wraps the string and length fields in a single displayed field, which
        // getLonSelfDocString returns.
        lonSelfDocString = new VariableStringDisplayedField(selfDocString, length);
    }

    public DisplayedField getLonSelfDocString()
    {
        return lonSelfDocString;
    }

    /**
     * True only for a non-null value that is not all whitespace, e.g. "   " gives false. Any
     * exception while reading the value also gives false.
     */
    public boolean isAssigned()
    {
        try
        {
            String progIdStr = lonSelfDocString.getValue();
            return progIdStr != null && progIdStr.trim().length() > 0;
        }
        catch(Exception e)
        {
            return false;
        }
    }
}
