package com.callazo.green.addonsupport.access.eqdef;

/**
 * An equipment definition.
 */
public interface EquipmentDefinition {
}
