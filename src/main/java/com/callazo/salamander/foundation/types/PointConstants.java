package com.callazo.salamander.foundation.types;

/**
 * Names of the point attributes of a point list in SAL and project files.
 */
public interface PointConstants {
    /**
     * These are the attribute names as written in the files. Changing one stops existing files
     * from being read the same way.
     */
    String POINT_ATTRIBUTE_TYPE = "type";
    String POINT_ATTRIBUTE_IS_TREND = "is_trend";
    String POINT_ATTRIBUTE_IS_ALARM = "is_alarm";
    String POINT_ATTRIBUTE_SHOW_ON_GRAPHIC = "is_show_on_graphic";
}
