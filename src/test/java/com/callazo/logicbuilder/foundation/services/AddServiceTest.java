package com.callazo.logicbuilder.foundation.services;

import com.callazo.addonsupport.logicbuilder.impl.headless.HeadlessLogicSystemFactory;
import com.callazo.green.common.LicensedState;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.FoundationPastLicenceCheck;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Unique reference names for a batch of blocks brought into a page (as a merge does), behind the
 * licence check (a logic tool licence of version 8.0).
 */
class AddServiceTest
{
    @Test
    void blocksOfOneBatchGetDistinctNames() throws Exception
    {
        LicensedState.begin("WC", "LB", "8.0");
        FoundationPastLicenceCheck logic = new FoundationPastLicenceCheck();
        new HeadlessLogicSystemFactory().create(logic.foundation, logic.lord).getControlProgramManager().createNew()
                .runAction(controlProgram -> {
                    // Three integrators are added so that all three can share one reference name
                    // below.
                    for (int i = 0; i < 3; i++)
                        controlProgram.getLogic().appendMicroblock("integ");
                }, "add integrators");
        List<ControlProgram> open = logic.foundation.getControlProgramLord().getCopyOfControlPrograms();
        List<Microblock> blocks = open.get(open.size() - 1).getLogicBlock().getLogicList().getMicroblocks();
        // Every block, the one already on the page included, is set to "fan" so each name clashes.
        for (Microblock block : blocks)
            block.setReferenceName("fan");

        // the first two are the batch, the third is already on the page
        logic.foundation.getServiceDirector().getService(AddService.class).generateUniqueReferenceNames(blocks.subList(0, 2), blocks.subList(2, 3));
        // The two blocks of the batch must end with different names.
        assertNotEquals(blocks.get(0).getReferenceName(), blocks.get(1).getReferenceName());
        // Block 1 must leave "fan" because block 2 already holds it on the page; these checks
        // leave open whether block 0 keeps "fan".
        assertNotEquals("fan", blocks.get(1).getReferenceName());
    }
}
