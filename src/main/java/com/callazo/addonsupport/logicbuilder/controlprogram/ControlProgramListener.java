/*
 * Callback interface, a Listener subtype, with a hook for opening, saving and closing a control
 * program; each hook receives that program's ControlProgramReference.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram;

import com.callazo.addonsupport.logicbuilder.listener.Listener;

public interface ControlProgramListener extends Listener {
    void controlProgramOpened(ControlProgramReference openedProgram);

    void aboutToSaveControlProgram(ControlProgramReference openedProgram);

    /**
     * Only the close hook returns a value; the other two return nothing.
     */
    boolean aboutToCloseControlProgram(ControlProgramReference openedProgram);
}
