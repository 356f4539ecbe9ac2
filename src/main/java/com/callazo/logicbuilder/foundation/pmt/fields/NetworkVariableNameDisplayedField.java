package com.callazo.logicbuilder.foundation.pmt.fields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaMicroblockContainer;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaPropertiesEditor;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.pmt.UndoableDisplayedField;

/**
 * This displayed field extends UndoableDisplayedField in order to keep the SNVT
 * map up to date. If the name is erased, the SNVT is unmapped.
 */
public class NetworkVariableNameDisplayedField extends UndoableDisplayedField {
    private DisplayedField snvtTypeField;
    private SnvtMetaMicroblockContainer snvtMetaMicroblockContainer;
    private SnvtMetaPropertiesEditor editor;

    /**
     * Creates this displayed field.
     * 
     * @param snvtMetaMicroblockContainer
     *            The container which maps and unmaps the SNVT
     * @param editor
     *            The editor supplying the SNVT type field
     * @param delegate
     *            The delegate which does the real work
     * @param parent
     *            The parent UI component
     * @param undoList
     *            The undo stack -- if appropriate
     * @param languageInfo
     *            Language info which governs how values are saved
     * @param descriptionKey
     *            A description key -- appears in undo stack and on menu items
     */
    public NetworkVariableNameDisplayedField(SnvtMetaMicroblockContainer snvtMetaMicroblockContainer,
            SnvtMetaPropertiesEditor editor, DisplayedField delegate, DisplayedFieldUIComponent parent,
            UndoList undoList, LanguageInfo languageInfo, String descriptionKey) {
        super(delegate, parent, undoList, languageInfo, descriptionKey);
        // The type field is fetched once here, so later changes to the editor's type field object
        // are not seen by this field.
        snvtTypeField = editor.getSnvtType();
        this.snvtMetaMicroblockContainer = snvtMetaMicroblockContainer;
        this.editor = editor;
    }

    /**
     * @see com.callazo.logicbuilder.foundation.displayedfields.DisplayedField#setValue(java.lang.String)
     */
    @Override
    public DisplayedFieldError setValue(String value) {

        int snvtType;
        try {
            // The SNVT type is read before the name is stored; a blank or non-numeric type falls
            // back to -1, which always leads to the unmap branch.
            snvtType = Integer.valueOf(snvtTypeField.getValue());
        }
        catch (Exception x) {
            snvtType = -1;
        }

        // The name is stored through the undoable parent first, so the map decision below sees
        // whether that store failed.
        DisplayedFieldError error = super.setValue(value);

        // Mapping needs all of: a type of zero or more, no error from the store, and a name that
        // is not blank after trimming. A name of only spaces counts as erased and unmaps.
        if (snvtType >= 0 && error == null && value != null && value.trim().length() > 0) {
            snvtMetaMicroblockContainer.mapSnvt(editor);
        }
        else {
            snvtMetaMicroblockContainer.unmapSnvt(editor);
        }

        return error;
    }

}
