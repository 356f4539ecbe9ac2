package com.callazo.green.addonsupport.access.eqdef;

/**
 * Finds equipment definitions.
 */
public interface EquipmentDefinitionManager {
}
