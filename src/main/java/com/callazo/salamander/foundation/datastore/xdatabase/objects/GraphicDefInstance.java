/*
 * Holds one graphic and persists it through GraphicMapper; a graphic has a symbol name, raw data,
 * a large-size flag and an identifier, and can hang off an option, an ICE record or an equipment.
 * Ownership is resolved with a fixed precedence: option first, then ICE, then the direct equipment
 * ID. The same order decides whose equipment version is bumped and which parent a source-control
 * entry is filed under. Updates bump the version only when the symbol name or the size flag
 * changes, and then save. The commented update also stages a source-control entry, which
 * saveSourceControl writes after the graphic row and then clears.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.GraphicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;

public class GraphicDefInstance implements GraphicDef
{
	private SALCrossDatabase database;
	private long id;
	/**
	 * The three owner IDs are nullable; null means the graphic is not attached to that kind of
	 * owner.
	 */
	private Long equipmentID;
	private Long iceID;
	private Long optionID;
	private String symbolName;
	private byte[] data;
	private boolean largeSize;
	private GraphicIdentifier identifier;
	private String comment;
	/**
	 * Pending source-control fields, staged by the setters or by the commented update and cleared
	 * by saveSourceControl once written.
	 */
	private long parent_id;
	private String parent_name;
	private String source_id;


	public GraphicDefInstance(SALCrossDatabase database)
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
		return database.graphicTable.tableSchema.getName();
	}

	@Override
	public Long getEquipmentID()
	{
		return equipmentID;
	}

	@Override
	public void setEquipmentID(Long equipmentID)
	{
		this.equipmentID =equipmentID;
	}

	@Override
	public void setEquipment(EquipmentDef equipment)
	{
		this.equipmentID = equipment.getID();
	}

	@Override
	public EquipmentDef getEquipment()
	{
		// An option or ICE owner takes precedence over a directly set equipment ID, so a graphic
		// with both iceID and equipmentID reports the ICE's equipment; with no owner set, null is
		// returned.
		if(optionID != null)
			return getOption().getEquipment();
		if (iceID != null)
			return getICE().getEquipment();
		if (equipmentID != null)
			return EquipmentMapper.findByID(database, equipmentID);
		else
			return null;
	}

	@Override
	public Long getICEID()
	{
		return iceID;
	}

	@Override
	public void setICEID(Long iceID)
	{
		this.iceID = iceID;
	}

	@Override
	public void setICE(ICEDef ice)
	{
		this.iceID = ice.getID();
	}

	@Override
	public ICEDef getICE()
	{
		if(iceID == null)
			return null;
		return ICEMapper.findByID(database, iceID);
	}

	@Override
	public String getSymbolName()
	{
		return symbolName;
	}

	@Override
	public void setSymbolName(String symbolName)
	{
		this.symbolName = symbolName;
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
	public boolean isLargeSize()
	{
		return largeSize;
	}

	@Override
	public void setIsLargeSize(boolean largeSize)
	{
		this.largeSize = largeSize;
	}

	@Override
	public Long getOptionID()
	{
		return optionID;
	}

	@Override
	public void setOptionID(Long optionID)
	{
		this.optionID = optionID;
	}

	@Override
	public OptionDef getOption()
	{
		if (optionID == null)
			return null;
		return OptionMapper.findByID(database, optionID);
	}

	@Override
	public void setOption(OptionDef optionDef)
	{
		this.optionID = optionDef.getID();
	}

	@Override
	public GraphicIdentifier getIdentifier()
	{
		return identifier;
	}

	@Override
	public void setIdentifier(GraphicIdentifier identifier)
	{
		this.identifier = identifier;
	}

	@Override
	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getComment() { return comment; }

	@Override
	public void setParentID(long parent_id) { this.parent_id = parent_id; }

	public long getParent_id() {return parent_id; }

	@Override
	public void setParentName(String parent_name) { this.parent_name = parent_name; }

	@Override
	public String getParentName() {return  parent_name; }

	@Override
	public void setSourceID(String sourceID) { source_id = sourceID; }

	public String getSource_id() {return source_id; }


	@Override
	public void update(String symbolName, boolean isLargeSize)
	{
		// Compared before the setters run, so the old values are still in place; a change to the
		// data bytes alone never bumps the version here.
		if (shouldUpdateEquipmentVersion(symbolName, isLargeSize))
			incrementEquipmentVersions();
		setSymbolName(symbolName);
		setIsLargeSize(isLargeSize);
		save();
	}

	@Override
	public void update(String symbolName, boolean isLargeSize, String comment){
		if (shouldUpdateEquipmentVersion(symbolName, isLargeSize))
			incrementEquipmentVersions();
		setSymbolName(symbolName);
		setIsLargeSize(isLargeSize);
		setComment(comment);
		// Picks the parent for the source-control entry in the same order as getEquipment; with no
		// owner, no parent name is staged and save records no entry. getIdentifier must be
		// non-null, as its toString supplies the source ID.
		if (getOption() != null){
			setSourceID(getIdentifier().toString());
			setParentID(getOption().getID());
			setParentName(database.optionTable.tableSchema.getName());
		}
		else if (getICE() != null){
			setSourceID(getIdentifier().toString());
			setParentID(getICE().getID());
			setParentName(database.iceTable.tableSchema.getName());
		}
		else if (getEquipment() != null){
			setSourceID(getIdentifier().toString());
			setParentID(getEquipment().getID());
			setParentName(getEquipment().getDBTableName());
		}
		save();
	}

	private boolean shouldUpdateEquipmentVersion(String symbolName, boolean isLargeSize)
	{
		// The symbolName argument must be non-null, as equals is called on it.
		if (!symbolName.equals(getSymbolName()))
			return true;
		if(isLargeSize != isLargeSize())
			return true;
		return false;
	}

	@Override
	public void save()
	{
		try
		{
			// The graphic row is saved before the source-control entry; if the mapper throws, no
			// entry is written and the staged fields stay pending for the next save.
			GraphicMapper.save(database, this);
			saveSourceControl();
		}
		catch (DatabaseException e)
		{
			e.printStackTrace();
		}
	}

	public void saveSourceControl() throws DatabaseException{
		if(parent_name != null)
		{
			// The entry stores the symbol name and data as they stand at this save.
			SourceControlMapper.createSourceControlDef(database, parent_id, parent_name, SourceControlDef.Type.Graphic, source_id, database.getCurrentUserName(), comment, symbolName, data);

			comment = null;
			// Reset so that repeated saves do not record the same entry twice.
			parent_id = -1;
			parent_name = null;
			source_id = null;
		}
	}

	@Override
	public boolean delete()
	{
		// The owner's version is bumped outside the try block, before the row is removed, so it
		// happens even when deletion fails.
		incrementEquipmentVersions();
		try
		{
			GraphicMapper.delete(database, id);
			return true;
		}
		catch (DatabaseException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public GraphicDef copy(EquipmentDef newEquipment, ICEDef newICE, OptionDef newOption)
	{
		try
		{
			String comment;
			EquipmentDef equipment = getEquipment();
			// The origin text comes from the current owner's equipment, resolved through the
			// option or ICE as in getEquipment; a graphic with no owner gets a fixed fallback
			// text.
			if (equipment != null)
			{
				EquipmentVersion versionHandler = new EquipmentVersion(equipment.getMajorVersion(), equipment.getMinorVersion());
				comment = "Copied from: " + equipment.getReferenceName() + "-" + versionHandler.getFullVersion();
			} else {
				comment = "copied from unknown equipment";
			}
			// All three new owners are passed as given, so the caller chooses where the copy
			// attaches; only data, symbol name, size flag and identifier are carried over.
			GraphicDef newGraphicDef = GraphicMapper.createGraphicDef(database,
					getData(),
					comment,
					getSymbolName(),
					newOption,
					newEquipment,
					newICE,
					isLargeSize(),
					getIdentifier()
					);
			return newGraphicDef;
		}
		catch (DatabaseException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void incrementEquipmentVersions()
	{
		// Delegates to the option or the ICE when one is set, each looked up from the database;
		// only a graphic with neither bumps its equipment directly.
		if (getOption() != null)
			getOption().incrementEquipmentVersions();
		else if (getICE() != null)
			getICE().incrementEquipmentVersions();
		else
			getEquipment().incrementVersion();
	}

	@Override
	public String toString()
	{
		return "id=" + id +
				" equipmentID=" + equipmentID +
				" iceID=" + iceID +
				" optionID=" + optionID +
				" symbolName='" + symbolName + '\'' +
				" data=" + SALDefinitionUtility.dumpToStringForData(data) +
				" largeSize=" + largeSize +
				" identifier=" + identifier +
				" comment='" + comment + '\'' +
				" parent_id=" + parent_id +
				" parent_name='" + parent_name + '\'' +
				" source_id='" + source_id + '\'';
	}

	@Override
	public boolean equals(Object object)
	{
		if(!(object instanceof GraphicDef))
			return false;

		GraphicDef otherOther = (GraphicDef)object;
		// Owner IDs are compared null-safely through SALDefinitionUtility.areEqual, while the
		// identifier is compared with equals called on the other object's identifier.
		return (otherOther.getID() == id) &&
				SALDefinitionUtility.areEqual(otherOther.getEquipmentID(), equipmentID) &&
				SALDefinitionUtility.areEqual(otherOther.getOptionID(), optionID) &&
				SALDefinitionUtility.areEqual(otherOther.getICEID(), iceID) &&
				otherOther.getIdentifier().equals(identifier) &&
				otherOther.isLargeSize() == largeSize &&
				SALDefinitionUtility.areEqual(otherOther.getSymbolName(),symbolName) &&
				SALDefinitionUtility.areEqual(otherOther.getData(),data);
	}
}
