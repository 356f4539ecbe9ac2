/*
 * Holds the single EquipmentBuilder launcher and the CCN properties connection that the library
 * and BACnet clients reach through the getters. Start, stop and restart all lock on the instance,
 * and restart nests the other two, which Java's reentrant locks allow. A failed start is kept in a
 * volatile field, so isReady and createBacnetClient rethrow it until a later start clears it.
 * Readiness comes from the launcher's state, so the getters throw IllegalStateException whenever
 * the server is neither starting nor started.
 */
package com.callazo.green.core.equipmentbuilder;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.salamander.equipmentbuilder.autogenerate.EquipmentBuilderLauncher;
import com.callazo.green.common.salamander.equipmentbuilder.autogenerate.EquipmentBuilderObserver;
import com.callazo.green.core.bacnet.discovery.EBBacnetClientImpl;
import com.callazo.green.core.ccn.exceptions.CcnDiscoveryException;
import com.callazo.salamander.api.SalException;
import com.callazo.salamander.api.equipmentbuilder.CcnPicPropertiesConnection;
import com.callazo.salamander.api.equipmentbuilder.CcnPicPropertiesConnectionFactory;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class EquipmentBuilderDelegate
{
    private static final CJTrace trace = new CJTrace(EquipmentBuilderDelegate.class);

    public static EquipmentBuilderDelegate instance() {
        return me;
    }

    /**
     * Rethrows a stored startup failure before checking state, so a failed start reports its cause
     * instead of just returning false.
     */
    public boolean isReady() throws CcnDiscoveryException {
        checkForStartupException();
        return isServerReady();
    }

    public BacnetClient createBacnetClient() throws CcnDiscoveryException, IllegalStateException {
        me.checkForStartupException();
        me.checkReady();
        return new EBBacnetClientImpl(me);
    }

    public LibraryClient createLibraryClient() {
        return new EBLibraryClientImpl(me);
    }


    /**
     * The stored failure is cleared first, so a successful restart erases an earlier failure. If
     * creating the properties connection throws, startServer is never called.
     */
    public void startEquipmentBuilder(int port) throws CcnDiscoveryException {
        // A startup failure is stored so that later callers see it via checkForStartupException.
        synchronized(this) {
            storedException = null;
            try {
                ccnPropertiesQuery = new CcnPicPropertiesConnectionFactory().create();
                ccnEquipmentBuilder.startServer(port, new EBObserver());
            }
            catch (Exception e) {
                storedException = new CcnDiscoveryException(CcnDiscoveryException.MSG.FAILED_EQ_BUILDER_START_UP,e);
                throw storedException;
            }
        }
    }

    /**
     * The launcher is shut down first. The properties connection is closed only if one was ever
     * created, and a close failure becomes a CcnDiscoveryException with the connection-unavailable
     * message.
     */
    public void stopEquipmentBuilder() throws CcnDiscoveryException {
        synchronized (this) {
            ccnEquipmentBuilder.shutdown(new EBObserver());
            if (ccnPropertiesQuery == null)
                return;

            try {
                ccnPropertiesQuery.closeConnection();
            } catch(SalException sale) {
                throw new CcnDiscoveryException(CcnDiscoveryException.MSG.CONNECTION_NOT_AVAILABLE, sale);
            }
        }
    }

    /**
     * Does nothing unless the server is starting or started. The port is read before stopping so
     * that the new start reuses it.
     */
    public void restartEquipmentBuilder() throws CcnDiscoveryException {
        synchronized (this) {
            if (!isServerReady())
                return;

            int port = ccnEquipmentBuilder.getPort();
            stopEquipmentBuilder();
            startEquipmentBuilder(port);
        }
    }

    public EquipmentBuilderLauncher getCcnEquipmentBuilder()
    {
        checkReady();
        return ccnEquipmentBuilder;
    }

    public CcnPicPropertiesConnection getCcnPropertiesQuery()
    {
        checkReady();
        return ccnPropertiesQuery;
    }

    public void checkForStartupException() throws CcnDiscoveryException {
        if (storedException != null){
            throw storedException;
        }
    }

    public void checkReady() {
        if (!isServerReady())
            throw new IllegalStateException("Server not started");
    }

    /**
     * A server still in STARTING already counts as ready, so the getters may hand out the launcher
     * before startupComplete has been reported.
     */
    boolean isServerReady() {
        EquipmentBuilderLauncher.State state = ccnEquipmentBuilder.getState();
        return state == EquipmentBuilderLauncher.State.STARTING || state == EquipmentBuilderLauncher.State.STARTED;
    }

    /**
     * Created eagerly when the class loads; instance() returns this one object and both client
     * factories wrap it.
     */
    private static EquipmentBuilderDelegate me = new EquipmentBuilderDelegate();
    private EquipmentBuilderLauncher ccnEquipmentBuilder = new EquipmentBuilderLauncher();
    private CcnPicPropertiesConnection ccnPropertiesQuery;
    private volatile CcnDiscoveryException storedException = null;


    private EquipmentBuilderDelegate()
    {
    }

    /**
     * Observer given to each start and shutdown. It never requests cancellation and only logs,
     * timing startup from startingUp to startupComplete.
     */
    private class EBObserver implements EquipmentBuilderObserver
    {
        /**
         * Set in startingUp and read in startupComplete to report the elapsed milliseconds.
         */
        private long startingTime;

        public boolean hasCancelled()
        {
            return false;
        }

        public void operationHasBeenCanceled()
        {
        }

        public void startingUp()
        {
            startingTime = System.currentTimeMillis();
            if(trace.general)
                trace.info("Starting EquipmentBuilder");
        }

        public void startupComplete()
        {
            if(trace.general)
                trace.info("EquipmentBuilder start up complete (took " + (System.currentTimeMillis() - startingTime) + " ms)");
        }

        public void shuttingDown()
        {
            if(trace.general)
                trace.info("Shutting EquipmentBuilder down");
        }

        public void shutdownComplete()
        {
            if(trace.general)
                trace.info("EquipmentBuilder shut down complete");
        }

        public void receiveStatus(String message)
        {
            if (trace.general)
                trace.info(message);
        }

        public void receiveError(String message)
        {
            if (trace.on)
                trace.error(message);
        }
    }

    public interface BacnetClient
    {
        GeneratedEngineeringFiles updateEquipment(File logicInputFile, File bacviewInputFile, File logicOutputFile, File viewOutputFile) throws CJException;
    }

    public interface LibraryClient
    {

        void openConnection() throws CJException;
        void closeConnection() throws CJException;
        List<String> getCurrentLibraries();
        boolean addLibrary(String library, Locale systemLocale, boolean overrideLatest) throws CJException;
    }
}
