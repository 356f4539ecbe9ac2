/*
 * Named version formats, each holding a pattern string such as yyyyMMdd that getPattern returns.
 */
package com.callazo.salamander.foundation.versioning;

public enum EquipmentVersionFormat {
    SalamanderStandard("yyyyMMdd");

    String pattern;

    EquipmentVersionFormat(String pattern)
    {
        this.pattern = pattern;
    }

    public String getPattern()
    {
        return pattern;
    }
}
