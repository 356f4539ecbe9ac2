/*
 * Central factory for the objects a MicroblockImpl hands out: path locators, definition wrappers,
 * inner logic for multiblocks and protocol mappers. initialize sets its four collaborators, and
 * until it runs they are null, so every create method depends on it having been called. The
 * protocol mappers are built from meta microblocks that the extractor pulls for a meta context.
 * Receptacle refreshing uses the same shape service that MultiblockLogic uses.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.Logic;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.ProtocolMapper;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.MicroblockDefinition;
import com.callazo.addonsupport.logicbuilder.impl.LogicApiObjectFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.definition.EditOrderPropertyFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.definition.MicroblockDefinitionImpl;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.properties.PathLocator;
import com.callazo.logicbuilder.foundation.services.MultiblockShapeService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class MicroblockImplFactoryHelper {
    // injected
    private LogicApiObjectFactory logicApiObjectFactory;
    private EditOrderPropertyFactory editOrderPropertyFactory;
    private MetaMicroblockExtractor metaMicroblockExtractor;
    private MultiblockShapeService multiblockShapeService;

    public void initialize(LogicApiObjectFactory logicApiObjectFactory,
                           EditOrderPropertyFactory editOrderPropertyFactory,
                           MetaMicroblockExtractor metaMicroblockExtractor,
                           MultiblockShapeService multiblockShapeService) {
        this.logicApiObjectFactory = logicApiObjectFactory;
        this.editOrderPropertyFactory = editOrderPropertyFactory;
        this.metaMicroblockExtractor = metaMicroblockExtractor;
        this.multiblockShapeService = multiblockShapeService;

        // The extractor gets a back-reference to this helper only after all four fields are
        // assigned, so a callback from it sees a fully set helper.
        this.metaMicroblockExtractor.initialize(this);
    }

    public PathLocator createPathLocator(Microblock microblock)
    {
        // A new locator over the block's definition on every call; nothing is cached.
        return new PathLocator(microblock.getMicroblockDefinition());
    }

    public Logic createLogicImpl(ControlProgramContext cpContext, Multiblock multiblock) {
        // Builds plain logic for the multiblock's inner block, then wraps it so that appends
        // refresh the multiblock's receptacles.
        LogicImpl logic = logicApiObjectFactory.createLogic(cpContext, multiblock.getLogicBlock());
        return new MultiblockLogic(multiblock, logic, multiblockShapeService, cpContext.getControlProgram(), cpContext.getDefaultValueSetIdentifier());
    }

    public ProtocolMapper createSimpleProtocolMapperImpl(MicroblockImpl microblock, MetaContextID metaContextID) {
        List<com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock> metaMicroblocks =
                metaMicroblockExtractor.extractMetaMicroblocks(microblock, metaContextID);
        return new SimpleProtocolMapperImpl(microblock, metaMicroblocks);
    }

    public ProtocolMapper createLonMicroblockProtocolMapperImpl(MicroblockImpl microblock, String index) {
        List<com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock> metaMicroblocks =
                metaMicroblockExtractor.extractMetaMicroblocks(microblock, MetaContextID.LON_ELEMENT);
        return new LonMicroblockProtocolMapperImpl(this, microblock, microblock.getCpContext(), metaMicroblocks, index);
    }

    public MicroblockDefinition createMicroblockDefinition(ControlProgramContext controlProgramContext, Microblock microblock) {
        return new MicroblockDefinitionImpl(controlProgramContext, microblock.getMicroblockDefinition(), editOrderPropertyFactory);
    }

    public void updateMultiblockReceptacles(Multiblock multiblock, Modifiable modifiable, ValueSetIdentifier valueSetIdentifier) {
        // Uses the multiblock's own inner logic list, so the result reflects its current contents.
        multiblockShapeService.refreshReceptacles(multiblock, multiblock.getLogicBlock().getLogicList(), modifiable, valueSetIdentifier);
    }


    // toString, hashCode, and equals methods

    @Override
    public boolean equals(Object that) {
        // Compares every field by reflection, so two helpers are equal only when all their
        // collaborators are equal.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        // Reflection hashing over the same fields keeps this consistent with equals.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
