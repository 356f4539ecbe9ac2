package com.callazo.logicbuilder.foundation.microblock.security;

import com.callazo.logicbuilder.foundation.microblock.Multiblock;

/**
 * Decides which multiblocks of one control program the user may edit: secure multiblocks only
 * when the user owns the program's permissions, other multiblocks always.
 */
public class MultiblockSecurityCheckerForControlProgram
{
    private final boolean isOwner;

    public MultiblockSecurityCheckerForControlProgram(boolean isOwner)
    {
        this.isOwner = isOwner;
    }

    public boolean canEdit(Multiblock multiblock)
    {
        // Owners may edit any multiblock. A null multiblock reaches isSecure, and so throws, only
        // when isOwner is false.
        return isOwner || !multiblock.isSecure();
    }
}
