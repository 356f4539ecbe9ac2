package com.callazo.salamander.foundation.types;

/**
 * The user interface an equipment lord works for (see EquipmentLord.getUI).
 */
public interface UI {
}
