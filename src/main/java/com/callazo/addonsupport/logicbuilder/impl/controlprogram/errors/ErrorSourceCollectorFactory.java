/*
 * Creates ErrorSourceCollectors that share the LogicApiObjectFactory given to initialize.
 * initialize has to run before create, because each collector receives the field's value at the
 * moment it is built.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.errors;

import com.callazo.addonsupport.logicbuilder.impl.LogicApiObjectFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ControlProgramContext;
import com.callazo.logicbuilder.foundation.LogicBlock;

/**
 * Provides a mechanism for obtaining an ErrorSourceCollector.
 */
public class ErrorSourceCollectorFactory
{
    private LogicApiObjectFactory logicApiObjectFactory;

    public void initialize(LogicApiObjectFactory logicApiObjectFactory)
    {
        this.logicApiObjectFactory = logicApiObjectFactory;
    }

    /**
     * Each call returns a new collector tied to one ErrorImpl and one logic block.
     */
    public ErrorSourceCollector create(ErrorImpl       errorDestination,
                                       ControlProgramContext controlProgramContext,
                                       LogicBlock      logicBlock)
    {
        return new ErrorSourceCollector(errorDestination, controlProgramContext, logicBlock, logicApiObjectFactory);
    }
}
