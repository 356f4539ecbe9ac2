/*
 * Creates an edit-order editor that binds a control program to its logic wrapper; each call builds
 * a new editor and the factory keeps no state.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.editorder;

import com.callazo.addonsupport.logicbuilder.controlprogram.EditOrderEditor;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.LogicImpl;
import com.callazo.logicbuilder.foundation.ControlProgram;

import org.jetbrains.annotations.NotNull;

public class EditOrderEditorFactory {
    public EditOrderEditor create(@NotNull ControlProgram controlProgram, @NotNull LogicImpl logic) {
        return new EditOrderEditorImpl(controlProgram, logic);
    }
}
