/*
 * Manages a set of data links keyed by network number, with one home network and per-network
 * routing and VMAC tables, plus broadcast distribution and foreign device tables keyed by MAC
 * port. Links are added either directly or from a Connection, started and stopped as a group under
 * a timeout, and can be renumbered; status comes back per network as an optional exception.
 */
package com.callazo.green.addonsupport.bacnet.api.connection;

import com.callazo.green.addonsupport.bacnet.data.BACnetBDTEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetFDTEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetRouterEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetVmacEntry;
import com.callazo.green.comm.bacnet.protocol.BACnetStackType;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface DatalinkManager {
    public void addDatalink(int networkNumber, DataLink datalink);

    public void addDatalink(int networkNumber, Connection connection);

    public DataLink getDatalink(int networkNumber);

    public void setHomeDataLink(int networkNumber);

    public void removeDatalink(int networkNumber);

    public Connection getConnection();

    public BACnetList<BACnetRouterEntry> getRoutingTable(int networkNumber);

    public void resetRoutingTable(int networkNumber);

    public BACnetList<BACnetVmacEntry> getVMACAddressTable(int networkNumber);

    public int getNumberOfDatalinks();

    public boolean isNetworkInDatalinkList(int localNetwork);

    public boolean areAnyDataLinksInError();

    /**
     * The map has the same type that DataLinkInitException accepts, so a result can be passed
     * straight to it.
     */
    public Map<Integer, Optional<Exception>> reportDataLinkStatus();

    @Deprecated
    public void setStackType(BACnetStackType stackType);

    public void enableRouting();

    public void start(int timeout) throws DataLinkStartException;

    public void stop(int timeout);

    public void changeDataLinkNetworkNumber(int oldNetwork, int newNetwork);

    public void onDataLinkActive(int networkNumber);

    /**
     * These tables are keyed by datalink MAC port, not by network number.
     */
    public void createBroadcastDistributionTable(int datalinkMacPort, BACnetList<BACnetBDTEntry> bacnetBDTEntryList);

    public void createForeignDeviceTable(int datalinkMacPort, BACnetList<BACnetFDTEntry> bacnetFDTEntryList);

    public BACnetList<BACnetFDTEntry> getForeignDeviceTable(int datalinkMacPort);

    public int getHomeNetworkNumber();

    public List<Integer> getNetworkNumbers();

    public List<DataLink> getAllDataLinks();
}
