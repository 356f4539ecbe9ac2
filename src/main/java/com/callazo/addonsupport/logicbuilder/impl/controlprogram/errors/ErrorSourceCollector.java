/*
 * Acts as the Visitor handed to ErrorHolder.SourcesInLogicBlock. Each visited Highlightable source
 * is converted through LogicApiObjectFactory into its API counterpart, relative to the given logic
 * block and context, and appended to one ErrorImpl. Each collector serves a single error and a
 * single logic block.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.errors;

import com.callazo.addonsupport.logicbuilder.impl.LogicApiObjectFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ControlProgramContext;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;

/**
 * Collects error sources from Logic Builder through its ErrorHolder.Visitor and fills ErrorImpls with them.
 *
 * This is a package-protected class.
 * To obtain an instance, see ErrorSourceCollectorFactory.
 */
class ErrorSourceCollector implements ErrorHolder.Visitor
{
    private ErrorImpl               errorDestination;
    private ControlProgramContext   controlProgramContext;
    /**
     * The block the visited sources belong to; every create call receives it, so each API object
     * is built relative to this block.
     */
    private LogicBlock              logicBlock;
    private LogicApiObjectFactory   logicApiObjectFactory;

    public ErrorSourceCollector(ErrorImpl errorDestination,
                                ControlProgramContext controlProgramContext,
                                LogicBlock logicBlock,
                                LogicApiObjectFactory logicApiObjectFactory)
    {
        this.errorDestination = errorDestination;
        this.controlProgramContext = controlProgramContext;
        this.logicBlock = logicBlock;
        this.logicApiObjectFactory = logicApiObjectFactory;
    }

    @Override
    public void visit(Highlightable errorSource)
    {
        addSourceToError(errorSource, errorDestination);
    }

    /**
     * Sources that match none of the four checked types are skipped and leave the error unchanged.
     */
    private void addSourceToError(Highlightable source, ErrorImpl error)
    {
        // Receptacle is tested first, and a receptacle source is recorded as the microblock that
        // owns it, so it ends up in the microblock list.
        if (source instanceof Receptacle)
        {
            error.addMicroblock(logicApiObjectFactory.create(((Receptacle) source).getMicroblock(), logicBlock, controlProgramContext));
        }
        else if (source instanceof Microblock)
        {
            error.addMicroblock(logicApiObjectFactory.create((Microblock) source, logicBlock, controlProgramContext));
        }
        else if (source instanceof Label)
        {
            error.addLabel(logicApiObjectFactory.create((Label) source, logicBlock, controlProgramContext));
        }
        else if (source instanceof Wire)
        {
            error.addWire(logicApiObjectFactory.create((Wire) source, logicBlock, controlProgramContext));
        }
    }
}
