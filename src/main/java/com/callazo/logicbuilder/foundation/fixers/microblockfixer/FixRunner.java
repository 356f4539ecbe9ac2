/*
 * Runs a fixed, ordered list of repair passes over a control program, skipping any whose id the
 * program already lists as applied. create wires the five standard fixers in order, while the
 * package-private constructor accepts any sequence.
 */
package com.callazo.logicbuilder.foundation.fixers.microblockfixer;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class FixRunner {

    private List<ControlProgramFixer> fixers;

    public static FixRunner create() {
        return new FixRunner(
                DisplayMicroblockUserPresetControlProgramFixer.create(),
                EnableCovControlProgramFixer.create(),
                CustomMbDuplicateRefsFixer.create(),
                LimitEnableAndEventEnableControlProgramFixer.create(),
                IvuIntegratorMarkedAsNormalFixer.create());
    }

    FixRunner(final ControlProgramFixer... fixers){
       // Arrays.asList gives a fixed-size view, so the list returned by getFixers cannot grow or
       // shrink.
       this.fixers = Arrays.asList(fixers);
    }

    public List<ControlProgramFixer> getFixers() {
        return fixers;
    }

    public void fix(ControlProgram controlProgram) {
        for (ControlProgramFixer fixer : fixers) {
            if (!controlProgram.getFixersApplied().contains(fixer.id())) {
                if (fixer.fix(controlProgram)) {
                    // Only a fixer reporting TRUE marks the program modified with PROPERTY_CHANGE.
                    controlProgram.setModified(Boolean.FALSE, Modifiable.PROPERTY_CHANGE) ;
                }
                // Called whether or not the fixer changed anything, so a pass that made no change
                // is still recorded.
                controlProgram.applyFixer(fixer);
            }
        }
    }

    @Override
    public boolean equals(final Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder .reflectionToString(this);
    }

}
