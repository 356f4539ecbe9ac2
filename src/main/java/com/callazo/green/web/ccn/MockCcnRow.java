/*
 * Adapts a mock point to the table row interface: get and set dispatch on the column, and point
 * failures are rewrapped as CcnException. The row keeps a list of dependent rows. Setting its
 * value makes each of them reset to its own low limit and clear its text map. The format is
 * created on first request and reused, and it reads the point's text definitions back through this
 * row.
 */
package com.callazo.green.web.ccn;

import com.callazo.green.ccn.tables.CcnColumn;
import com.callazo.green.ccn.tables.CcnRow;
import com.callazo.green.ccn.tables.formats.CcnFormat;
import com.callazo.green.comm.ccn.CcnUnits;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CcnException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MockCcnRow implements CcnRow {

    private MockCcnPoint point;
    private MockCcnTable table;
    private MockCcnFormat format;
    private List dependencies = new ArrayList(0);
    private String id;

    public MockCcnRow(MockCcnPoint point, MockCcnTable table, String id) {
        this.point = point;
        this.table = table;
        this.id = id;
    }

    public MockCcnPoint getPoint() {
        return point;
    }

    /**
     * Example: VALUE on a point with count 4 reads '22'; UNITS turns the point's units code into a
     * display name key. Any column outside the seven handled here throws 'Unsupported column'.
     */
    public String get(CcnColumn col) throws CcnException {

        String retVal = null;
        if (CcnColumn.DESCRIPTION == col) {
            try {
                retVal = point.getDescription();
            } catch (CJException e) {
                throw new CcnException("", e);
            }
        } else if (CcnColumn.VALUE == col) {
            try {
                retVal = point.getValue();
            } catch (CJException e) {
                throw new CcnException("", e);
            }
        } else if (CcnColumn.UNITS == col) {
            try {
                retVal = CcnUnits.findUnits(point.getUnits()).getDisplayNameKey(true);
            } catch (CJException e) {
                throw new CcnException("", e);
            }
        } else if (CcnColumn.STATUS == col) {
            try {
                retVal = point.getStatus();
            } catch (Exception e) {

                throw new CcnException("", e);
            }
        } else if (CcnColumn.FORCE_LEVEL == col) {
            try {
                retVal = String.valueOf(point.getForceLevel());
            } catch (Exception e) {

                throw new CcnException("", e);
            }
        } else if (CcnColumn.NAME == col) {
            try {
                retVal = point.getName();
            } catch (Exception e) {

                throw new CcnException("", e);
            }
        } else if (CcnColumn.URL == col) {
            try {
                retVal = point.getUrl();
            } catch (Exception e) {

                throw new CcnException("", e);
            }
        } else {
            throw new CcnException("Unsupported column");
        }
        return retVal;
    }


    public String getLowLimit() throws CcnException {
        try {
            return point.getLowLimit();
        } catch (CJException e) {
            throw new CcnException("Error finding low limit of the point. Reason: " + e.getMessage(), e);
        }
    }

    public String getHighLimit() throws CcnException {
        try {
            return point.getHighLimit();
        } catch (CJException e) {
            throw new CcnException("Error finding low limit of the point. Reason: " + e.getMessage(), e);
        }
    }

    /**
     * Created on the first call and reused after that; the format constructor reads the point
     * right away.
     */
    public CcnFormat getFormat() {
        if (format == null) {
            format = new MockCcnFormat(this);
        }
        return format;
    }

    /**
     * Only description and value can be edited, and only when the point allows it; every other
     * column is read-only.
     */
    public boolean isEditable(CcnColumn col) {
        try {
            if (col == CcnColumn.DESCRIPTION) {
                return point.isDescriptionEditable();
            } else if (col == CcnColumn.VALUE) {
                return point.isValueEditable();
            } else {
                return false;
            }
        } catch (com.callazo.green.comm.ccn.CcnException e) {
            // This should never happen!
            throw new CJRuntimeException("Unexpected error. Reason: " + e.getMessage(), e);
        }
    }

    public boolean isForcible() {
        try {
            return point.isForcible();
        } catch (CJException e) {
            throw new CJRuntimeException("Error determining whether point is forcible. Reason: " + e.getMessage(), e);
        }
    }

    public boolean hasDependencies() {
        return !dependencies.isEmpty();
    }

    /**
     * Callers get a read-only view; rows are added only through addDependency.
     */
    public List getDependencies() {
        return Collections.unmodifiableList(dependencies);
    }

    public String getId() {
        return id;
    }

    void addDependency(MockCcnRow row) {
        dependencies.add(row);
    }

    /**
     * Runs when the row this one depends on changes value. It writes its own low limit as its
     * value, which in turn resets its own dependents; a failure here is only logged.
     */
    void dependencyChanged() {
        try {
            this.set(CcnColumn.VALUE, getLowLimit());
        } catch (CcnException e) {
            CJProduct.logFault("Error getting low limit of row " + point, e);
        }
        // the text map is probably different for this dependent row, so clear it out
        point.clearTextMap();
    }

    Map getTextMapHelper() {
        table.toString();
        // The mock point builds its labels locally, so no service helper is passed.
        return point.refreshTextMap(null);
    }

    public void set(CcnColumn col, String value) throws CcnException, NumberFormatException {
        if (CcnColumn.DESCRIPTION == col) {
            try {
                point.setDescription(value);
            } catch (CJException e) {
                throw new CcnException("", e);
            }
        } else if (CcnColumn.VALUE == col) {
            try {
                point.setValue(value);
                if (CcnColumn.VALUE == col) {
                    // Only a value change reaches the dependents, and they are reset in the order
                    // they were added.
                    Iterator it = dependencies.iterator();
                    while (it.hasNext()) {
                        MockCcnRow depRow = (MockCcnRow) it.next();
                        depRow.dependencyChanged();
                    }
                }
            } catch (CJException e) {
                throw new CcnException("", e);
            }
        } else {
            throw new CcnException("Unsupported column");
        }
    }
    
    /**
     * Nothing to release; the row holds no resources of its own.
     */
    public void release() {}
}
