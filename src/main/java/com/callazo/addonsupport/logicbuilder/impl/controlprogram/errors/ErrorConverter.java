package com.callazo.addonsupport.logicbuilder.impl.controlprogram.errors;

import com.callazo.addonsupport.logicbuilder.impl.LogicApiObjectFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ControlProgramContext;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.LogicBlock;

import java.util.List;

/**
 * Populates ErrorImpl objects with the information from Logic Builder errors.
 */
public class ErrorConverter
{
    private ControlProgramContext           controlProgramContext;
    private ErrorSourceCollectorFactory     errorSourceCollectorFactory;
    private LogicApiObjectFactory           logicApiObjectFactory;

    public ErrorConverter(ControlProgramContext controlProgramContext,
                          ErrorSourceCollectorFactory errorSourceCollectorFactory,
                          LogicApiObjectFactory logicApiObjectFactory)
    {
        this.controlProgramContext = controlProgramContext;
        this.errorSourceCollectorFactory = errorSourceCollectorFactory;
        this.logicApiObjectFactory = logicApiObjectFactory;
    }

    /**
     * Populates the specified ErrorImpl object with the error sources and the logic that contains the errors.
     * @param errorHolder the Logic Builder error to read the sources from
     * @param error the error object to populate
     */
    public void populateSources(ErrorHolder errorHolder, ErrorImpl error)
    {
        // The logic block found here is both where the sources are visited and the logic that is
        // attached to the error.
        ErrorHolder.SourcesInLogicBlock sourceErrorHolder = getDirectSource(errorHolder);
        LogicBlock logicBlock = sourceErrorHolder.getLogicBlock();

        ErrorSourceCollector collector = errorSourceCollectorFactory.create(error, controlProgramContext, logicBlock);

        // ErrorHolder does not expose its error sources directly. SourcesInLogicBlock conveys the Logic Block that
        // contains the sources and hands each of them to a Visitor. ErrorSourceCollector is such a Visitor: it wraps
        // each source in an object representing it within this Control Program and adds it to the ErrorImpl.
        sourceErrorHolder.visit(collector, logicBlock);

        // We populate the ErrorImpl with the logic that contains the error.
        error.setLogic(logicApiObjectFactory.createLogic(controlProgramContext, logicBlock));
    }

    /**
     * Only the first SourcesInLogicBlock is used, so sources held in any later logic block are not
     * collected. An error with no such entry makes get(0) throw IndexOutOfBoundsException.
     */
    private ErrorHolder.SourcesInLogicBlock getDirectSource(ErrorHolder errorHolder)
    {
        List<ErrorHolder.SourcesInLogicBlock> sourcesInLogicBlocks = errorHolder.TESTgetSourcesInLogicBlockList();
        return sourcesInLogicBlocks.get(0);
    }
}
