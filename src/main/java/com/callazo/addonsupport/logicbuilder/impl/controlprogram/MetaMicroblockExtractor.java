/*
 * Collects the meta microblocks that a microblock's source holds for one meta context, and wraps
 * each as a MicroblockImpl. Each wrapper shares the source microblock's control program context
 * and logic block. initialize must run first, because the factory helper it stores is passed into
 * every wrapper.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;

import java.util.ArrayList;
import java.util.List;

public class MetaMicroblockExtractor
{
    private MicroblockImplFactoryHelper microblockImplFactoryHelper;

    public void initialize (MicroblockImplFactoryHelper microblockImplFactoryHelper)
    {
        this.microblockImplFactoryHelper = microblockImplFactoryHelper;
    }

    public List<Microblock> extractMetaMicroblocks(MicroblockImpl microblock, MetaContextID metaContextID)
    {
        List<Microblock> results = new ArrayList<Microblock>();
        // Output keeps the source's order and holds one wrapper per instance. It is empty when the
        // source has none for the context.
        List<MetaMicroblockInstance> metaMicroblocks = microblock.getSource().getMetaMicroblocks(metaContextID);

        for (MetaMicroblockInstance metaMicroblock : metaMicroblocks)
        {
            results.add (new MicroblockImpl(microblock.getCpContext(), metaMicroblock, microblock.getLogicBlock(), microblockImplFactoryHelper));
        }

        return results;
    }
}
