package com.callazo.logicbuilder.userinterface.test.javascript;

import com.callazo.addonsupport.logicbuilder.ActionException;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicReference;
import com.callazo.logicbuilder.userinterface.test.ErrorReporter;

/**
 * Runs a scripted logic action on its own thread. The action waits inside runAction until the
 * script says its work is done; a failure is reported to the user.
 */
public class LogicRunActionRunnable implements Runnable {
    private final JScriptLogicAction action;
    private final LogicReference logicReference;
    private final ErrorReporter errorReporter;

    public LogicRunActionRunnable(JScriptLogicAction action, LogicReference logicReference, ErrorReporter errorReporter) {
        this.action = action;
        this.logicReference = logicReference;
        this.errorReporter = errorReporter;
    }

    /**
     * An exception thrown out of run would only end the thread, so action failures and unchecked
     * exceptions go to the reporter. Errors still propagate.
     */
    public void run() {
        try {
            logicReference.runAction(action, "Scripted logic action");
        } catch (ActionException | RuntimeException e) {
            errorReporter.report(e);
        }
    }
}
