package com.callazo.logicbuilder.foundation.services.utils;

import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of a restriction strategy that completely bans some microblocks and restricts others based on the
 * ownership of the program they are contained within.
 *
 */
public class StandardMicroblockRestrictionStrategy implements MicroblockRestrictionStrategy {
    /**
     * Removes any microblocks restricted by the controlProgram. Secure multiblocks are also removed when the current user
     * is not the owner of the program.
     *
     * @param logicList      the list whose microblocks are checked and from which restricted ones are removed.
     * @param controlProgram
     */
    public void removeRestrictedMicroblocks(LogicList logicList, ControlProgram controlProgram) {
        // Collected first and removed in one call so the list being iterated is not modified
        // during the loop.
        List<Microblock> nukedMicros = new ArrayList<Microblock>();
        for (Microblock microblock : logicList.getMicroblocks()) {
            if (isRestricted(microblock, controlProgram)) {
                nukedMicros.add(microblock);
            }
        }
        logicList.removeMicroblocks(nukedMicros);
    }

    private boolean isRestricted(Microblock microblock, ControlProgram controlProgram) {
        // A block is removed if the program restricts it outright, or if it is a secure multiblock
        // and the current user does not own the program's marker; ownership never overrides the
        // first check.
        return (controlProgram.isMicroblockRestricted(microblock) ||
                (microblock.isMultiblock() && ((Multiblock) microblock).isSecure()) && !Manager.isOwner(controlProgram.getMarker()));
    }

}
