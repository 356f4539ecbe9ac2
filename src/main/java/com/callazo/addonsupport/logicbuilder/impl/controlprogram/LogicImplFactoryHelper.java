/*
 * Wraps foundation microblocks, wires and symbols in add-on implementation objects. It holds the
 * single MicroblockImplFactoryHelper given at construction and passes it to every MicroblockImpl
 * and SymbolImpl it creates. LogicImpl uses this class for its read paths and symbol appends, and
 * it fetches that same helper for direct MicroblockImpl construction and protocol mappers.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Wire;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.figures.Figure;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class LogicImplFactoryHelper {

    private MicroblockImplFactoryHelper microblockImplFactoryHelper;

    public LogicImplFactoryHelper(MicroblockImplFactoryHelper microblockImplFactoryHelper) {
        this.microblockImplFactoryHelper = microblockImplFactoryHelper;
    }

    public Microblock createMicroblockImpl(ControlProgramContext cpContext, com.callazo.logicbuilder.foundation.microblock.Microblock mb, LogicBlock logicBlock) {
        return new MicroblockImpl(cpContext, mb, logicBlock, microblockImplFactoryHelper);
    }

    /**
     * The list overload wraps each element with the single-item overload and keeps the input
     * order. An empty input gives an empty list.
     */
    public List<Microblock> createMicroblockImpl(ControlProgramContext cpContext, List<com.callazo.logicbuilder.foundation.microblock.Microblock> mb, LogicBlock logicBlock) {
        return mb.stream().map(microblock -> createMicroblockImpl(cpContext, microblock, logicBlock)).collect(Collectors.toList());
    }

    public Wire createWireImpl(com.callazo.logicbuilder.foundation.links.Wire wire, LogicBlock logicBlock, ControlProgramContext controlProgramContext) {
        return new WireImpl(wire, logicBlock, controlProgramContext);
    }

    public SymbolImpl createSymbolImpl(ControlProgramContext cpContext, LogicBlock logicBlock, Map<String, com.callazo.logicbuilder.foundation.microblock.Microblock> oldRefNameMap, List<Figure> symbolFigures) {
        // Each symbol gets a new FigureWrapperFactory, rather than a factory passed in from the
        // caller.
        return new SymbolImpl(cpContext, logicBlock, oldRefNameMap, symbolFigures, microblockImplFactoryHelper, new FigureWrapperFactory());
    }

    /**
     * Exposes the shared helper so callers can construct MicroblockImpl wrappers and protocol
     * mappers with the same instance.
     */
    public MicroblockImplFactoryHelper getMicroblockImplFactoryHelper() {
        return microblockImplFactoryHelper;
    }

}
