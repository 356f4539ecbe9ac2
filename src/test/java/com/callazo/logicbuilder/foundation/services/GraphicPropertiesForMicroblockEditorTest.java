/*
 * Checks that selecting one editable graphic property for an mbav microblock and saving the dialog
 * twice leaves exactly one graphic property on the program. A headless system creates a program
 * holding that single microblock, and the GraphicPropertyService builds the editor for it. The
 * assertion reads the program's graphic info after both saves.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.addonsupport.logicbuilder.impl.headless.HeadlessLogicSystemFactory;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.FoundationPastLicenceCheck;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The graphic properties of a network analog value of install/resources/logicbuilder/microblocks/basic.mbs:
 * a property newly selected in the dialog and the dialog saved twice.
 */
class GraphicPropertiesForMicroblockEditorTest
{
    @Test
    void newlySelectedPropertySavedTwice() throws Exception
    {
        FoundationPastLicenceCheck logic = new FoundationPastLicenceCheck();
        new HeadlessLogicSystemFactory().create(logic.foundation, logic.lord).getControlProgramManager().createNew()
                .runAction(program -> { program.getLogic().appendMicroblock("mbav"); }, "add a value");
        List<ControlProgram> open = logic.foundation.getControlProgramLord().getCopyOfControlPrograms();
        ControlProgram program = open.get(open.size() - 1);
        GraphicPropertiesForMicroblockEditor editor = logic.foundation.getServiceDirector().getService(GraphicPropertyService.class)
                .createGraphicPropertyEditorForMicroblock(program, program.getLogicBlock().getLogicList().getMicroblocks().get(0), List.of(),
                        logic.lord.getCurrentApplicationLanguageInfo());

        // The first entry of getEditablePropertyInfo(false) is selected, and the count of one
        // shows the second save did not add it again.
        editor.getEditablePropertyInfo(false).get(0).setSelected(true);
        editor.save();
        editor.save();
        assertEquals(1, program.getGraphicInfo().getGraphicProperties().size());
    }
}
