/*
 * Property row holding a table name and ID pair (salTable, salId) along with type, table, point,
 * data, picture-type, hash and model strings. Its owner is a CCNPropertyContainer, which
 * EquipmentDef and ICECategoryDef both extend. It declares getEquipment and
 * incrementEquipmentVersions but does not extend EquipmentDescendant, so it cannot be passed where
 * that type is expected.
 */
package com.callazo.salamander.foundation.datastore.definitions;

public interface CcnPropertiesDef extends Identifiable {

    long getID();

    EquipmentDef getEquipment();

    void incrementEquipmentVersions();

    CcnPropertiesDef copy(CCNPropertyContainer newC);

    String getSalTable();

    void setSalTable(String salTable);

    long getSalId();

    void setSalId(long salId);

    String getTableType();

    void setTableType(String tableType);

    String getTableName();

    void setTableName(String tableName);

    String getPointName();

    void setPointName(String pointName);

    String getData();

    void setData(String data);

    String getPicType();

    void setPicType(String picType);

    String getHashCode();

    void setHashCode(String hashCode);

    String getModel();

    void setModel(String model);

    void update(String salTable, String tableType, String tableName, String pointName, String propertyData, String propertyHashCode);

    boolean isEmpty();

    boolean delete();

    void save();

    /**
     * An owner only has to supply a table name and an ID; copy takes one of these as the new
     * container.
     */
    interface CCNPropertyContainer {
        String getDBTableName();
        long getID();
    }
}
