/*
 * Declares a single point in a point list, with a PointType and trend, alarm and show-on-graphic
 * flags. Its display name is localized through a resource id, and it reaches its equipment through
 * the list it belongs to.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.types.PointType;

import java.util.Locale;

public interface PointDef extends EquipmentDescendant, Identifiable,Resourced
{
    public long getID();
    String getDisplayName(Locale l);
    public EquipmentDef getEquipment();
    public void incrementEquipmentVersions();

    boolean delete();
    void save();
    /**
     * Takes the Locale so that the display name is written for that language together with the
     * type and the three flags.
     */
    void update(Locale l, String displayName, PointType type, boolean isTrend, boolean isAlarm, boolean isShowOnGraphic);
    PointDef copy(Locale l, PointListDef pointList);
    PointType getType();
    void setType(PointType type);
    boolean isTrend();
    void setIsTrend(boolean isTrend);
    boolean isAlarm();
    void setIsAlarm(boolean isAlarm);
    boolean isShowOnGraphic();
    void setShowOnGraphic(boolean isShowOnGraphic);
    PointListDef getPointList();
    void setPointList(PointListDef pointListDef);
    /**
     * The point list id is a boxed Long, so unlike the primitive ids elsewhere it can be null when
     * no list is linked.
     */
    void setPointListID(Long pointListID);
    Long getPointListID();
    public void setResourceID(long resourceID);
    public long getResourceID();
}
