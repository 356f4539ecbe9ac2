/*
 * Builds a format for a schedule field from its single type byte alone. Byte 0x50 gives data type
 * 2 with length 8, 0x57 gives 11 with length 2, and every other byte gives 3 with length 1;
 * schedule fields are never discrete and have no definition map.
 */
package com.callazo.green.ccn.tables.formats;

import java.util.Map;

/**
 * Synthesizes a CcnFormat object for a schedule enumeration
 */
public class CcnScheduleFormat extends CcnFormat {

    private byte dataType;

    public CcnScheduleFormat(byte dataType) {
        this.dataType = dataType;
    }

    public short getDataType() {
        if (dataType == 0x50)
            return 2;
        else if (dataType == 0x57)
            return 11;
        else
            return 3;
    }

    public int getMagnitude() {
        // Magnitude mirrors the length, so a type byte of 0x57 gives 2 for both.
        return getLength();
    }

    public int getPrecision() {
        return 0;
    }

    public boolean isDiscrete() {
        return false;
    }

    public int getLength() {
        if (dataType == 0x50)
            return 8;
        else if (dataType == 0x57)
            return 2;
        else
            return 1;
    }

    public Map getDefMap() {
        return null;
    }

    public int getDependency() {
        return -1;
    }

    protected int getDiscrete() {
        // Never reached through getSetDefPath, because isDiscrete is always false here.
        return 0;
    }
}
