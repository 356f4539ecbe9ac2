/*
 * Holds what every scan step shares: the driver node, the device's bus and element address, the
 * audit log, the discovery helper and the observer. The address is read once in the constructor
 * from the driver's parent. Each get*Tables method passes that address and the observer to the
 * helper and times the call. The logging and tracing methods wrap the audit log and a tracer
 * prefixed "Table Scan".
 */
package com.callazo.green.ccn.tables.scan;

import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.comm.ccn.CcnTableDiscoveryObserver;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.utility.PrefixedTraceFacade;

import java.util.List;

public class TableScanContext
{
    private static final CJTrace trace = new CJTrace(TableScanContext.class);

    private final CoreNode driver;
    /**
     * Both start at -1 and are set by setCcnAddress. If they cannot be set, the constructor throws
     * before returning.
     */
    private int bus = -1;
    private int elem = -1;
    private final AuditLog auditLog;
    private final CcnDiscoveryHelper helper;
    private final CcnTableDiscoveryObserver observer;
    private PrefixedTraceFacade tracer = new PrefixedTraceFacade("Table Scan", trace);

    public TableScanContext(CoreNode driver, AuditLog auditLog, CcnDiscoveryHelper helper, CcnTableDiscoveryObserver observer) throws CJException
    {
        this.driver = driver;
        this.auditLog = auditLog;
        this.helper = helper;
        this.observer = observer;
        setCcnAddress();
    }

    CoreNode getDriver()
    {
        return driver;
    }



    private void setCcnAddress() throws CJException
    {
        // The parent must carry MAC_ADDRESS and be a CoreCcnHWDevice. The MAC value becomes the
        // element number, and the device's bus number becomes the bus. Without the attribute, a
        // CJException stops construction.
        CoreNode node = driver.getParent();
        if (node.hasAttribute(CoreNodeConstants.MAC_ADDRESS))
        {
            elem = node.getIntAttribute(CoreNodeConstants.MAC_ADDRESS);
            bus = ((CoreCcnHWDevice) node).getBusNumber();
        }
        else
            throw new CJException("Device " + node + " doesn't have MAC address");
    }

    void printOutTimestamp(long startTime, String msg)
    {
        // Timings are printed only when CJProduct.isDeveloper() is true; otherwise the call does
        // nothing.
        if (CJProduct.isDeveloper())
            System.out.println((System.currentTimeMillis() - startTime) + "ms " + msg);
    }

    void log(String detail)
    {
        // Entries collect in the audit log until flushLog, which the manager calls before
        // committing the session.
        auditLog.addDetail(detail);
    }
    void flushLog()
    {
        auditLog.flush();
    }
    void traceGeneral(String info)
    {
        tracer.traceInfo(info, true);
    }
    void traceDetail(String detail)
    {
        tracer.traceDetail(detail);
    }

    void traceError(String info, Throwable e)
    {
        tracer.traceError(info, e);
    }
    

    /**
     * Each fetch below talks to the device through the helper. When developer timing is on, it
     * also prints how long the fetch took and how many tables it returned.
     */
    List getTables() throws CJException
    {
        long startTime = System.currentTimeMillis();
        List tables = helper.getTableList(bus, elem, 0, 100, observer);
        printOutTimestamp(startTime, " to get (comm) " + tables.size() + " tables");

        return tables;
    }

    List getMenuTables() throws CJException
    {
        long startTime = System.currentTimeMillis();
        List tables = helper.getMenuTableList(bus, elem, observer);
        printOutTimestamp(startTime, " to get (comm) " + tables.size() + " menu tables");

        return tables;
    }

    List getExtendedTables() throws CJException
    {
        long startTime = System.currentTimeMillis();
        List tables = helper.getExtendedTableList(bus, elem, 0, observer);
        printOutTimestamp(startTime, " to get (comm) " + tables.size() + " extended tables");

        return tables;
    }

    List getLanguageTables() throws CJException
    {
        long startTime = System.currentTimeMillis();
        List tables = helper.getLanguageTableList(bus, elem, 0, observer);
        printOutTimestamp(startTime, " to get (comm) " + tables.size() + " language tables");

        return tables;
    }
    String getDriverDisplayPath()
    {
        return driver.getDisplayPath();
    }
}
