package com.callazo.logicbuilder.userinterface.test;

import com.callazo.logicbuilder.extension.LogicBuilderExtensionLord;
import com.callazo.logicbuilder.userinterface.graphical.Application;
import com.callazo.logicbuilder.userinterface.test.control.CanvasReset;
import com.callazo.logicbuilder.userinterface.test.errors.ErrorTracker;
import com.callazo.logicbuilder.userinterface.test.errors.ErrorTrackerFactory;
import com.callazo.logicbuilder.userinterface.test.javascript.JScriptActionFactory;
import com.callazo.logicbuilder.userinterface.test.thread.ThreadFactory;

/**
 * Builds a TestFoundation that is wired to a new ErrorTracker for each call to create.
 */
public class TestFoundationFactory {

    private ErrorTrackerFactory errorTrackerFactory;
    private JScriptActionFactory jScriptActionFactory;
    private ThreadFactory threadFactory;

    /**
     * Constructs the factory which handles construction of the TestFoundation object.
     *
     * @param errorTrackerFactory            the factory which constructs ErrorTracker objects.
     * @param jScriptActionFactory           the factory which constructs JScriptAction objects.
     * @param threadFactory                  the factory which constructs Thread objects.
     */
    public TestFoundationFactory(ErrorTrackerFactory errorTrackerFactory,
                                 JScriptActionFactory jScriptActionFactory,
                                 ThreadFactory threadFactory) {
        this.errorTrackerFactory = errorTrackerFactory;
        this.jScriptActionFactory = jScriptActionFactory;
        this.threadFactory = threadFactory;
    }

    /**
     * Constructs the default Factory for the Test Foundation.
     */
    public TestFoundationFactory() {
        this(new ErrorTrackerFactory(),
            new JScriptActionFactory(),
            new ThreadFactory());
    }

    /**
     * Factory method for creating a new TestFoundation object.
     *
     * @param logicBuilderExtensionLord    this tool's extension point.
     * @return a new TestFoundation object.
     */
    public TestFoundation create(LogicBuilderExtensionLord logicBuilderExtensionLord,
                                 Application application) {

        // Each foundation gets its own tracker, registered as a validation observer before the
        // foundation is returned. Every call to create therefore adds another observer to the
        // application's validation editor.
        ErrorTracker errorTracker = errorTrackerFactory.create();
        application.getBackgroundValidationEditor().addValidationObserver(errorTracker, false);

        // The logic system is taken from the extension point, but the UI collaborators come from
        // the application argument.
        return new TestFoundation(logicBuilderExtensionLord.getLogicSystem(),
                                  jScriptActionFactory, 
                                  threadFactory,
                                  errorTracker,
                                  new CanvasReset(),
                                  application);
    }
}
