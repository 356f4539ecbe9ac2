/*
 * Equipment definition with its name, its backing file and the attached equipment instances that
 * use it.
 */
package com.callazo.green.addonsupport.access.eqdef;

import com.callazo.green.addonsupport.access.aspect.AttachedEquipment;
import java.io.File;
import java.util.List;

/**
 * An equipment definition.
 */
public interface EquipmentDefinition {
    List<AttachedEquipment> getAttachedInstances();

    File getFile();

    String getName();
}
