/*
 * Declares a list of point definitions tied to an ICE definition and optionally to one of its
 * options. It is identified by a PointListIdentifier and can be copied into another ICE or option
 * context.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.types.PointType;
import com.callazo.salamander.foundation.types.identifier.PointListIdentifier;

import java.util.List;
import java.util.Locale;

public interface PointListDef extends Identifiable
{
    long getID();
    boolean delete();
    void save();

    PointListDef copy(Locale l, ICEDef ice, OptionDef option);
    void setIdentifier(PointListIdentifier identifier);
    PointListIdentifier getIdentifier();
    void setICE(ICEDef ice);
    /**
     * ICE and option ids are boxed Longs, so either link can be absent as null.
     */
    void setICEID(Long iceID);
    Long getICEID();
    ICEDef getICE();
    OptionDef getOptionDef();
    void setOption(OptionDef option);
    void setOptionID(Long optionID);
    Long getOptionID();
    List<PointDef> getPoints();
    /**
     * One overload builds a point from a resource id, type and three flags and returns it; the
     * other attaches a point that already exists.
     */
    PointDef addPoint(Locale l, String rsrcID, PointType type, boolean IS_TREND, boolean IS_ALARM, boolean IS_MONITOR);
    void addPoint(PointDef point);
}
