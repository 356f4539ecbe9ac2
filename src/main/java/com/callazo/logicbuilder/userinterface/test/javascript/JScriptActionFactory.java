/*
 * Builds each action with its own new flag and wait object, so no two actions share initialization
 * or completion state.
 */
package com.callazo.logicbuilder.userinterface.test.javascript;

public class JScriptActionFactory {
    public JScriptControlProgramAction createControlProgramAction() {
        return new JScriptControlProgramAction(new AtomicBooleanAbstraction(), new WaitAbstraction());
    }

    public JScriptLogicAction createLogicAction() {
        return new JScriptLogicAction(new AtomicBooleanAbstraction(), new WaitAbstraction());
    }
}
