/*
 * Gives test scripts one entry point into a running logic builder: the logic system, microblock
 * wrappers, control program and logic actions run on their own threads, validation errors in the
 * current language, and a canvas reset. Both start methods follow one order: the factory builds
 * the action, and a runnable pairs it with the reference and a new error reporter. A thread from
 * the thread factory runs that runnable, and the action is returned only once its initialization
 * wait returns.
 */
package com.callazo.logicbuilder.userinterface.test;

import com.callazo.addonsupport.logicbuilder.LogicSystem;
import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramReference;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicReference;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.MicroblockImpl;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.userinterface.graphical.Application;
import com.callazo.logicbuilder.userinterface.test.control.CanvasReset;
import com.callazo.logicbuilder.userinterface.test.control.ExtendedMicroblock;
import com.callazo.logicbuilder.userinterface.test.errors.ErrorTracker;
import com.callazo.logicbuilder.userinterface.test.javascript.ControlProgramRunActionRunnable;
import com.callazo.logicbuilder.userinterface.test.javascript.JScriptActionFactory;
import com.callazo.logicbuilder.userinterface.test.javascript.JScriptControlProgramAction;
import com.callazo.logicbuilder.userinterface.test.javascript.JScriptLogicAction;
import com.callazo.logicbuilder.userinterface.test.javascript.LogicRunActionRunnable;
import com.callazo.logicbuilder.userinterface.test.thread.ThreadFactory;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class TestFoundation {

    private LogicSystem logicSystem;
    private JScriptActionFactory jScriptActionFactory;
    private ThreadFactory threadFactory;
    /**
     * Registered as an observer of the background validation editor when the foundation is built;
     * getErrors reads from it.
     */
    private ErrorTracker errorTracker;
    private CanvasReset canvasReset;
    private Application application;

    /**
     * Constructs the lifecycle interface for running unit tests.
     *
     * @param logicSystem                  the single Logic system.
     * @param jScriptActionFactory         the factory which constructs fully instrumented actions.
     * @param threadFactory                the factory which constructs threads.
     * @param errorTracker                 the tracker that is keeping tracks of all errors.
     * @param canvasReset                  the canvas instance reseter.
     */
    public TestFoundation(LogicSystem logicSystem, JScriptActionFactory jScriptActionFactory,
                          ThreadFactory threadFactory, ErrorTracker errorTracker, 
                          CanvasReset canvasReset, Application application) {
        this.logicSystem = logicSystem;
        this.jScriptActionFactory = jScriptActionFactory;
        this.threadFactory = threadFactory;
        this.errorTracker = errorTracker;
        this.canvasReset = canvasReset;
        this.application = application;
    }

    public LogicSystem getLogicSystem() {
         return logicSystem;
    }

    /**
     * Any Microblock that is not a MicroblockImpl fails the cast with a ClassCastException; the
     * wrapper adds nibs and a center point that the plain interface lacks.
     */
    public ExtendedMicroblock extend(Microblock microblock) {
        return new ExtendedMicroblock((MicroblockImpl) microblock);
    }

    public JScriptControlProgramAction startControlProgramAction(ControlProgramReference controlProgramReference) {
        // Rejected before an action is created or a thread started, so a bad call leaves nothing
        // running.
        if(controlProgramReference == null) {
            throw new RuntimeException("Cannot pass in null ControlProgramReference.");
        }

        JScriptControlProgramAction action = jScriptActionFactory.createControlProgramAction();
        // Each run gets its own reporter tied to the main window of the logic UI manager.
        ErrorReporter reporter = new ErrorReporter(logicSystem.getLogicUIManager().getMainWindow());
        ControlProgramRunActionRunnable runnable = new ControlProgramRunActionRunnable(action, controlProgramReference, reporter);
        Thread thread = threadFactory.create(runnable);
        // The thread is started before waiting, so the runnable holding the action is already
        // running while this caller blocks in waitForInitialization.
        thread.start();
        action.waitForInitialization();
        return action;
    }

    public JScriptLogicAction startLogicAction(LogicReference logicReference) {
        if(logicReference == null) {
            throw new RuntimeException("Cannot pass in null LogicReference");
        }

        JScriptLogicAction action = jScriptActionFactory.createLogicAction();
        // Same order as the control program path above.
        ErrorReporter reporter = new ErrorReporter(logicSystem.getLogicUIManager().getMainWindow());
        LogicRunActionRunnable runnable = new LogicRunActionRunnable(action, logicReference, reporter);
        Thread thread = threadFactory.create(runnable);
        thread.start();
        action.waitForInitialization();
        return action;
    }

    public List<com.callazo.logicbuilder.userinterface.test.errors.Error> getErrors() {
        InternationalizationLord internationalizationLord = application.getInternationalizationLord();
        // The locale is looked up on every call rather than stored, so a language change between
        // calls reaches the tracker.
        return errorTracker.getErrors(internationalizationLord.getCurrentApplicationLanguageInfo().getLocale());
    }

    public void resetCanvasToOrigin() {
        // The view moves only when nothing in the current logic sits at a negative coordinate;
        // with no control program view open, nothing happens.
        canvasReset.resetCanvasToOriginIfPossible(application.getControlProgramUI().getControlProgramViewInfoLord());
    }

    @Override
    public boolean equals(Object that) {
        // Compares every field reflectively, so two foundations are equal only when all six
        // collaborators are equal by their own equals.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
