/*
 * Adds a new multiblock definition by asking the control program's librarian to instantiate one,
 * with a null argument, and returns it. It also declares a callback through which a caller can
 * pick one definition from a list of enabled ones.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;

import java.util.List;

public class CreateMultiblockService {
    public interface SelectMultiblockDefinitionInteraction {
        MultiblockDefinition selectDefinition(List enabledDefinitions);
    }

    public MultiblockDefinition addNewMultiblockDefinition(ControlProgram controlProgram, boolean isSecure) {
        return controlProgram.getLibrarian().instantiateNewMultiblockDefinition(null);
    }

}
