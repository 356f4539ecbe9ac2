package com.callazo.logicbuilder.foundation.services;

import com.callazo.addonsupport.logicbuilder.impl.headless.HeadlessLogicSystemFactory;
import com.callazo.green.common.LicensedState;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.FoundationPastLicenceCheck;
import org.junit.jupiter.api.Test;

import java.awt.Point;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A line drawn through the add-on API behind the licence check (a logic tool licence of version
 * 8.0): the line editor makes the figure and then moves it to the place the page appends at.
 */
class AddLineEditorTest
{
    @Test
    void appendedLineIsAddedOnce() throws Exception
    {
        // The licensed state is begun before FoundationPastLicenceCheck is made, as in every test
        // of this package.
        LicensedState.begin("WC", "LB", "8.0");
        FoundationPastLicenceCheck logic = new FoundationPastLicenceCheck();
        new HeadlessLogicSystemFactory().create(logic.foundation, logic.lord).getControlProgramManager().createNew()
                .runAction(controlProgram -> { controlProgram.getLogic().appendLine(List.of(new Point(0, 0), new Point(80, 0))); }, "draw a line");
        // The new program is taken as the last one in the lord's copy, so createNew must add it at
        // the end.
        List<ControlProgram> open = logic.foundation.getControlProgramLord().getCopyOfControlPrograms();
        // Exactly one figure: moving the line to the append place must not leave a second figure
        // behind.
        assertEquals(1, open.get(open.size() - 1).getLogicBlock().getLogicList().getFigures().size());
    }
}
