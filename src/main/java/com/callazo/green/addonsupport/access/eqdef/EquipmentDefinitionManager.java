/*
 * Looks up an equipment definition by name, throwing NoSuchEquipmentDefinitionException when none
 * matches, or lists all of them.
 */
package com.callazo.green.addonsupport.access.eqdef;

import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * Finds equipment definitions.
 */
public interface EquipmentDefinitionManager {
    EquipmentDefinition getByName(@NotNull String name) throws NoSuchEquipmentDefinitionException;

    List<EquipmentDefinition> getAll();
}
