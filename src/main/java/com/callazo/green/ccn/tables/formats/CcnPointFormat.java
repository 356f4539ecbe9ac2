/*
 * Adapts a CCN point held by a table row into a format. The constructor caches the point and its
 * data type; the remaining methods read from those two or from the row's text map helper. CCN
 * exceptions from the point are logged as faults and rethrown as unchecked exceptions, so callers
 * never see a checked exception.
 */
package com.callazo.green.ccn.tables.formats;

import com.callazo.green.ccn.tables.CcnPointRow;
import com.callazo.green.comm.ccn.CcnDataType;
import com.callazo.green.comm.ccn.CcnException;
import com.callazo.green.comm.ccn.CcnPoint;
import com.callazo.green.comm.ccn.CcnUnits;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;

import java.util.Map;

/**
 * Implements CcnFormat to return basic information about a specific point enumeration, as well as
 * discrete text strings, to a CJC PointDefinition object.
 */
public class CcnPointFormat extends CcnFormat {
    private static final CJTrace trace = new CJTrace(CcnPointFormat.class);

    private CcnDataType pointType;
    private CcnPointRow pointRow;
    private CcnPoint point;

    /**
     * Create a wrapper for basic point information
     *
     * @param pointRow a CcnPoint object wrapped by the row
     */
    public CcnPointFormat(CcnPointRow pointRow) {
        try {
            this.pointRow = pointRow;
            this.point = pointRow.getPoint();
            this.pointType = point.getDataType();
        } catch (CcnException e) {
            CJProduct.logFault("Unexpected error", e);
            throw new CJRuntimeException("Unexpected error", e);
        }
    }

    public int getDependency() {
        return point.getDependency();
    }

    public Map getDefMap() {
        return pointRow.getTextMapHelper();
    }

    /**
     * Groups the point's raw type byte into a data type code: 0x51 and 0x52 both give 3, and 0x58,
     * 0x59, 0x60 and 0x61 all give 8. Any byte not listed gives -1.
     */
    public short getDataType() {
        byte category = pointType.getType();
        switch (category) {
        case 0x50:
            return 2;
        case 0x51: case 0x52:
            return 3;
        case 0x53: case 0x54:
            return 6;
        case 0x55: case 0x56:
            return 4;
        case 0x57:
            return 11;
        case 0x58: case 0x59: case 0x60:
            return 8;
        case 0x61:
            return 8;
        case 0x69:
            return 14;
        }

        return -1;
    }

    public int getMagnitude() {
        return pointType.getMagnitude();
    }

    public int getPrecision() {
        int precision = pointType.getPrecision();
        // For points in system metric units the precision is raised by the unit's decimal adjust,
        // for example a base precision of 1 with an adjust of 1 gives 2.
        if (point.isSystemMetric()) {
            try {
                CcnUnits ccnUnits = CcnUnits.findUnits(point.getUnits());
                int decimalAdjust = ccnUnits.getDecimalAdjust();
                precision = precision + decimalAdjust;
            }
            catch (CJException e) {
                if (trace.on) {
                    trace.error("Could not locate units enumeration to get decimal adjust for " + point);
                }
            }
        }

        return precision;
    }

    public boolean isDiscrete() {
        try {
            return point.isDiscreteText();
        } catch (CcnException e) {
            CJProduct.logFault("Unexpected error", e);
            throw new CJRuntimeException("Unexpected error", e);
        }
    }

    protected int getDiscrete() {
        try {
            return point.getDiscrete();
        } catch (CcnException e) {
            CJProduct.logFault("Unexpected error", e);
            throw new CJRuntimeException("Unexpected error", e);
        }
    }

    public int getLength() {
        // The length is the size reported by the point's data type.
        return pointType.getSize();
    }
}
