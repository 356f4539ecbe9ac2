/*
 * Wraps another librarian and redirects lookups of a multiblock definition name to the name the
 * wrapped librarian gave the definition it instantiated for it; getDefinition sees a redirect only
 * after the matching instantiateNewMultiblockDefinition call has gone through this wrapper.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;

import java.util.HashMap;

public class MergingLibrarian extends DelegatingLibrarian {
    /**
     * Keyed by the name passed to instantiateNewMultiblockDefinition; instantiating the same name
     * again replaces the earlier target, and names with no entry pass through unchanged.
     */
    private HashMap<String,String> multiblockDefinitionRemap = new HashMap<String,String>();

    public MergingLibrarian(Librarian realLibrarian) {
        super(realLibrarian);
    }

    public Definition getDefinition(String referenceName) {
        String remapedDefinitionName = multiblockDefinitionRemap.get(referenceName);
        if (remapedDefinitionName != null)
            referenceName = remapedDefinitionName;  // do this only for multiblock definitions.

        return realLibrarian.getDefinition(referenceName);
    }

    public MultiblockDefinition instantiateNewMultiblockDefinition(String originalDefinition) {
        MultiblockDefinition multiblockDefinition = realLibrarian.instantiateNewMultiblockDefinition(originalDefinition);
        String realDefinitionName = multiblockDefinition.getDefinitionName();
        multiblockDefinitionRemap.put(originalDefinition, realDefinitionName);
        return multiblockDefinition;
    }
}
