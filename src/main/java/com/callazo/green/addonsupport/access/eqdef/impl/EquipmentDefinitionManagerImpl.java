/*
 * Looks up equipment definitions through the context's read session and wraps each node it finds
 * in an EquipmentDefinitionImpl that shares the same context. getByName delegates to the core
 * builder's search, and getAll lists equipment and device definitions and then filters them by
 * category. Both methods need an active read or write action, because ensureRead throws
 * IllegalStateException otherwise.
 */
package com.callazo.green.addonsupport.access.eqdef.impl;

import com.callazo.green.addonsupport.access.eqdef.EquipmentDefinition;
import com.callazo.green.addonsupport.access.eqdef.EquipmentDefinitionManager;
import com.callazo.green.addonsupport.access.eqdef.NoSuchEquipmentDefinitionException;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An implementation of {@link EquipmentDefinitionManager}
 *
 */

public class EquipmentDefinitionManagerImpl implements EquipmentDefinitionManager {

    private final Context context;
    public EquipmentDefinitionManagerImpl(Context context) {
                this.context = context;
    }

    @NotNull
    public EquipmentDefinition getByName(@NotNull String name) throws NoSuchEquipmentDefinitionException {
        try {
            CoreEquipmentNode definitionNode = EquipmentDefinitionBuilder.findEquipmentDefinition(name, context.ensureRead());
            return new EquipmentDefinitionImpl(context, definitionNode);
        } catch (CoreNotFoundException e) {
            // The core not-found exception is rethrown as the API's checked exception, carrying
            // the requested name and the original cause.
            throw new NoSuchEquipmentDefinitionException(name, e);
        }
    }

    @NotNull
    public List<EquipmentDefinition> getAll() {
        // The core list also holds device definitions, which the category check below drops.
        List<CoreEquipmentNode> defs = CoreEquipmentNode.getAllEquipmentAndDeviceDefinitions(context.ensureRead());
        // The capacity is the unfiltered count, so it can be larger than the number of results.
        List<EquipmentDefinition> results = new ArrayList<EquipmentDefinition>(defs.size());

        for (CoreEquipmentNode defNode : defs) {
            // keep only definitions in the equipment definition category
            if(defNode.isInCategory(4202496))
            results.add(new EquipmentDefinitionImpl(context, defNode));
        }
        // May be empty when no definition passes the category check.
        return results;
    }

}
