package com.callazo.logicbuilder.foundation.services.utils;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;

/**
 * Interface for implementing some method of determining which microblocks are restricted.
 *
 */
public interface MicroblockRestrictionStrategy {

    /**
     * This method is called to remove any restricted microblocks from the logicList. You can remove microblocks by
     * calling {@link LogicList#removeMicroblocks(java.util.List)}.
     */
    void removeRestrictedMicroblocks(LogicList logicList, ControlProgram program);
}
