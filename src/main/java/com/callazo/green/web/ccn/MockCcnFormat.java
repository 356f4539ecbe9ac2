/*
 * Supplies the table format for one mock row by reading the data type, units and discrete flag of
 * the row's mock point. The point and its data type are resolved once in the constructor. A CCN
 * failure there or in the discrete lookups is logged as a fault and rethrown unchecked. Text
 * definitions come from the row, which builds them from the point.
 */
package com.callazo.green.web.ccn;

import com.callazo.green.ccn.tables.formats.CcnFormat;
import com.callazo.green.comm.ccn.CcnDataType;
import com.callazo.green.comm.ccn.CcnException;
import com.callazo.green.comm.ccn.CcnPoint;
import com.callazo.green.comm.ccn.CcnUnits;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;

import java.util.Map;

public class MockCcnFormat extends CcnFormat {
    private static final CJTrace trace = new CJTrace(MockCcnFormat.class);

    private CcnDataType pointType;
    private MockCcnRow pointRow;
    private CcnPoint point;

    public MockCcnFormat(MockCcnRow pointRow) {
        try {
            this.pointRow = pointRow;
            this.point = pointRow.getPoint();
            this.pointType = point.getDataType();
        } catch (CcnException ccne) {
            // this should never happen!
            CJProduct.logFault("Unexpected error", ccne);
            throw new CJRuntimeException("Unexpected error", ccne);
        }
    }

    public int getDependency() {
        return point.getDependency();
    }

    public Map getDefMap() {
        return pointRow.getTextMapHelper();
    }


    /**
     * Maps the point's raw type byte onto the format's type code, and several raw values share one
     * code; an unlisted byte gives -1. Example: MockCcnPoint's type is built from 0x58, which is
     * 88 and falls into the group returning 8.
     */
    public short getDataType() {

        byte dataType = pointType.getType();

        switch (dataType) {
            case 80:
                return (short)2;
            case 81:
            case 82:
                return (short)3;
            case 83:
            case 84:
                return (short)6;
            case 85:
            case 86:
                return (short)4;
            case 87:
                return (short)11;
            case 88:
            case 89:
            case 96:
                return (short)8;
            case 97:
                return (short)8;
            case 105:
                return (short)14;
        }

        return (short)-1;
    }

    public int getMagnitude() {
        return pointType.getMagnitude();
    }

    /**
     * In system units the point's units shift the decimal place. Example: precision 1 with a units
     * adjust of 1 gives 2 digits. If the units can't be found, the unadjusted precision is kept
     * and the failure is only logged.
     */
    public int getPrecision() {
        int decimalDigits = pointType.getPrecision();

        // if sysem units, need to change decimal place
        if (point.isSystemMetric()) {
            try {
                int decimalAdjust = CcnUnits.findUnits(point.getUnits()).getDecimalAdjust();
                decimalDigits += decimalAdjust;
            } catch (CJException e) {
                if (trace.on) trace.error("Could not locate units enumeration to get decimal adjust for " + point);
            }
        }
        return decimalDigits;
    }

    /**
     * Wraps the point's checked exception the same way as the constructor, so callers see only
     * unchecked failures.
     */
    public boolean isDiscrete() {
        
        try {
            return point.isDiscreteText();
        } catch (CcnException ccne) {
            // this should never happen!
            CJProduct.logFault("Unexpected error", ccne);
            throw new CJRuntimeException("Unexpected error", ccne);
        }
    }

    protected int getDiscrete() {
        
        try {
            return point.getDiscrete();
        } catch (CcnException ccne) {
            // this should never happen!
            CJProduct.logFault("Unexpected error", ccne);
            throw new CJRuntimeException("Unexpected error", ccne);
        }
    }

    public int getLength() {
        return pointType.getSize();
    }


}
