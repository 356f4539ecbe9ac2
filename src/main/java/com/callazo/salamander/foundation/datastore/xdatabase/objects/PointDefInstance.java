/*
 * Keeps one point row in memory: a type, trend, alarm and graphic flags, a resource ID under which
 * the localized display names are stored, and an optional point list ID. Display names are read
 * and written through ResourceMapper per locale, apart from the point row that PointMapper saves.
 * The owning equipment is not stored: it is found by going from the point list to its ICE, or else
 * to its option. update() and delete() use that chain to bump the equipment's version when
 * something changes.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.PointDef;
import com.callazo.salamander.foundation.datastore.definitions.PointListDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.PointListMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.PointMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.PointType;

import java.util.Locale;

public class PointDefInstance implements PointDef {

    private SALCrossDatabase database;
    private long id;
    private long resourceID;
    private PointType type;
    private boolean isTrend;
    private boolean isAlarmBoolean; // isAlarm is used by method PointDef.isAlarm():boolean
    private boolean showOnGraphic;
    /**
     * A boxed Long, so null means the point belongs to no list yet.
     * PointListDefInstance.addPoint(PointDef) adopts only points in that state.
     */
    private Long pointListID;

    public PointDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    public long getID() {
        return this.id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getDBTableName() {
        return database.pointTable.tableSchema.getName();
    }

    public long getResourceID() {
        return this.resourceID;
    }

    public void setResourceID(long resourceID) {
        this.resourceID = resourceID;
    }

    public PointType getType() { return this.type; }

    public void setType(PointType type) {
        this.type = type;
    }

    public boolean isTrend() {
        return this.isTrend;
    }

    public void setIsTrend(boolean trend) {
        this.isTrend = trend;
    }

    public boolean isAlarm() {
        return this.isAlarmBoolean;
    }

    public void setIsAlarm(boolean alarm) {
        this.isAlarmBoolean = alarm;
    }

    public boolean isShowOnGraphic() {
        return this.showOnGraphic;
    }

    public void setShowOnGraphic(boolean showOnGraphic) {
        this.showOnGraphic = showOnGraphic;
    }

    public Long getPointListID() {
        return this.pointListID;
    }

    public void setPointListID(Long pointListID) {
        this.pointListID = pointListID;
    }

    public PointListDef getPointList() {
        // A point with no list returns null without querying the database.
        if (this.pointListID == null) {
            return null;
        }
        return PointListMapper.findByID(this.database, this.pointListID);
    }

    public void setPointList(PointListDef pointListDef) {
        if (pointListDef == null) {
            this.pointListID = null;
        } else {
            this.pointListID = pointListDef.getID();
        }
    }

    public String getDisplayName(Locale locale) {
        return ResourceMapper.getResourceString(this.database, locale, this.getResourceID());
    }

    public void setDisplayName(Locale locale, String displayName) {
        // Writes to the resource store at once, separately from save().
        ResourceMapper.setResourceString(this.database, locale, this.getResourceID(), displayName);
    }

    public EquipmentDef getEquipment() {
        // The ICE link wins over the option link. If the list has neither, or the point has no
        // list, the result is null and no version gets bumped.
        PointListDef pointListDef = this.getPointList();
        if (pointListDef == null) {
            return null;
        }
        ICEDef iceDef = pointListDef.getICE();
        if (iceDef != null) {
            return iceDef.getEquipment();
        }
        OptionDef optionDef = pointListDef.getOptionDef();
        if (optionDef != null) {
            return optionDef.getEquipment();
        }

        return null;
    }

    public void incrementEquipmentVersions() {
        EquipmentDef equipmentDef = this.getEquipment();
        if (equipmentDef != null) {
            equipmentDef.incrementVersion();
        }
    }

    public void save() {
        try {
            PointMapper.save(this.database, this);
        } catch (DatabaseException exception) {
            exception.printStackTrace();
        }
    }

    public boolean delete() {
        try {
            // The version is bumped while the point still exists, then the point row is deleted
            // and then its resource. If the point delete throws, the resource is left behind and
            // false is returned.
            this.incrementEquipmentVersions();
            PointMapper.delete(this.database, this.id);
            ResourceMapper.delete(this.database, this.resourceID);
            return true;
        } catch (DatabaseException exception) {
            exception.printStackTrace();
            return false;
        }
    }

    public void update(Locale locale, String displayName, PointType type, boolean isTrend, boolean isAlarm, boolean isShowOnGraphic) {
        if (this.shouldUpdateEquipmentVersion(locale, displayName, type, isTrend, isAlarm, isShowOnGraphic)) {
            this.incrementEquipmentVersions();
        }

        // The display name is written through ResourceMapper before the row save below, so a
        // failed save still keeps the new name.
        this.setDisplayName(locale, displayName);
        this.setType(type);
        this.setIsTrend(isTrend);
        this.setIsAlarm(isAlarm);
        this.setShowOnGraphic(isShowOnGraphic);

        try {
            PointMapper.save(this.database, this);
        } catch (DatabaseException exception) {
            exception.printStackTrace();
        }
    }

    private boolean shouldUpdateEquipmentVersion(Locale locale, String displayName, PointType type, boolean isTrend, boolean isAlarm, boolean isShowOnGraphic) {
        // Only the given locale's name is compared, and a null displayName throws a
        // NullPointerException. For example, a point named "Temp" in one locale and updated with
        // "Temp" in that locale counts as unchanged, whatever its other translations hold.
        if (!displayName.equals(this.getDisplayName(locale))) {
            return true;
        }
        if (type != this.getType()) {
            return true;
        }
        if (isTrend != this.isTrend()) {
            return true;
        }
        if (isAlarm != this.isAlarm()) {
            return true;
        }
        if (isShowOnGraphic != this.isShowOnGraphic()) {
            return true;
        }
        return false;
    }

    /**
     * Create a copy of this point from 'this' point
     * @param locale The locale the point display name is translated from
     * @return The point copied from 'this'
     */
    public PointDef copy(Locale locale, PointListDef pointListDef) {
        try {
            // Only the display name in the given locale is carried into the copy. The copy is
            // created already attached to pointListDef, which is why PointListDefInstance.copy can
            // pass it to addPoint without effect.
            return PointMapper.createPointDef(this.database, locale, this.getDisplayName(locale),
                    this.getType(), this.isTrend(), this.isAlarm(), this.isShowOnGraphic(), pointListDef);
        } catch (DatabaseException exception) {
            // A failure returns null, and PointListDefInstance.copy treats that as a signal to
            // roll back the new list.
            exception.printStackTrace();
        }
        return null;
    }

    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("id=" + this.id);
        result.append(" resourceID=" + this.resourceID);
        result.append(" type='" + this.type + "'");
        result.append(" isTrend=" + this.isTrend);
        result.append(" isAlarmBoolean=" + this.isAlarmBoolean);
        result.append(" showOnGraphic=" + this.showOnGraphic);
        result.append(" pointListID=" + this.pointListID);

        return result.toString();
    }

    public boolean equals(Object object) {
        if (!(object instanceof PointDef)) {
            return false;
        }
        PointDef otherObject = (PointDef) object;

        // The type and the boxed pointListID go through SALDefinitionUtility. The rest are
        // primitives compared with ==. Display names are not compared.
        return otherObject.getID() == this.id &&
                otherObject.isTrend() == this.isTrend &&
                otherObject.isAlarm() == this.isAlarmBoolean &&
                otherObject.isShowOnGraphic() == this.showOnGraphic &&
                SALDefinitionUtility.areEqual(otherObject.getPointListID(), this.pointListID) &&
                otherObject.getResourceID() == this.resourceID &&
                SALDefinitionUtility.areEqual(otherObject.getType(), this.type);
    }
}
