/*
 * Holds one equipment touch record and persists it through EquipmentTouchMapper; the record is
 * bound to a database and to its owning equipment by ID, and carries a file name, raw data bytes
 * and an identifier. Changing the content through update bumps the owning equipment's version only
 * when the bytes or the file name actually differ, and then saves. Source-control details are
 * staged by setComment, setParentID, setParentName and setSourceID. At the next save they are
 * written as a separate record, before the touch itself, and then cleared so each staged entry is
 * recorded once. The owning equipment is looked up fresh from the database on each access rather
 * than held.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentTouchDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentTouchMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.EquipmentTouchIdentifier;

import java.util.Arrays;

public class EquipmentTouchDefInstance implements EquipmentTouchDef
{

	private SALCrossDatabase database;
	private long id;
	/**
	 * Only the owner's ID is stored; getEquipment resolves it with a database lookup on every
	 * call.
	 */
	private long equipmentID;
	private String fileName;
	private byte[] data;
	private EquipmentTouchIdentifier identifier;
	/**
	 * Pending source-control fields: set by the setters below, consumed and reset by
	 * saveSourceControl; a non-null parent_name is what marks an entry as pending.
	 */
	private String comment;
	private long parent_id;
	private String parent_name;
	private String source_id;

	public EquipmentTouchDefInstance(SALCrossDatabase database)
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
		return database.equipmentTouchTable.tableSchema.getName();
	}

	@Override
	public void update(byte[] data, String fileName)
	{
		// The version check must run before setData and setFileName, since it compares the new
		// values against the ones still stored.
		if (shouldUpdateEquipmentVersion(data,fileName))
			incrementEquipmentVersions();
		setData(data);
		setFileName(fileName);
		save();
	}
	
	private boolean shouldUpdateEquipmentVersion(byte[] data, String fileName)
	{
		// Arrays.equals compares contents, so the same bytes in a new array do not count as a
		// change; two null arrays count as equal.
		if (!Arrays.equals(data, getData()))
			return true;
		// The fileName argument must be non-null here, as equals is called on it.
		if (!fileName.equals(getFileName()))
			return true;
		return false;
	}

	@Override
	public EquipmentTouchDef copy(EquipmentDef newEquipment)
	{
		try
		{
			EquipmentDef originalEquipment = getEquipment();
			EquipmentVersion versionHandler = new EquipmentVersion(originalEquipment.getMajorVersion(), originalEquipment.getMinorVersion());
			// The copy records its origin as the source equipment's reference name joined by a
			// hyphen to its full version string.
			String thisComment = "Copied from: " + originalEquipment.getReferenceName() + "-" + versionHandler.getFullVersion();
			return EquipmentTouchMapper.createEquipmentTouchDef(database,
					getData(),
					thisComment,
					getFileName(),
					newEquipment,
					getIdentifier()
					);
		}
		catch (DatabaseException e)
		{
			e.printStackTrace();
		}
		// Reached only when creation fails with a DatabaseException, so callers must allow for a
		// null copy.
		return null;
	}

	@Override
	public void save()
	{
		try
		{
			// Runs before the touch row is saved, using the data and file name already set on this
			// object; if it throws, the touch itself is not saved.
			saveSourceControl();
			EquipmentTouchMapper.save(database, this);
		}
		catch (DatabaseException e)
		{
			e.printStackTrace();
		}
	}

	public void saveSourceControl() throws DatabaseException
	{
		if(parent_name != null)
		{
			SourceControlMapper.createSourceControlDef(database, parent_id, parent_name, SourceControlDef.Type.EquipmentTouch, source_id, database.getCurrentUserName(), comment, fileName, data);
			comment = null;
			// Reset so that a later save records nothing until setParentName is called again.
			parent_id = -1;
			parent_name = null;
			source_id = null;
		}
	}

	@Override
	public boolean delete()
	{
		try
		{
			// The equipment version is bumped before the row is removed; if deletion then fails,
			// the method returns false with the version already incremented.
			incrementEquipmentVersions();
			EquipmentTouchMapper.delete(database, id);
			return true;
		}
		catch (DatabaseException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public EquipmentTouchIdentifier getIdentifier()
	{
		return identifier;
	}

	@Override
	public void setIdentifier(EquipmentTouchIdentifier identifier)
	{
		this.identifier = identifier;
	}

	@Override
	public String getFileName()
	{
		return fileName;
	}

	@Override
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	@Override
	public EquipmentDef getEquipment()
	{
		return EquipmentMapper.findByID(database, equipmentID);
	}

	@Override
	public long getEquipmentID()
	{
		return equipmentID;
	}

	@Override
	public void incrementEquipmentVersions()
	{
		getEquipment().incrementVersion();
	}

	@Override
	public void setEquipment(EquipmentDef equipment)
	{
		this.equipmentID = equipment.getID();
	}

	@Override
	public void setEquipmentID(long equipmentID)
	{
		this.equipmentID = equipmentID;
	}

	@Override
	public byte[] getData()
	{
		return data;
	}

	@Override
	public void setData(byte[] data)
	{
		this.data = data;
	}

	@Override
	public void setComment(String comment)
	{
		this.comment = comment;
	}

	@Override
	public void setParentID(long parent_id) {this.parent_id = parent_id;}

	@Override
	public void setParentName(String parent_name) {this.parent_name = parent_name;}


	@Override
	public void setSourceID(String sourceID)
	{
		this.source_id = sourceID;
	}



	@Override
	public String toString()
	{
		return "id=" + id +
				" equipmentID=" + equipmentID +
				" fileName='" + fileName + '\'' +
				" data=" + SALDefinitionUtility.dumpToStringForData(data) +
				" identifier=" + identifier +
				" comment='" + comment + '\'' +
				" parent_id=" + parent_id +
				" parent_name='" + parent_name + '\'' +
				" source_id='" + source_id + '\'';
	}

	@Override
	public boolean equals(Object object)
	{
		if(!(object instanceof EquipmentTouchDef))
			return false;

		EquipmentTouchDef otherObject = (EquipmentTouchDef)object;
		// Identifiers are compared by reference, so equal but distinct identifier objects make the
		// records unequal; file name and data go through SALDefinitionUtility.areEqual.
		return (otherObject.getID() == id) &&
				otherObject.getEquipmentID() == equipmentID &&
				SALDefinitionUtility.areEqual(otherObject.getFileName(),fileName) &&
				SALDefinitionUtility.areEqual(otherObject.getData(),data) &&
				otherObject.getIdentifier() == identifier;
	}
}
