/*
 * Holds one logic record with a symbol name, a type, raw data bytes and an identifier, attached to
 * an option, an ICE or an equipment by nullable id. The owning equipment is found by checking
 * those ids in that order, and edits that change the symbol name or type bump its version. The
 * three-argument update also stages a source-control entry (comment, parent id and table name,
 * source id) in fields that save hands to SourceControlMapper before writing the logic row through
 * LogicMapper, after which they are cleared. Database failures are printed and become a false or
 * null result.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LogicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;

public class LogicDefInstance implements LogicDef {
    private SALCrossDatabase database;

    private long id;
    /**
     * Boxed ids where null means not attached; getEquipment and update test option, then ICE, then
     * equipment, so the first non-null one wins.
     */
    private Long iceID;
    private Long optionID;
    private Long equipmentID;
    private Type type;
    private String symbolName;
    private byte[] data;
    private LogicIdentifier identifier;
    /**
     * Staged source-control fields: the three-argument update fills them and saveSourceControl
     * writes and resets them; a null parent_name means nothing is staged.
     */
    private String comment;
    private long parent_id;
    private String parent_name;
    private String source_id;

    public LogicDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getDBTableName() {
        return database.logicTable.tableSchema.getName();
    }

    public Long getICEID() {
        return iceID;
    }

    /**
     * Set the ICE ID for this logic object.
     *
     * @param iceID ICE ID to set
     * @see #setICE(com.callazo.salamander.foundation.datastore.definitions.ICEDef)
     */
    public void setICEID(Long iceID) {
        this.iceID = iceID;
    }

    public void setICE(ICEDef ice) {
        this.iceID = ice.getID();
    }

    public ICEDef getICE() {
        return ICEMapper.findByID(database, iceID);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getSymbolName() {
        return symbolName;
    }

    public void setSymbolName(String symbolName) {
        this.symbolName = symbolName;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Long getOptionID() {
        return optionID;
    }

    /**
     * Set the option ID for this logic object.
     *
     * @param optionID option ID to set
     * @see #setOption(com.callazo.salamander.foundation.datastore.definitions.OptionDef)
     */
    public void setOptionID(Long optionID) {
        this.optionID = optionID;
    }

    public OptionDef getOption() {
        return OptionMapper.findByID(database, optionID);
    }

    public void setOption(OptionDef optionDef) {
        this.optionID = optionDef.getID();
    }

    public Long getEquipmentID() {
        return equipmentID;
    }

    /**
     * Set the Equipment ID for this logic object.
     *
     * @param equipmentID equipmentID ID to set
     * @see #setEquipment(com.callazo.salamander.foundation.datastore.definitions.EquipmentDef)
     */
    public void setEquipmentID(Long equipmentID) {
        this.equipmentID = equipmentID;
    }

    public void setEquipment(EquipmentDef equipment) {
        this.equipmentID = equipment.getID();
    }

    /**
     * With optionID 7 and iceID 3 both set, the option's equipment is returned and the ICE is
     * never looked up; with all three ids null the result is null.
     */
    public EquipmentDef getEquipment() {
        if (optionID != null)
            return getOption().getEquipment();
        else if (iceID != null)
            return getICE().getEquipment();
        else if (equipmentID != null)
            return EquipmentMapper.findByID(database, equipmentID);
        else
            return null;
    }

    public LogicIdentifier getIdentifier() {
        return identifier;
    }

    public void setIdentifier(LogicIdentifier identifier) {
        this.identifier = identifier;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setParentID(long parent_id) {
        this.parent_id = parent_id;
    }

    public void setParentName(String parent_name) {
        this.parent_name = parent_name;
    }

    public String getParentName() {
        return parent_name;
    }

    public void setSourceID(String source_id) {
        this.source_id = source_id;
    }


    /**
     * Stages no source-control entry, so save writes only the logic row unless fields staged by an
     * earlier call are still pending.
     */
    public void update(String symbolName, Type type) {
        if (shouldUpdateEquipmentVersion(symbolName, type))
            incrementEquipmentVersions();

        setSymbolName(symbolName);
        setType(type);

        save();
    }

    /**
     * The version check runs before the setters because it compares the new values with the
     * current ones.
     */
    public void update(String symbolName, Type type, String comment) {
        if (shouldUpdateEquipmentVersion(symbolName, type))
            incrementEquipmentVersions();

        setSymbolName(symbolName);
        setType(type);
        setComment(comment);

        // The parent is picked in the same option, ICE, equipment order as getEquipment; the
        // parent name is the table name for that kind and the identifier's string form becomes the
        // source id. If no id is set nothing is staged, so this save writes no source-control
        // entry.
        if (getOptionID() != null) {
            setSourceID(getIdentifier().toString());
            setParentID(getOptionID());
            setParentName(getOption().getDBTableName());
        } else if (getICEID() != null) {
            setSourceID(getIdentifier().toString());
            setParentID(getICEID());
            setParentName(database.iceTable.tableSchema.getName());
        } else if (getEquipmentID() != null) {
            setSourceID(getIdentifier().toString());
            setParentID(getEquipmentID());
            setParentName(database.equipmentTable.tableSchema.getName());
        }

        save();
    }

    /**
     * The new symbol name must not be null, since equals is called on it; a stored null name
     * replaced by a non-null one counts as a change. Types are compared with ==.
     */
    private boolean shouldUpdateEquipmentVersion(String symbolName, Type type) {
        if (!symbolName.equals(getSymbolName()))
            return true;

        if (type != getType())
            return true;

        return false;
    }

    /**
     * Source control is written before the logic row; if that throws, the logic row is not saved
     * and the staged fields stay for the next save.
     */
    public void save() {

        try {
            saveSourceControl();
            LogicMapper.save(database, this);
        } catch (DatabaseException e) {
            // TODO Throw a SAL appropriate exception
            e.printStackTrace();
        }

    }

    public void saveSourceControl() throws DatabaseException {
        if (parent_name != null) {
            // Records the parent row, the kind Logic, the current database user, the comment, the
            // symbol name and the data bytes.
            SourceControlMapper.createSourceControlDef(database, parent_id, parent_name, SourceControlDef.Type.Logic, source_id,
                    database.getCurrentUserName(), comment, symbolName, data);

            //This data has been saved to the database; clear it
            comment = null;
            // parent_id goes back to -1, not 0; only parent_name being null is tested when
            // deciding whether anything is staged.
            parent_id = -1;
            parent_name = null;
            source_id = null;
        }
    }


    public boolean delete() {
        // Bumps the owning equipment's version before removing the row; it sits outside the try,
        // so anything it throws reaches the caller.
        incrementEquipmentVersions();

        try {
            LogicMapper.delete(database, id);
            return true;
        } catch (DatabaseException e) {
            //TODO Throw a SAL appropriate exception
            e.printStackTrace();
            return false;
        }
    }

    public void incrementEquipmentVersions() {
        EquipmentDef equipment = getEquipment();

        if (equipment != null) {
            equipment.incrementVersion();
        }
    }

    /**
     * Copy this logic object to another equipment/ICE/Option location.
     *
     * @param equipmentDef assign export to equipment
     * @param toICE        assign export to ICE
     * @param toOption     assign export to option
     * @return LogicDef
     */
    public LogicDef copy(EquipmentDef equipmentDef, ICEDef toICE, OptionDef toOption) {
        try {
            // The copy gets a comment naming where it came from, plus this record's data, symbol
            // name, type and identifier; its location comes only from the arguments.
            String comment = getCopySourceControlComment();
            return LogicMapper.createLogicDef(database, getData(), comment, getSymbolName(), toOption, equipmentDef, getType(), toICE, getIdentifier());
        } catch (DatabaseException e) {
            //TODO Throw a SAL appropriate exception
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Prefers the equipment's reference name, a dash and its full version after "Copied from: ";
     * falls back to the ICE's reference name when no equipment is found, then to the symbol name.
     */
    public String getCopySourceControlComment() {
        EquipmentDef equipment = getEquipment();
        if (equipment != null) {
            EquipmentVersion equipmentVersion = new EquipmentVersion(getEquipment().getMajorVersion(), getEquipment().getMinorVersion());
            return "Copied from: " + equipment.getReferenceName() + "-" + equipmentVersion.getFullVersion();
        } else {
            ICEDef ice = getICE();
            if (ice != null)
                return "Copied from: " + ice.getReferenceName();
        }

        return "Copied from: " + symbolName;
    }

    /**
     * Strings are wrapped in single quotes and the data bytes are summarised by
     * SALDefinitionUtility; staged source-control fields are included.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("id=").append(id);
        sb.append(" iceID=").append(iceID);
        sb.append(" optionID=").append(optionID);
        sb.append(" equipmentID=").append(equipmentID);
        sb.append(" type=").append(type);
        sb.append(" symbolName=").append('\'').append(symbolName).append('\'');
        sb.append(" data=").append(SALDefinitionUtility.dumpToStringForData(data));
        sb.append(" identifier=").append(identifier);
        sb.append(" comment=").append('\'').append(comment).append('\'');
        sb.append(" parent_id=").append(parent_id);
        sb.append(" parent_name=").append('\'').append(parent_name).append('\'');
        sb.append(" source_id=").append('\'').append(source_id).append('\'');

        return sb.toString();
    }

    public boolean equals(Object o) {
        if (!(o instanceof LogicDef)) return false;

        LogicDef otherObject = (LogicDef) o;

        // Leaves out the comment and the staged source-control fields; the identifier is compared
        // with ==, so it must be the same object or both null.
        return ((otherObject.getID() == id) &&
                (SALDefinitionUtility.areEqual(otherObject.getICEID(), iceID)) &&
                (SALDefinitionUtility.areEqual(otherObject.getOptionID(), optionID)) &&
                (SALDefinitionUtility.areEqual(otherObject.getEquipmentID(), equipmentID)) &&
                (otherObject.getType() == type) &&
                (otherObject.getIdentifier() == identifier) &&
                (SALDefinitionUtility.areEqual(otherObject.getSymbolName(), symbolName)) &&
                (SALDefinitionUtility.areEqual(otherObject.getData(), data)));
    }
}
