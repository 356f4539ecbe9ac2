/*
 * Builds security checkers. The checker for a single control program gets that program's
 * ownership, decided once through the manager abstraction. The generic checker receives the
 * factory itself. The no-argument constructor uses RealManager.
 */
package com.callazo.logicbuilder.foundation.microblock.security;

import com.callazo.logicbuilder.foundation.ControlProgram;

public class MultiblockSecurityCheckerFactory
{
    private ManagerAbstraction manager;

    public MultiblockSecurityCheckerFactory()
    {
        this(new RealManager());
    }

    public MultiblockSecurityCheckerFactory(ManagerAbstraction manager)
    {
        this.manager = manager;
    }

    public MultiblockSecurityCheckerForControlProgram createSecurityCheckerForSingleControlProgram(final ControlProgram controlProgram)
    {
        // Ownership is evaluated here at creation time, and the checker receives only the
        // resulting boolean.
        boolean isOwner = manager.isOwner(controlProgram.getMarker());
        return new MultiblockSecurityCheckerForControlProgram(isOwner);
    }

    public MultiblockSecurityChecker createGenericSecurityChecker()
    {
        return new MultiblockSecurityChecker(this);
    }
}
