/*
 * Links one equipment to one ICE record by storing both IDs, and saves, deletes and copies that
 * link through GlobalICEReferenceMapper. The related EquipmentDef and ICEDef are fetched from the
 * database by ID on each get call, never cached. Deleting the link counts as a change to the
 * equipment and raises its version.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.GlobalICEReferenceDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.GlobalICEReferenceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

public class GlobalICEReferenceDefInstance implements GlobalICEReferenceDef {

	private SALCrossDatabase database;
	private long id;
	private long equipmentID;
	/**
	 * ID of the linked ICE record, set either directly or taken from an ICEDef.
	 */
	private long globalIceReferenceID;

	public GlobalICEReferenceDefInstance(SALCrossDatabase database)
	{
		this.database = database;
	}

	@Override
	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	@Override
	public String getDBTableName()
	{
		return database.globalICEReferenceTable.tableSchema.getName();
	}

	@Override
	public long getEquipmentID() {
		return equipmentID;
	}

	@Override
	public void setEquipmentID(long equipmentID) {
		this.equipmentID = equipmentID;
	}

	@Override
	public void setEquipmentDef(EquipmentDef equipmentDef) {
		this.equipmentID = equipmentDef.getID();
	}

	@Override
	public EquipmentDef getEquipmentDef() {
		return EquipmentMapper.findByID(database, equipmentID);
	}

	@Override
	public void setICEDef(ICEDef iceDef) {
		this.globalIceReferenceID = iceDef.getID();
	}

	@Override
	public void setICEID(long id) {
		this.globalIceReferenceID = id;
	}

	@Override
	public long getICEID() {
		return globalIceReferenceID;
	}

	@Override
	public ICEDef getICEDef() {
		return ICEMapper.findByID(database, globalIceReferenceID);
	}

	@Override
	public void save() {
		try
		{
			GlobalICEReferenceMapper.save(database, this);
		}
		catch (DatabaseException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean delete() {
		boolean result = true;
		try {
			// The row is removed first, and the equipment version is bumped only after that
			// succeeds; a DatabaseException makes the method return false.
			GlobalICEReferenceMapper.delete(database, id);
			EquipmentDef equipmentDef = getEquipmentDef();
			equipmentDef.incrementVersion();
		} catch (DatabaseException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	@Override
	public GlobalICEReferenceDef copy(EquipmentDef newEquipment) {
		try
		{
			// The copy points the new equipment at the same ICE record, fetched again here; null
			// is returned if creation fails.
			return GlobalICEReferenceMapper.createGlobalICEReferenceDef(database,newEquipment, getICEDef());
		}
		catch (DatabaseException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String toString()
	{
		return "id=" + id +
				" equipmentID=" + equipmentID +
				" globalIceReferenceID=" + globalIceReferenceID;
	}

	@Override
	public boolean equals(Object object)
	{
		if(!(object instanceof GlobalICEReferenceDef))
			return false;

		GlobalICEReferenceDef otherObject = (GlobalICEReferenceDef)object;
		// Equality uses only the row ID, equipment ID and ICE ID, and works against any
		// GlobalICEReferenceDef implementation.
		return (otherObject.getID() == id) &&
				otherObject.getEquipmentID() == equipmentID &&
				otherObject.getICEID() == globalIceReferenceID;
	}
}
