/*
 * Drives equipment generation during CCN discovery. It fetches the property list for a PIC type
 * from the delegate, reads each property's value from the device's tables through a service
 * helper, and then passes the filled list to the inherited render step. An optional
 * CcnDiscoverySkipper observer is polled before each field read for an operator cancel or a bus
 * skip, and either one becomes an exception that stops the loop. Tables are cached per call, so
 * properties that share a table cause one device read.
 */
package com.callazo.green.ccn.discovery.equipmentbuilder;

import com.callazo.green.ccn.discovery.notification.CcnDiscoverySkipper;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.CcnPoint;
import com.callazo.green.comm.ccn.CcnServiceHelper;
import com.callazo.green.comm.ccn.CcnTable;
import com.callazo.green.comm.ccn.NackException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.ccn.exceptions.CcnDiscoveryException;
import com.callazo.green.core.ccn.exceptions.CcnOperationCancelledException;
import com.callazo.green.core.ccn.exceptions.NoCommDeviceStateException;
import com.callazo.green.core.ccn.exceptions.SkipDeviceDiscoveryException;
import com.callazo.green.core.equipmentbuilder.EquipmentBuilderDelegate;
import com.callazo.green.core.equipmentbuilder.GeneratedEngineeringFiles;
import com.callazo.salamander.api.equipmentbuilder.CcnPicProperties;

import java.util.HashMap;
import java.util.List;

public class EBDiscoveryClientImpl extends EBGenericClientImpl implements DiscoveryEquipmentBuilderClient {
    /**
     * Separate from the parent's trace, so messages are tagged with this class.
     */
    private static final CJTrace trace = new CJTrace(EBDiscoveryClientImpl.class);

    /**
     * While null, no cancel or skip checks take effect.
     */
    private CcnDiscoverySkipper observer = null;

    /**
     * Package-private. While null, getCcnPropertiesFromField does nothing and leaves every
     * property's data unset.
     */
    CcnServiceHelper shelper;



    /**
     * The parent constructor checks the delegate's startup state and readiness and may throw
     * before an instance exists.
     */
    public EBDiscoveryClientImpl(EquipmentBuilderDelegate delegate) throws CcnDiscoveryException {
        super(delegate);
    }


    public void setObserver (CcnDiscoverySkipper observer) {
        this.observer = observer;
    }

    public void setServiceHelper(CcnServiceHelper shelper) {
        this.shelper = shelper;
    }

    /**
     * picType appears only in the error message. The order is startup check, then cancel check,
     * then the inherited render. Any non-CJException throwable, including Errors, is logged as a
     * fault and wrapped in a CJException.
     */
    public GeneratedEngineeringFiles generateLogicAndView(String picType, List<CcnPicProperties> props) throws CJException {
        delegate.checkForStartupException();
        try {
            checkCancelled();
                return renderLogicAndView(props);
        } catch (CJException e) {
            // CJException and its subclasses pass through unwrapped, so callers see the original
            // type.
            throw e;
        } catch (Throwable e) {
            String msg = "Failed to generate equipment for device with PIC type " + picType + ": " + e.getMessage();
            CJProduct.logFault("Unexpected error from Equipment Builder: ", e);

            if (trace.detail)
                trace.info(msg);
            throw new CJException(msg, e);
        }
    }

    /**
     * Only the first entry is consulted, so an empty list gives "Unknown". Because the list is
     * raw, a first element that isn't a CcnPicProperties throws ClassCastException.
     */
    public String getModelName(List ccnProps) {
        String modelName = "Unknown";

        if (ccnProps.size() > 0) {
            CcnPicProperties prop = (CcnPicProperties) ccnProps.get(0);
            modelName = prop.getModel();
        }
        return modelName;
    }



    public void getCcnPropertiesFromField(CcnAddress address, List<CcnPicProperties> ccnPicPropertiesList) throws CJException {
        if (shelper != null) {
            // The cache is keyed by the upper-cased table name and lives only for this call. For
            // example, three properties on one table cause one getTable call and two cache hits.
            HashMap<String, CcnTable> cachedTables = new HashMap<>();

            // read data from the field
            for (CcnPicProperties ccnPicProperties : ccnPicPropertiesList) {
                // Checked before every property, so a cancel or skip takes effect partway through
                // a device, leaving earlier properties filled and later ones untouched.
                checkCancelled();
                checkSkipped(address.getBus());
                String value = readCcnProperty(address.getBus(), address.getElement(), ccnPicProperties, shelper, cachedTables);
                // A blank table name, a nacked table or an unmatched point all store the empty
                // string.
                ccnPicProperties.setData(value);
            }
        }
    }


