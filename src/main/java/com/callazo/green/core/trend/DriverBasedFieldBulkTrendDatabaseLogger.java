/*
 * Fetches a trend's samples from the field by handing the request to the device's driver. It first
 * resolves the trend's BACnet device through the host server, then works out the gap between the
 * site's time zone and the system's. That gap is used to shift the last controller sample time and
 * is also given to the consumer that collects records. The driver is found by reflection and asked
 * for bulk trends, and the collected records are wrapped into the returned result.
 */
package com.callazo.green.core.trend;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.api.BACnetServerFactory;
import com.callazo.green.addonsupport.bacnet.api.HostBACnetServer;
import com.callazo.green.addonsupport.bacnet.api.connection.ConnectionException;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.trendframework.TrendSampleSequenceContainer;
import com.callazo.purple.driver.api.DeviceDriver;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 *     This class reads CPT36 bulk BACnet trends via a driver method.
 * </p>
 */
public class DriverBasedFieldBulkTrendDatabaseLogger extends FieldTrendDatabaseLogger {
    /**
     * Filled on the first call to reflectUponDeviceDriver and reused afterwards, together with the
     * cached method, so the class lookup runs only while getDeviceDriver is null.
     */
    private Object singleton;
    private Method getDeviceDriver;

    public DriverBasedFieldBulkTrendDatabaseLogger(TrendRequestExecutor exec) {
        super(exec);
    }

    @Override
    @NotNull
    protected FieldTrendDatabaseLogger.Result getFieldTrends(TrendAdapter ta, Date newestSampleTime, Date startDate, int lastSequenceNumber, Date lastControllerSampleTime) throws ExecutionException, InterruptedException, TrendRecordManagerException {

        try {
            HostBACnetServer hostServer = BACnetServerFactory.getHostServer();
            BACnetObjectIdentifier devObjId = new BACnetObjectIdentifier(ta.getAccess().getDeviceAsInt());
            ReadResult<BACnetDevice> deviceReadResult = hostServer.getClientAccess().lookupDevice(devObjId.getInstance());
            BACnetDevice device = deviceReadResult.get();

            // Both offsets are taken at the current instant, not at the sample times, so a
            // daylight-saving change between them is not reflected.
            int timeZoneAdjustment = getTimeZoneAdjustment(new Date(), ((CoreSiteNode) ta.getNode().findMySite()).getTimeZoneForSite(), TimeZone.getDefault());
            // The addition sits only in the non-null branch: a null time becomes 0, otherwise the
            // time is moved by the adjustment, e.g. 1,000,000 plus 18,000,000 gives 19,000,000.
            long normalizedLastControllerSampleTime = lastControllerSampleTime == null?0:lastControllerSampleTime.getTime() + timeZoneAdjustment;
            TrendSampleConsumerImpl trendDataConsumer = new TrendSampleConsumerImpl(timeZoneAdjustment);
            TrendRequestImpl trendRequest = new TrendRequestImpl( device, trendDataConsumer);

            CoreNode myDevice = ta.getNode().findMyDevice();
            DeviceDriver deviceDriver = reflectUponDeviceDriver(myDevice);

            // The driver gets the object instance, the last sequence number and the shifted time;
            // records arrive through the consumer inside trendRequest and are read from it next.
            deviceDriver.getTrendService().readBulkTrends(ta.getAccess().getObjectAsInt(),lastSequenceNumber, normalizedLastControllerSampleTime, trendRequest);
            List<CoreTrendRecord> trendRecords = trendDataConsumer.getTrendRecords();
            // If the driver delivered no records, there is no last record to pass.
            TrendSampleSequenceContainer fieldTrends = new TrendSampleSequenceContainer(trendRecords, Collections.emptyList(), trendRecords.isEmpty() ? null : trendRecords.get(trendRecords.size()-1));

            return new FieldTrendDatabaseLogger.Result(fieldTrends, true);

        } catch (CJException | BACnetException | ConnectionException | ClassNotFoundException | NoSuchFieldException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            throw new TrendRecordManagerException("Could not read trends via CPT36. " + e.getMessage(), e);
        }
    }

    /**
     * Loads the driver manager class by name, reads its public static singleton field and its
     * getDeviceDriver method, then calls that method with the node's driver node and casts the
     * result.
     */
    private DeviceDriver reflectUponDeviceDriver(CoreNode coreNode) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, CoreNotFoundException {
        if (getDeviceDriver == null) {
            Class<?> theClass = Class.forName("com.callazo.green.driversupport.data.impl.DriverAppManager");
            Field singletonField = theClass.getField("singleton");
            singleton = singletonField.get(null);
            getDeviceDriver = theClass.getMethod("getDeviceDriver", CoreNode.class);
        }
        // The driver node from findMyDriver is passed, not the device node itself; an exception
        // thrown inside the target arrives as InvocationTargetException.
        Object result = getDeviceDriver.invoke(singleton, coreNode.findMyDriver());
        return (DeviceDriver) result;
    }


    /**
     * Returns system offset minus site offset in milliseconds at the given instant, e.g. system
     * UTC (0) and site UTC-5 (-18,000,000) give 18,000,000.
     */
    public static int getTimeZoneAdjustment(Date initialDate, TimeZone siteTimeZone, TimeZone systemTimeZone) throws CoreNotFoundException {
        long testTime = initialDate.getTime();
        int tzoffset = siteTimeZone.getOffset(testTime);
        int myoffset = systemTimeZone.getOffset(testTime);
        return myoffset - tzoffset;
    }
}
