/*
 * Contract for a named repair pass that reports whether it changed a control program.
 */
package com.callazo.logicbuilder.foundation.fixers.microblockfixer;

import com.callazo.logicbuilder.foundation.ControlProgram;

public interface ControlProgramFixer
{
    String id();

    Boolean fix(ControlProgram controlProgram);
}
