/*
 * Holds one row of properties attached to another stored record, named by a table name and row ID
 * pair (salTable, salID), along with several string settings and a stored hash code string. The
 * owning equipment is found by matching salTable against the equipment, ICE category and ICE table
 * names, falling back to an option lookup, and that equipment's version is raised on changes and
 * on delete. update compares new values with the held ones, applies them, and then either saves
 * the row or deletes it when every setting is empty. Copying creates a new row for another
 * container through CCNPropertiesMapper.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICECategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.CCNPropertiesMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICECategoryMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

public class CcnPropertiesDefInstance implements CcnPropertiesDef
    {
    /**
     * Handle used for mapper calls and for the table names that getEquipment compares salTable
     * against.
     */
    private SALCrossDatabase database;

    private long id;
    /**
     * These fields are public and can be written directly, which skips the version check that
     * update performs.
     */
    public String salTable;
    public long salID;
    public String tableType;
    public String tableName;
    public String pointName;
    public String data;
    public String picType;
    /**
     * A stored string, not a Java hash: compared in equals and checked by isEmpty, but neither set
     * by update nor passed on by copy.
     */
    public String hashCode;
    public String model;

    public CcnPropertiesDefInstance(SALCrossDatabase database)
        {
        this.database = database;
        }

    public long getID()
        {
        return id;
        }

    public void setID(long id)
        {
        this.id = id;
        }

    public String getDBTableName()
        {
        return database.ccnPropertiesTable.tableSchema.getName();
        }

    public String getSalTable()
        {
        return salTable;
        }

    public void setSalTable(String salTable)
        {
        this.salTable = salTable;
        }

    public long getSalId()
        {
        return salID;
        }

    public void setSalId(long salID)
        {
        this.salID = salID;
        }

    public String getTableType()
        {
        return tableType;
        }

    public void setTableType(String tableType)
        {
        this.tableType = tableType;
        }

    public String getTableName()
        {
        return tableName;
        }

    public void setTableName(String tableName)
        {
        this.tableName = tableName;
        }

    public String getPointName()
        {
        return pointName;
        }

    public void setPointName(String pointName)
        {
        this.pointName = pointName;
        }

    public String getData()
        {
        return data;
        }

    public void setData(String data)
        {
        this.data = data;
        }

    public String getPicType()
        {
        return picType;
        }

    public void setPicType(String picType)
        {
        this.picType = picType;
        }

    public String getHashCode()
        {
        return hashCode;
        }

    public void setHashCode(String hashCode)
        {
        this.hashCode = hashCode;
        }

    public String getModel()
        {
        return model;
        }

    public void setModel(String model)
        {
        this.model = model;
        }

    public EquipmentDef getEquipment()
        {
        EquipmentDef equipmentDef = null;

        String salTable = getSalTable();

        // Returns null when the referenced row is not found at any level. Example: salTable equal
        // to the ICE table's name with salID 42 looks up ICE 42 and returns its equipment. A
        // salTable matching none of the three names, null included, is treated as an option ID.
        if (database.equipmentTable.tableSchema.getName().equals(salTable))
            {
            equipmentDef = EquipmentMapper.findByID(database, salID);
            }
        else if (database.iceCategoryTable.tableSchema.getName().equals(salTable))
            {
            ICECategoryDef iceCategoryDef = ICECategoryMapper.findByID(database, salID);
            if (iceCategoryDef != null)
                {
                equipmentDef = iceCategoryDef.getEquipment();
                }
            }
        else if (database.iceTable.tableSchema.getName().equals(salTable))
            {
            ICEDef iceDef = ICEMapper.findByID(database, salID);
            if (iceDef != null)
                {
                equipmentDef = iceDef.getEquipment();
                }
            }
        else    //Any other table is assumed to be an option.
            {
            OptionDef optionDef = OptionMapper.findByID(database, salID);
            if (optionDef != null)
                {
                equipmentDef = optionDef.getEquipment();
                }
            }

        return equipmentDef;
        }

    public void incrementEquipmentVersions()
        {
        // A missing equipment is tolerated here and the version bump is simply skipped.
        EquipmentDef equpiment = getEquipment();
        if (equpiment != null)
            {
            equpiment.incrementVersion();
            }
        }

    public CcnPropertiesDef copy(CcnPropertiesDef.CCNPropertyContainer propertyContainer)
        {

        try
            {
            // The new row points at the container's table name and ID rather than this row's
            // salTable and salID; the hash code is not passed on. Returns null if creation throws.
            return CCNPropertiesMapper.createCcnPropertiesDef(
                    database,
                    propertyContainer.getDBTableName(),
                    propertyContainer.getID(),
                    getTableType(),
                    getTableName(),
                    getPointName(),
                    getData(),
                    getPicType(),
                    getModel());
            }
        catch (DatabaseException e)
            {
            e.printStackTrace();
            }

        return null;
        }

    public void update(String tableType, String tableName, String pointName, String data, String picType, String model)
        {
        // The version check runs before the setters so it sees the old values.
        if (shouldUpdateEquipmentVersion(tableType, tableName, pointName, data, picType, model))
            {
            incrementEquipmentVersions();
            }

        setTableType(tableType);
        setTableName(tableName);
        setPointName(pointName);
        setData(data);
        setPicType(picType);
        setModel(model);

        // When every setting ends up empty the row is deleted, which raises the version again,
        // instead of being saved; save failures are printed and swallowed.
        if (isEmpty())
            {
            delete();
            }
        else
            {
            try
                {
                CCNPropertiesMapper.save(database, this);
                }
            catch (DatabaseException e)
                {
                e.printStackTrace();
                }
            }
        }

    private boolean shouldUpdateEquipmentVersion(String tableType, String tableName, String pointName, String data, String picType, String model)
        {
        // All six arguments must be non-null because equals is called on each; a stored null
        // counts as a change since equals(null) is false. hashCode is not part of the comparison.
        if (!tableType.equals(getTableType()))
            {
            return true;
            }

        if (!tableName.equals(getTableName()))
            {
            return true;
            }

        if (!pointName.equals(getPointName()))
            {
            return true;
            }

        if (!data.equals(getData()))
            {
            return true;
            }

        if (!picType.equals(getPicType()))
            {
            return true;
            }

        if (!model.equals(getModel()))
            {
            return true;
            }

        return false;
        }

    public boolean isEmpty()
        {
        // True only when all seven string settings, hash code included, are null or empty; the
        // chain stops at the first non-empty one. Example: tableType "", tableName null, pointName
        // "P1" gives false at the point-name test. salTable and salID are not considered.
        boolean isEmpty = true;

        if ((getTableType() != null) && (!"".equalsIgnoreCase(getTableType())))
            {
            isEmpty = false;
            }
        else if ((getTableName() != null) && (!"".equalsIgnoreCase(getTableName())))
            {
            isEmpty = false;
            }
        else if ((getPointName() != null) && (!"".equalsIgnoreCase(getPointName())))
            {
            isEmpty = false;
            }
        else if ((getData() != null) && (!"".equalsIgnoreCase(getData())))
            {
            isEmpty = false;
            }
        else if ((getPicType() != null) && (!"".equalsIgnoreCase(getPicType())))
            {
            isEmpty = false;
            }
        else if ((getHashCode() != null) && (!"".equalsIgnoreCase(getHashCode())))
            {
            isEmpty = false;
            }
        else if ((getModel() != null) && (!"".equalsIgnoreCase(getModel())))
            {
            isEmpty = false;
            }

        return isEmpty;
        }

    public boolean delete()
        {
        try
            {
            // The version is raised before the row delete; false is returned only when the delete
            // throws, by which point the version has already changed.
            incrementEquipmentVersions();
            CCNPropertiesMapper.delete(database, id);
            return true;
            }
        catch (DatabaseException e)
            {
            e.printStackTrace();
            }
        return false;
        }

    public void save()
        {
        try
            {
            // Writes the current fields with no version bump, unlike update.
            CCNPropertiesMapper.save(database, this);
            }
        catch (DatabaseException e)
            {
            e.printStackTrace();
            }
        }

    public String toString()
        {
        return "id=" + id +
                " salTable='" + salTable + "'" +
                " salID=" + salID +
                " tableType='" + tableType + "'" +
                " tableName='" + tableName + "'" +
                " pointName='" + pointName + "'" +
                " data='" + data + "'" +
                " picType='" + picType + "'" +
                " hashCode='" + hashCode + "'" +
                " model='" + model + "'";
        }

    public boolean equals(Object object)
        {
        if (! (object instanceof  CcnPropertiesDef))
            return false;
        CcnPropertiesDef otherObject = (CcnPropertiesDef)object;

        // Matches any CcnPropertiesDef; the ID and salID use == and every string field, hashCode
        // included, goes through SALDefinitionUtility.areEqual.
        return otherObject.getID() == id &&
                SALDefinitionUtility.areEqual(otherObject.getSalTable(), salTable) &&
                otherObject.getSalId() == salID &&
                SALDefinitionUtility.areEqual(otherObject.getTableType(), tableType) &&
                SALDefinitionUtility.areEqual(otherObject.getTableName(), tableName) &&
                SALDefinitionUtility.areEqual(otherObject.getPointName(), pointName) &&
                SALDefinitionUtility.areEqual(otherObject.getData(), data) &&
                SALDefinitionUtility.areEqual(otherObject.getPicType(), picType) &&
                SALDefinitionUtility.areEqual(otherObject.getHashCode(), hashCode) &&
                SALDefinitionUtility.areEqual(otherObject.getModel(), model);


        }
    }
