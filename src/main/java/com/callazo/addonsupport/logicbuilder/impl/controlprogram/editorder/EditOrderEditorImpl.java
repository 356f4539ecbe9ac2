/*
 * Reads and rewrites the order in which microblocks are edited, storing it through the logic
 * wrapper and then calling setModified on the control program.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.editorder;

import com.callazo.addonsupport.logicbuilder.controlprogram.EditOrderEditor;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.LogicImpl;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class EditOrderEditorImpl implements EditOrderEditor {
    @NotNull private ControlProgram controlProgram;
    @NotNull private LogicImpl logic;

    public EditOrderEditorImpl(@NotNull ControlProgram controlProgram, @NotNull LogicImpl logic) {
        this.controlProgram = controlProgram;
        this.logic = logic;
    }

    @Override @NotNull
    public List<Microblock> getEditOrder() {
        // Returns whatever list the logic wrapper provides.
        return logic.getEditOrder();
    }

    public void setEditOrder(@NotNull List<Microblock> microblocksInEditOrder) {
        // The order is set on the logic before setModified(false, Modifiable.OTHER) is called on
        // the program.
        logic.setEditOrder(microblocksInEditOrder);
        controlProgram.setModified(false, Modifiable.OTHER);
    }
}
