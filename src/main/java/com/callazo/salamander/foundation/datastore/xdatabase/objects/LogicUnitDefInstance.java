/*
 * Holds a logic unit, an expression string and a conversion method, tied to one ICE by a primitive
 * id. Its equipment is the one reached through that ICE, and version bumps are delegated to the
 * ICE's own incrementEquipmentVersions. update bumps the version only when either string changes,
 * then saves through LogicUnitMapper; copy and delete also go through that mapper and report a
 * DatabaseException as null or false.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicUnitDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LogicUnitMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

public class LogicUnitDefInstance implements LogicUnitDef {
    private SALCrossDatabase database;

    private long id;
    /**
     * A primitive long, so there is no unattached state; an unset id reads as 0.
     */
    private long iceID;
    private String expression;
    private String conversionMethod;

    public LogicUnitDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getDBTableName() {
        return database.logicUnitTable.tableSchema.getName();
    }

    public long getICEID() {
        return iceID;
    }

    /**
     * Set the ICE ID for this logic unit object.
     *
     * @param iceID ICE ID to set
     * @see #setICE(com.callazo.salamander.foundation.datastore.definitions.ICEDef)
     */
    public void setICEID(long iceID) {
        this.iceID = iceID;
    }

    public void setICE(ICEDef ice) {
        this.iceID = ice.getID();
    }

    public ICEDef getICE() {
        return ICEMapper.findByID(database, iceID);
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getConversionMethod() {
        return conversionMethod;
    }

    public void setConversionMethod(String conversionMethod) {
        this.conversionMethod = conversionMethod;
    }

    /**
     * Looks the ICE up in the database on each call, then asks it for its equipment.
     */
    public EquipmentDef getEquipment() {
        return getICE().getEquipment();
    }

    /**
     * Leaves the choice of what to bump to the ICE's method instead of calling incrementVersion on
     * the equipment here.
     */
    public void incrementEquipmentVersions() {
        getICE().incrementEquipmentVersions();
    }

    /**
     * Copy this logic unit to another ICE.
     *
     * @param toICE assign export to ICE
     * @return LogicUnitDef
     */
    public LogicUnitDef copy(ICEDef toICE) {
        try {
            // Only the two strings are copied; the new unit hangs off toICE, and a
            // DatabaseException yields null.
            return LogicUnitMapper.createLogicUnitDef(database, getExpression(), getConversionMethod(), toICE);
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void update(String expression, String conversionMethod) {
        // Checked before the setters so the new strings are compared with the stored ones.
        if (shouldUpdateEquipmentVersion(expression, conversionMethod))
            incrementEquipmentVersions();

        setExpression(expression);
        setConversionMethod(conversionMethod);

        save();
    }

    /**
     * Both new strings must be non-null since equals is called on them; update("a+b", "m") over
     * stored "a+b" and "m" saves without a bump, while changing either one bumps.
     */
    private boolean shouldUpdateEquipmentVersion(String expression, String conversionMethod) {
        if (!expression.equals(getExpression()))
            return true;

        if (!conversionMethod.equals(getConversionMethod()))
            return true;

        return false;
    }

    public void save() {

        try {
            LogicUnitMapper.save(database, this);
        } catch (DatabaseException e) {
            // TODO Throw a SAL appropriate exception
            e.printStackTrace();
        }
    }

    public boolean delete() {
        try {
            // The bump comes first, inside the try, so the ICE's equipment is bumped before the
            // row is removed.
            incrementEquipmentVersions();
            LogicUnitMapper.delete(database, id);
            return true;
        } catch (DatabaseException e) {
            //TODO Throw a SAL appropriate exception
            e.printStackTrace();
            return false;
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("id=").append(id);
        sb.append(" iceID=").append(iceID);
        sb.append(" expression='").append(expression).append('\'');
        sb.append(" conversionMethod='").append(conversionMethod).append('\'');

        return sb.toString();
    }

    public boolean equals(Object o) {
        if (!(o instanceof LogicUnitDef)) return false;

        LogicUnitDef otherObject = (LogicUnitDef) o;

        // Compares id, ICE id and both strings; the ICE itself is not loaded.
        return ((otherObject.getID() == id) &&
                (otherObject.getICEID() == iceID) &&
                (SALDefinitionUtility.areEqual(otherObject.getExpression(), expression)) &&
                (SALDefinitionUtility.areEqual(otherObject.getConversionMethod(), conversionMethod)));
    }

}
