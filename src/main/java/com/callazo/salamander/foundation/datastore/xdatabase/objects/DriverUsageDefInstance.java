/*
 * Links one equipment record to one driver, with a flag marking that driver as the default for the
 * equipment. Both ends are stored as IDs and resolved through EquipmentMapper and DriverMapper on
 * every call. Deleting the link, or changing its default flag through update, bumps the linked
 * equipment's version; plain setters and save do not. The getICEID and setICEID pair reads and
 * writes the same driverID field as setDriverID.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.DriverDef;
import com.callazo.salamander.foundation.datastore.definitions.DriverUsageDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.GlobalICEReferenceDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.DriverMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.DriverUsageMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

public class DriverUsageDefInstance implements DriverUsageDef {
    private SALCrossDatabase database;

    private long id;
    private long equipmentID;
    private long driverID;
    private boolean isDefault;

    public DriverUsageDefInstance(SALCrossDatabase database)
    {
        this.database = database;
    }
    // Start DriverUsageDef Implementation
    @Override
    public long getID() {
        return id;
    }

    @Override
    public void setID(long id) {
        this.id = id;
    }

    @Override
    public String getDBTableName()
    {
        return database.driverUsageTable.tableSchema.getName();
    }

    @Override
    public long getEquipmentID() {
        return equipmentID;
    }

    public void setEquipmentID(long equipmentID) {
        this.equipmentID = equipmentID;
    }

    @Override
    public void setEquipment(EquipmentDef equipmentDef) {
        equipmentID = equipmentDef.getID();
    }

    @Override
    public EquipmentDef getEquipment() {
        return EquipmentMapper.findByID(database, equipmentID);
    }

    @Override
    public void incrementEquipmentVersions() {
        // Resolves the equipment from equipmentID at call time; there is no null check here.
        getEquipment().incrementVersion();
    }

    public void setDriverID(long driverId) {
        this.driverID = driverId;
    }

    @Override
    public void setDriverDef(DriverDef driverDef) {
        driverID = driverDef.getID();
    }

    public void setICEID(long id) {
        // "ICE" is a stand-in for the superclass GlobalICE. The reference is actually to a Driver here.
        this.driverID = id;
    }

    public long getICEID() {
        // "ICE" is a stand-in for the superclass GlobalICE. The reference is actually to a Driver here.
        return driverID;
    }

    @Override
    public DriverDef getDriverDef() {
        return DriverMapper.findByID(database, driverID);
    }

    @Override
    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    @Override
    public void save()  {
        try {
            DriverUsageMapper.save(database, this);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }
    // End DriverUsageDef Implementation

    @Override
    public boolean delete() {
        boolean result = true;
        try {
            DriverUsageMapper.delete(database, id);
            // Runs after the row is removed, which still works because equipmentID is held in
            // memory. If the delete throws, no version bump happens and the method returns false.
            incrementEquipmentVersions();
        } catch (DatabaseException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    @Override
    public DriverUsageDef copy(EquipmentDef equipmentDef) {
        try {
            // The new link keeps this driver and this default flag but attaches to the given
            // equipment. It returns null on DatabaseException.
            return DriverUsageMapper.createDriverUsageDef(database, equipmentDef, getDriverDef(), isDefault);
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }
    @Override
    public void update(boolean isDefault)
    {
        // The check must run before setIsDefault because it compares against the current flag.
        // Example: with the current flag true, update(false) bumps the version and update(true)
        // does not. save runs either way.
        if(shouldIncrementEquipmentVersion(isDefault)) {
            incrementEquipmentVersions();
        }
        setIsDefault(isDefault);
        save();
    }
    @Override
    public String toString() {
        return "id=" + id + " equipmentID=" + equipmentID + " driverID=" + driverID + " isDefault=" + isDefault;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof GlobalICEReferenceDef))
            return false;

        GlobalICEReferenceDef otherObject = (GlobalICEReferenceDef) object;
        // Compares against the reference interface, matching the other side's getICEID against
        // driverID here.
        return (otherObject.getID() == id &&
                otherObject.getEquipmentID() == equipmentID &&
                otherObject.getICEID() == driverID);
    }
    private boolean shouldIncrementEquipmentVersion(boolean isDefault)
    {
        return isDefault() != isDefault;
    }
}
