/*
 * Checks that closing a modified control program makes close return false and keeps the program
 * among the open ones when the user chooses to save and then cancels the save. A headless system
 * creates a new program holding one integrator, and the program is marked structurally modified.
 * Two interactions drive the service: one answers YES to the save prompt, and the other is a
 * dynamic proxy that behaves like a save dialog the user cancelled.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.addonsupport.logicbuilder.impl.headless.HeadlessLogicSystemFactory;
import com.callazo.green.common.LicensedState;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.FoundationPastLicenceCheck;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Closing a changed control program behind the licence check (a logic tool licence of version
 * 8.0): the user asks to save it first and then cancels the save dialog.
 */
class CloseControlProgramServiceTest
{
    @Test
    void cancelledSaveKeepsTheProgramOpen() throws Exception
    {
        LicensedState.begin("WC", "LB", "8.0");
        FoundationPastLicenceCheck logic = new FoundationPastLicenceCheck();
        new HeadlessLogicSystemFactory().create(logic.foundation, logic.lord).getControlProgramManager().createNew()
                .runAction(controlProgram -> { controlProgram.getLogic().appendMicroblock("integ"); }, "add an integrator");
        // The newly created program is read back as the last entry in a copy of the open list.
        List<ControlProgram> open = logic.foundation.getControlProgramLord().getCopyOfControlPrograms();
        ControlProgram program = open.get(open.size() - 1);
        // The program is marked modified so that the close has a change to ask about saving.
        program.setModified(true, Modifiable.STRUCTURAL_CHANGE);

        CloseControlProgramService.CloseInteraction saveFirst = new CloseControlProgramService.CloseInteraction()
        {
            // Answering YES for any program, whatever doingAll is, sends the close into the save
            // path.
            public int promptToSaveControlProgram(ControlProgram controlProgram, boolean doingAll) { return YES; }
            public void notifyFileSaved(ControlProgram controlProgram, FileAndFormat fileAndFormat) { }
            public String getLastEditedBy() { return "tester"; }
        };
        // the save dialog is cancelled: it gives no file, and every question is answered no
        FileSerializationService.SerializeOutUnknownInteraction cancelled = (FileSerializationService.SerializeOutUnknownInteraction) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{FileSerializationService.SerializeOutUnknownInteraction.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
        CloseControlProgramService service = logic.foundation.getServiceDirector().getService(CloseControlProgramService.class);
        // A false result means the program was not closed, and the next assertion confirms it is
        // still in the lord's list of open programs.
        assertFalse(service.close(program, saveFirst, cancelled, logic.lord));
        assertTrue(logic.foundation.getControlProgramLord().getCopyOfControlPrograms().contains(program));
    }
}
