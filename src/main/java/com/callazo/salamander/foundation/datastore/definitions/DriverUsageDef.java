/*
 * Links a DriverDef to an equipment record with a default flag; getEquipment is inherited from
 * EquipmentDescendant, and copy takes the target equipment.
 */
package com.callazo.salamander.foundation.datastore.definitions;

public interface DriverUsageDef extends Identifiable, EquipmentDescendant {

    void setID(long id);

    DriverDef getDriverDef();

    void setDriverDef(DriverDef driverDef);

    void setEquipment(EquipmentDef equipment);

    long getEquipmentID();

    void setIsDefault(boolean isDefault);

    boolean isDefault();

    DriverUsageDef copy(EquipmentDef newEquip);

    void update(boolean isDefault);

    boolean delete();

    void save();
}
