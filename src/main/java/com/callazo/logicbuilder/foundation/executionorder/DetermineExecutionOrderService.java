/*
 * Creates a fresh DetermineExecutionOrderEditor per call, so no ordering state carries over
 * between logic blocks; the result holds one MicroblockLink per microblock, in execution order.
 */
package com.callazo.logicbuilder.foundation.executionorder;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;

import java.util.List;

public class DetermineExecutionOrderService {

    public List<DetermineExecutionOrderEditor.MicroblockLink> determineExecutionOrder(LogicBlock microblocksInDisplayOrder, SerializeErrorInteraction errorInteraction, ControlProgram controlProgram) {
        DetermineExecutionOrderEditor determineExecutionOrderEditor = new DetermineExecutionOrderEditor();
        return determineExecutionOrderEditor.generateExecutionOrder(microblocksInDisplayOrder, errorInteraction, controlProgram);

    }
 }
