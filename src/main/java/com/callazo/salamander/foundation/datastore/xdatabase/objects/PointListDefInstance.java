/*
 * Keeps one point list row in memory. It links to an ICE and/or an option through nullable IDs,
 * and carries an identifier. Points are not held in the object: each point stores this list's ID,
 * and getPoints() queries for them on every call. delete() removes every point before the list
 * row, and copy() creates a new list and copies each point into it, rolling the new list back if
 * any point copy fails.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.PointDef;
import com.callazo.salamander.foundation.datastore.definitions.PointListDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.PointListMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.PointMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.PointType;
import com.callazo.salamander.foundation.types.identifier.PointListIdentifier;

import java.util.List;
import java.util.Locale;

public class PointListDefInstance implements PointListDef {

    private SALCrossDatabase database;
    private long id;
    private Long iceID;
    private PointListIdentifier identifier;
    private Long optionID;

    public PointListDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    public long getID() {
        return this.id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getDBTableName() {
        return database.pointListTable.tableSchema.getName();
    }

    public Long getICEID() {
        return this.iceID;
    }

    public void setICEID(Long iceID) {
        this.iceID = iceID;
    }

    public void setICE(ICEDef iceDef) {
        // A null iceDef ends in a NullPointerException here. To clear the link, use
        // setICEID(null).
        this.iceID = iceDef.getID();
    }

    public ICEDef getICE() {
        // The stored ID, which may be null, is passed on to the mapper as is. Each call queries
        // again.
        return ICEMapper.findByID(this.database, this.iceID);
    }

    public PointListIdentifier getIdentifier() {
        return this.identifier;
    }

    public void setIdentifier(PointListIdentifier identifier) {
        this.identifier = identifier;
    }

    public Long getOptionID() {
        return this.optionID;
    }

    public void setOptionID(Long optionID) {
        this.optionID = optionID;
    }

    public OptionDef getOptionDef() {
        return OptionMapper.findByID(this.database, this.optionID);
    }

    public void setOption(OptionDef optionDef) {
        // Like setICE, this throws on a null optionDef; setOptionID(null) clears the link.
        this.optionID = optionDef.getID();
    }

    public void save() {
        try {
            PointListMapper.save(this.database, this);
        } catch (DatabaseException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Delete all PointDefs from the point list and delete the point list itself from the database
     * @return true if all PointDefs and the point list are deleted, false otherwise.
     */
    public boolean delete() {
        // Stays true only if every point delete succeeds. The list row is deleted even when some
        // point deletes return false.
        boolean result = true;

        try {
            List<PointDef> points = this.getPoints();
            for (PointDef pointDef : points) {
                if (!pointDef.delete()) {
                    result = false;
                }
            }
            PointListMapper.delete(this.database, this.id);
        } catch (Exception exception) {
            result = false;
        }

        return result;
    }

    /**
     * Copies this point list to the provided ICEDef
     * @param iceDef The ICEDef to add the PointListDef to
     * @param pointListTranslationLocale The locale the point list display names are translated from
     */
    public PointListDef copy(Locale pointListTranslationLocale, ICEDef iceDef, OptionDef optionDef) {
        PointListDef pointListDef;
        try {
            // If the new list cannot be created, null is returned before any point is copied.
            pointListDef = PointListMapper.createPointListDef(this.database, iceDef, optionDef, this.getIdentifier());
        } catch (DatabaseException exception) {
            exception.printStackTrace();
            return null;
        }

        List<PointDef> pointList = this.getPoints();
        for (PointDef pointDef : pointList) {
            // The copy already belongs to the new list, so addPoint skips it; if the copy failed,
            // the partly filled new list is deleted and null is returned.
            PointDef pointCopy = pointDef.copy(pointListTranslationLocale, pointListDef);
            if (pointCopy == null) {
                pointListDef.delete();
                return null;
            }
            pointListDef.addPoint(pointCopy);
        }

        return pointListDef;
    }

    public List<PointDef> getPoints() {
        // Looks points up by this.id, so the list needs its saved ID before points can be found.
        return PointMapper.findByPointListID(this.database, this.id);
    }

    public PointDef addPoint(Locale locale, String displayName, PointType type, boolean isTrend, boolean isAlarm, boolean isShowOnGraphic) {
        try {
            // The new point is created already attached to this list. A database error returns
            // null.
            return PointMapper.createPointDef(this.database, locale, displayName, type, isTrend, isAlarm, isShowOnGraphic, this);
        } catch (DatabaseException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public void addPoint(PointDef pointDef) {
        // Only points with no list are adopted and saved. A point that already belongs to any
        // list, this one included, is left as it is.
        if (pointDef.getPointListID() == null) {
            pointDef.setPointList(this);
            pointDef.save();
        }
    }

    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("id=" + this.id);
        result.append(" iceID=" + this.iceID);
        result.append(" identifier=" + this.identifier);
        result.append(" optionID=" + this.optionID);

        return result.toString();
    }

    public boolean equals(Object object) {
        if (!(object instanceof PointListDef)) {
            return false;
        }
        PointListDef otherObject = (PointListDef) object;

        // The ICE and option IDs are boxed and go through SALDefinitionUtility, while the
        // identifier is compared by reference.
        return otherObject.getID() == this.id &&
                SALDefinitionUtility.areEqual(otherObject.getICEID(), this.iceID) &&
                SALDefinitionUtility.areEqual(otherObject.getOptionID(), this.optionID) &&
                otherObject.getIdentifier() == this.identifier;
    }

}
