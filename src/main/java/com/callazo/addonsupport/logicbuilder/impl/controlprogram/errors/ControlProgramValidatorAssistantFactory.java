/*
 * Builds the helper objects ControlProgramValidator relies on: a fresh ErrorList per validation,
 * ErrorImpl instances, and ErrorConverters wired with the collaborators passed to initialize.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.errors;

import com.callazo.addonsupport.logicbuilder.controlprogram.ErrorSeverity;
import com.callazo.addonsupport.logicbuilder.impl.LogicApiObjectFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ControlProgramContext;
import com.callazo.logicbuilder.foundation.ErrorList;

/**
 * Creates objects that ControlProgramValidator employs to generate its results.
 */
public class ControlProgramValidatorAssistantFactory
{
    private ErrorSourceCollectorFactory errorSourceCollectorFactory;
    private LogicApiObjectFactory       logicApiObjectFactory;

    /**
     * Must run before createErrorConverter, because each converter receives these two fields as
     * they stand when it is created.
     */
    public void initialize(ErrorSourceCollectorFactory errorSourceCollectorFactory,
                           LogicApiObjectFactory logicApiObjectFactory)
    {
        this.errorSourceCollectorFactory = errorSourceCollectorFactory;
        this.logicApiObjectFactory = logicApiObjectFactory;
    }

    public ErrorConverter createErrorConverter(ControlProgramContext controlProgramContext)
    {
        return new ErrorConverter(controlProgramContext, errorSourceCollectorFactory, logicApiObjectFactory);
    }

    public ErrorList createErrorList()
    {
        return new ErrorList();
    }

    public ErrorImpl createErrorImpl(String message, ErrorSeverity severity)
    {
        return new ErrorImpl(message, severity);
    }
}