    public List<CcnPicProperties> requestCcnProperties(String picType) throws CJException {
        // The property query uses the system locale, not a caller-supplied one.
        List<CcnPicProperties> props = delegate.getCcnPropertiesQuery().getCcnProperties(picType, LanguageManager
                .getSystemLocale());
        return props;
    }

    /**
     * Marks the shared status observer as canceled before throwing, so the render status records
     * the cancel too.
     */
    void checkCancelled() throws CcnOperationCancelledException {
        if (observer != null && observer.hasCancelled()) {
            statusObserver.setCanceled();
            throw new CcnOperationCancelledException("Discovery has been cancelled by operator ");
        }
    }

    private void checkSkipped(int bus) throws SkipDeviceDiscoveryException {
        // Only the bus is compared, so every element on a skipped bus is skipped.
        if (observer != null && observer.getSkippedBus() == bus) {
            throw new SkipDeviceDiscoveryException();
        }
    }

    /**
     * Table and point names are trimmed and upper-cased, so lookups and cache keys ignore case and
     * surrounding spaces. A blank table name returns "" without touching the device.
     */
    private String readCcnProperty(int bus, int element, CcnPicProperties ccnPicProperties, CcnServiceHelper shelper,
                                   HashMap<String, CcnTable> cachedTables) throws NoCommDeviceStateException {
        String value = "";
        String table = ccnPicProperties.getTableName().trim().toUpperCase();
        String point = ccnPicProperties.getPointName().trim().toUpperCase();

        if (table.trim().length() > 0) {
            CcnTable myTable;
            if (cachedTables.containsKey(table)) {
                myTable = cachedTables.get(table);
                if (trace.detail)
                    trace.info("Got cached table " + myTable.getName() + " for resource " + ccnPicProperties.toString());
            } else {
                try {
                    myTable = shelper.getTable(bus, element, table);
                    cachedTables.put(table, myTable);
                    if (trace.detail)
                        trace.info("Got table " + myTable.getName() + " for resource " + ccnPicProperties.toString());
                } catch (NackException e) {
                    if (trace.on)
                        trace.error( "Failed to read table " + table + " because it doesn't exist in device (" + bus + ","
                                + element + ")", e);
                    // report a default empty value.
                    return value;
                } catch (CJException e) {
                    // Other failures become NoCommDeviceStateException, which ends the whole field
                    // read for this device.
                    if (trace.on)
                        trace.error("Failed to read table " + table, e);
                    throw new NoCommDeviceStateException(CcnDiscoveryException.MSG.FAILED_TO_READ_TABLE, "while reading table " + table
                            + ". " + e.getMessage());
                }
            }
            value = readPointValue(myTable, point);
            if (trace.detail)
                trace.info("Read table " + table + " point " + point + " value " + value);
        }
        return value;
    }

    @SuppressWarnings("rawtypes")
    private String readPointValue(CcnTable ccnTable, String point) throws NoCommDeviceStateException {
        String pointValue = "";

        try {
            List points = ccnTable.getPointList(false, null, null, false);
            for (Object object : points) {
                CcnPoint myPoint = (CcnPoint) object;
                String pointName = myPoint.getName().trim().toUpperCase();
                if (pointName.equals(point.trim())) {
                    String fieldValue = myPoint.getValue(false);
                    pointValue = fieldValue.trim().toUpperCase();
                }
            }
            return pointValue;
        } catch (CJException e) {
            // The error names the point as table:point.
            String pointName = ccnTable.getName() + ":" + point;
            if (trace.on)
                trace.error("Failed to read value for point " + pointName, e);
            throw new NoCommDeviceStateException(CcnDiscoveryException.MSG.FAILED_TO_READ_POINT_VALUE, "while reading value for point "
                    + pointName + ". " + e.getMessage());
        }
    }
}
