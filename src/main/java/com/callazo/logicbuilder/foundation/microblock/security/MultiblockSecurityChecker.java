package com.callazo.logicbuilder.foundation.microblock.security;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;

/**
 * Security checker usable for any control program: it asks the factory for the checker of the
 * program the multiblock belongs to.
 */
public class MultiblockSecurityChecker
{
    private final MultiblockSecurityCheckerFactory factory;

    public MultiblockSecurityChecker(MultiblockSecurityCheckerFactory factory)
    {
        this.factory = factory;
    }

    public boolean canEdit(ControlProgram controlProgram, Multiblock multiblock)
    {
        // The factory is asked again on every call, so this class keeps no per-program state. Each
        // answer depends only on what the factory returns.
        return factory.createSecurityCheckerForSingleControlProgram(controlProgram).canEdit(multiblock);
    }
}
