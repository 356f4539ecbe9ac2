package com.callazo.logicbuilder.userinterface.test.javascript;

import com.callazo.addonsupport.logicbuilder.ActionException;
import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramReference;
import com.callazo.logicbuilder.userinterface.test.ErrorReporter;

/**
 * Runs a scripted control program action on its own thread. The action waits inside runAction
 * until the script says its work is done; a failure is reported to the user.
 */
public class ControlProgramRunActionRunnable implements Runnable {
    private final JScriptControlProgramAction action;
    private final ControlProgramReference controlProgramReference;
    private final ErrorReporter errorReporter;

    public ControlProgramRunActionRunnable(JScriptControlProgramAction action, ControlProgramReference controlProgramReference, ErrorReporter errorReporter) {
        this.action = action;
        this.controlProgramReference = controlProgramReference;
        this.errorReporter = errorReporter;
    }

    /**
     * An exception thrown out of run would only end the thread, so action failures and unchecked
     * exceptions go to the reporter. Errors still propagate.
     */
    public void run() {
        try {
            controlProgramReference.runAction(action, "Scripted control program action");
        } catch (ActionException | RuntimeException e) {
            errorReporter.report(e);
        }
    }
}
