/*
 * Keeps a registry of BACnet data links keyed by network number and bridges the public DataLink
 * and Connection API to the lower-level BACnetDataLinkManager. Each added link is registered with
 * that manager right away and is also kept in a local map that pairs its BACnetDataLink form with
 * the caller's DataLink form. connect initializes and starts the server through ServerManagerImpl,
 * re-registers every map entry and then starts all links. The protocol object is assigned only in
 * connect, so getName and start(int) rely on connect having run first. The remaining methods
 * convert routing, BDT, FDT and VMAC tables between the stack's types and the BACnet data types.
 */
package com.callazo.green.addonsupport.bacnet.impl.connection;

import com.callazo.green.addonsupport.bacnet.api.connection.Connection;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLink;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLinkStartException;
import com.callazo.green.addonsupport.bacnet.api.connection.DatalinkManager;
import com.callazo.green.addonsupport.bacnet.api.statistics.IStatisticsFactory;
import com.callazo.green.addonsupport.bacnet.data.BACnetBDTEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetFDTEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetHostAddress;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetRouterEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.data.BACnetVmacEntry;
import com.callazo.green.addonsupport.bacnet.impl.statistics.WrapperStackStatisticsFactory;
import com.callazo.green.comm.IStackStatisticsFactory;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ALCRouterInfo;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkManager;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.bacnet.protocol.BACnetStackType;
import com.callazo.green.comm.bacnet.protocol.BACnetVirtualMACAddress;
import com.callazo.green.comm.bacnet.protocol.BroadcastDistributionEntry;
import com.callazo.green.comm.bacnet.protocol.ForeignDeviceRegistrationEntry;
import com.callazo.green.comm.connection.ConnectionBase;
import com.callazo.green.comm.connection.ConnectionException;
import com.callazo.green.comm.statistics.DefaultStackStatisticsFactory;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.Service;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Serves as its own Connection, since getConnection returns this, and reports CONNECTED whether or
 * not connect has run.
 */
public class DatalinkManagerImpl implements DatalinkManager, Connection, ConnectionInternal {
    private static final CJTrace trace = new CJTrace(DatalinkManagerImpl.class);

    /**
     * Created with a back-reference to this manager. It supplies the client, device and server,
     * and connect obtains the protocol from its start call.
     */
    private ServerManagerImpl serverManager;
    /**
     * Null until connect assigns it from serverManager.start. start(int) and getName both read it.
     */
    private BACnetProtocol protocol;

    /**
     * Local view of the links, keyed by network number; getDatalink and getAllDataLinks read the
     * caller's DataLink from it, and connect re-registers its BACnetDataLinks. As a
     * ConcurrentHashMap it allows adds and removes while connect iterates it.
     */
    private final Map<Integer,DataLinksHolder> datalinks = new ConcurrentHashMap<>();
    private final BACnetDataLinkManager bacnetdatalinkManager;

    public DatalinkManagerImpl(){

        this.serverManager = new ServerManagerImpl(this);
        this.bacnetdatalinkManager = new BACnetDataLinkManager();

        bacnetdatalinkManager.clearPreregisterDatalink();
    }
    @Override
    public void addDatalink(int networkNumber, DataLink dataLink){
        if (trace.detail) trace.info("Add datalink for: " + networkNumber);

        // There are two paths. A StandardDatalinkWrapper already carries a stack BACnetDataLink,
        // which is registered directly and has its initial-start flag cleared. Any other DataLink
        // is adapted by a new BACnetDataLinkWrapper bound to the network number. Either way the
        // pair goes into the local map and replaces any earlier entry for the same number.
        BACnetDataLink bacnetDataLink = null;
        if(dataLink instanceof StandardDatalinkWrapper){
            bacnetdatalinkManager.registerDataLink(networkNumber, ((StandardDatalinkWrapper)dataLink).getDatalink());

            if(((StandardDatalinkWrapper)dataLink).getInitialStart()){
                ((StandardDatalinkWrapper)dataLink).setInitialStart(false);
            }

            bacnetDataLink = ((StandardDatalinkWrapper)dataLink).getDatalink();
        } else {
            bacnetDataLink = new BACnetDataLinkWrapper(networkNumber, dataLink);
            bacnetdatalinkManager.registerDataLink(networkNumber, bacnetDataLink);
        }

        datalinks.put(networkNumber, new DataLinksHolder(bacnetDataLink, dataLink));
    }

    @Override
    public void addDatalink(int networkNumber, Connection connection) {
        // Wraps the Connection as a DataLink so it takes the StandardDatalinkWrapper path of the
        // other overload.
        DataLink dl = new StandardDatalinkWrapper(connection);
        addDatalink(networkNumber, dl);
    }

    @Override
    public DataLink getDatalink(int networkNumber){
        if (trace.detail) trace.info("Add datalink for: " + networkNumber);
        // Returns null for an unknown network number instead of throwing, and sendIAMRouterAndNNI
        // tests for that null.
        if (datalinks.containsKey(networkNumber)){
            return datalinks.get(networkNumber).getDataLink();
        }
        return null;
    }

    @Override
    public boolean isNetworkInDatalinkList(int networkNumber) {
        // Asks the stack manager rather than the local map.
        return bacnetdatalinkManager.isNetworkInDatalinkList(networkNumber);
    }

    @Override
    public Connection getConnection(){
        return this;
    }


    public BACnetDataLinkManager getBacnetDataLinkManager() {
        return bacnetdatalinkManager;
    }

    @Override
    public void removeDatalink(int networkNumber) {
        if (trace.detail) trace.info("Remove datalink for: " + networkNumber);
        // Unregisters from the stack manager before dropping the local entry. Because connect
        // re-registers only what is still in the map, a removed link is not brought back by a
        // later connect.
        bacnetdatalinkManager.unregisterDataLink(networkNumber);
        datalinks.remove(networkNumber);
    }


    @Override
    public void changeDataLinkNetworkNumber(int oldNetworkNumber, int newNetworkNumber) {
        // Equal numbers are a no-op, so no rebinding happens and no network messages are sent.
        if (oldNetworkNumber != newNetworkNumber) {
            if (trace.detail) trace.info("Change datalink network number: " + oldNetworkNumber + " to: " + newNetworkNumber);

            // The holder is moved only if one exists, but the stack manager, the server bindings
            // and the router messages are handled either way.
            if (datalinks.containsKey(oldNetworkNumber)) {
                DataLinksHolder dl = datalinks.remove(oldNetworkNumber);
                datalinks.put(newNetworkNumber, dl);
            }

            bacnetdatalinkManager.changeBACnetDataLinkNetworkNumber(oldNetworkNumber, newNetworkNumber);
            // clear the bindings to force them to be re-bound
            serverManager.clearBindings();
            // send the IAmRouterToNetwork and NetworkNumberIs
            sendIAMRouterAndNNI(newNetworkNumber);
        }

    }

    private void sendIAMRouterAndNNI(int networkNumber) {
        DataLink dl = getDatalink( networkNumber );
        // Nothing is sent for an unknown network or for a link that is a service port.
        if (dl == null || dl.isServicePort()) {
            return;
        }
        // only a routing stack sends IamRouterToNetwork and NetworkNumberIs messages
        if(networkNumber == 0 || bacnetdatalinkManager.getStackType() != BACnetStackType.ROUTER_BACNETSTACK) {
            return;
        }

        // I-Am-Router-To-Network
        bacnetdatalinkManager.sendNetworkMessageForNetworkChange(networkNumber, 1);

        // Network-Number-Is
        bacnetdatalinkManager.sendNetworkMessageForNetworkChange(networkNumber, 19);
    }

    @Override
    public void onDataLinkActive(int networkNumber) {
        sendIAMRouterAndNNI(networkNumber);
    }

    /**
     * Called only from connect, after the protocol has been obtained. It starts every link
     * registered with the stack manager under this server's name.
     */
    private void attemptToStartAllDatalinks(BACnetProtocol protocol){
        if (trace.detail) trace.info("Start all datalinks on " + getName());
        bacnetdatalinkManager.start(getName(), protocol);
    }


    @Override
    public boolean areAnyDataLinksInError(){
        return bacnetdatalinkManager.areAnyDataLinksInError();
    }

    @Override
    public Map<Integer,Optional<Exception>> reportDataLinkStatus(){
        return bacnetdatalinkManager.reportDataLinkStatus();
    }


    /**
     * Private counterpart used by disconnect. It closes all links at once, while the public
     * stop(int) stops a single network.
     */
    private void stop(){
        if (trace.detail) trace.info("Stop all datalinks on " + getName());
        bacnetdatalinkManager.closeAllDataLinks();
    }

    @Override
    public void stop(int networkNumber){
        if (trace.detail) trace.info("Stop datalink for: " + networkNumber);
        bacnetdatalinkManager.stop(networkNumber);
    }

    @Override
    public void start(int networkNumber) throws DataLinkStartException {
        if (trace.detail) trace.info("Start datalink on: " + networkNumber);

        BACnetDataLink bdl = bacnetdatalinkManager.getDataLinkByNetworkNumber(networkNumber, true);

        // A missing link is logged and ignored rather than thrown, so callers get no signal beyond
        // the trace.
        if(bdl == null){
            if (trace.on) trace.error("No datalink for network number: " + networkNumber + ". Not started.");
            return;
        }

        // init runs before start. The link is named from the server name and the network number,
        // so a server named S on network 5 gives S_5. The router messages go out only when the
        // link reports DATA_LINK_OKAY right after start.
        try {
            bdl.init();
            bdl.start(getName()+"_"+networkNumber, protocol);
            if (bdl.getDataLinkStatus() == BACnetDataLink.BACnetDataLinkStatus.DATA_LINK_OKAY) {
                onDataLinkActive(networkNumber);
            }
        } catch (CommException e) {
            String msg = "Datalink Manager could not initialize DL on network " + networkNumber;
            if (trace.on) trace.error(msg, e);
            CommEnvironment.logFault(msg, e);
            throw new DataLinkStartException(msg, e);
        }
    }

    @Override
    public Service getClient() {
        return serverManager.getClient();
    }

    @Override
    public BACnetServer getBACnetServer() {
        return serverManager.getBACnetServer();
    }

    @Override
    public BACnetDevice getBACnetDevice() {
        return serverManager.getBACnetDevice();
    }

    @Override
    public int getNetworkNumber() {
        // Reports the home network number, the same value as getHomeNetworkNumber.
        return getHomeNetworkNumber();
    }

    @Override
    public ConnectionBase.State getState() {
        // Fixed value that does not follow connect or disconnect.
        return ConnectionBase.State.CONNECTED;
    }

    @Override
    public int getHomeNetworkNumber() {
        return bacnetdatalinkManager.getHomeNetworkNumber();
    }

    @Override
    public List<Integer> getNetworkNumbers() {
        return bacnetdatalinkManager.getNetworkNumbers();
    }

    @Override
    public List<DataLink> getAllDataLinks() {
        // Builds a new list from the local map on each call, in the map's iteration order. Links
        // known only to the stack manager are therefore not included.
        return datalinks.values()
                .stream()
                .map(DataLinksHolder::getDataLink)
                .collect( Collectors.toList());
    }

    @Override
    public void connect(Optional<BACnetDevice> bacnetDevice) throws ConnectionException {
        connect(bacnetDevice, null);
    }

    @Override
    public void connect(Optional<BACnetDevice> bacnetDevice, IStatisticsFactory factory) {
        // An absent device leaves in place whatever device serverManager already holds, and the
        // init call below reads that device's name.
        if(bacnetDevice.isPresent()){
            serverManager.setDevice(bacnetDevice.get());
        }

        // Without a caller factory the default "bacnet" statistics factory is used. Otherwise the
        // caller's IStatisticsFactory is adapted to the stack's interface.
        IStackStatisticsFactory convertedFactory = new DefaultStackStatisticsFactory("bacnet");
        if (factory != null) {
            convertedFactory = new WrapperStackStatisticsFactory(factory);
        }
        serverManager.init(serverManager.getBACnetDevice().getName(), convertedFactory);

        // Conflict logging is turned off for this server start.
        boolean logConflicts = false;

        protocol = serverManager.start(logConflicts);

        //register all datalinks with the datalink manager
        for (Integer network : datalinks.keySet()) {
            bacnetdatalinkManager.registerDataLink(network, datalinks.get(network).getBacnetDataLink() );
        }

        // attempt to start all datalinks
        attemptToStartAllDatalinks(protocol);
    }

    @Override
    public void disconnect() {
        // Links are closed before the server manager is stopped.
        stop();

        serverManager.stop();

    }

    @Override
    public String getName() {
        // Reads the protocol assigned in connect.
        return protocol.getServerName();
    }

    //get the default datalink
    @Override
    public BACnetDataLink getDataLink() {
        return bacnetdatalinkManager.getHomeDataLink();
    }

    //get the ipv6 datalink
    @Override
    public BACnetDataLink getIpv6DataLink() {
        return bacnetdatalinkManager.getIpv6DataLink();
    }

    //make the given network number default
    @Override
    public void setHomeDataLink(int networkNumber) {
        getBacnetDataLinkManager().setHomeDataLink(networkNumber);
    }

    //get the total number of datalinks

    @Override
    public int getNumberOfDatalinks() {
        return bacnetdatalinkManager.getNumberOfDatalinks();
    }

    @Override @Deprecated
    public void setStackType(BACnetStackType stackType) {
        bacnetdatalinkManager.setStackType(stackType);
    }

    @Override
    public void enableRouting() {
        // Same effect as setStackType(ROUTER_BACNETSTACK). Only with this stack type does
        // sendIAMRouterAndNNI send anything.
        bacnetdatalinkManager.setStackType(BACnetStackType.ROUTER_BACNETSTACK);
    }

    @Override
    public BACnetList<BACnetRouterEntry> getRoutingTable(int networkNumber) {
        // Network 0 and an unknown network both yield an empty list.
        if(networkNumber == 0) {
            return new BACnetList<>();
        }
        List<BACnetRouterEntry> routeEntries = new ArrayList<>();
        BACnetDataLink datalink = bacnetdatalinkManager.getDataLinkByNetworkNumber(networkNumber);

        if (datalink == null) {
            return new BACnetList<>();
        }
        List<BACnetRouterAddress> listAddresses = datalink.getRoutingTable().getAllRoutes();

        Iterator<BACnetRouterAddress>iterator = listAddresses.iterator();

        // Each route becomes a BACnetRouterEntry made of the network number, the MAC bytes, the
        // numeric status value and the performance.
        while( iterator.hasNext()){
            BACnetRouterAddress route = iterator.next();
            BACnetUnsigned network = new BACnetUnsigned(route.getNetworkNumber());
            BACnetOctetString macAddress = new BACnetOctetString(route.getMacAddress());
            BACnetEnumerated status = new BACnetEnumerated(route.getStatus().getValue());
            BACnetUnsigned perform = new BACnetUnsigned(route.getPerformance());
            BACnetRouterEntry entry = new BACnetRouterEntry(network, macAddress, status, perform);
            routeEntries.add(entry);
        }
        return new BACnetList<>(routeEntries);
    }

    @Override
    public void resetRoutingTable(int networkNumber) {
        BACnetDataLink datalink = bacnetdatalinkManager.getDataLinkByNetworkNumber(networkNumber);
        // The lookup runs before the network-0 check. Neither network 0 nor an unknown network
        // clears any routes.
        if(networkNumber == 0 || datalink == null){
            return;
        }
        datalink.getRoutingTable().deleteAllRoutes();
    }

    @Override
    public void createBroadcastDistributionTable(int networkNumber, BACnetList<BACnetBDTEntry> bdtEntries) {
        BACnetDataLink datalink = bacnetdatalinkManager.getDataLinkByNetworkNumber(networkNumber);
        // Only a link in BBMD mode gets a table. Otherwise the call is ignored and the existing
        // BDT is kept.
        if(!(datalink != null && datalink.isBBMDMode())){
            return;
        }
        // The table is replaced, not merged. The old BDT is cleared first, so an empty list leaves
        // the link with no entries.
        datalink.removeBDT();
        // broadcast4 is the all-ones IPv4 mask used when an IPv4 entry has no mask. byteAddr4 and
        // byteAddr16 are zero-filled defaults sized for IPv4 and IPv6.
        byte[] broadcast4 = new byte[]{(byte)255, (byte)255, (byte)255, (byte)255};
        byte[] byteAddr4 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0};
        byte[] byteAddr16 = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0,(byte)0, (byte)0, (byte)0, (byte)0,(byte)0, (byte)0, (byte)0, (byte)0,(byte)0, (byte)0, (byte)0, (byte)0};

        for (BACnetBDTEntry thisEntry : bdtEntries) {
            String name = "";
            int port = thisEntry.getBbmdAddress().getHostPort().asInt();
            BACnetHostAddress hostAddress = thisEntry.getBbmdAddress().getHostAddress();
            byte[] addr;
            // The default address width follows the link type: 16 bytes for an IPv6 link and 4
            // bytes otherwise.
            if(datalink.getDatalinkType() == ALCRouterInfo.getDatalinkTypeFromMediaType(MediaType.BACNET_IPV6)){
                addr = byteAddr16;
            }
            else{
                addr = byteAddr4;
            }

            // A host-name entry keeps the zero-filled default address and carries the name. An IP
            // entry replaces the address with the given bytes and keeps the name as initialized.
            switch(hostAddress.getChoice()){
                case hostName:
                    name = hostAddress.getHostName().getValue();
                    break;
                case hostIpAddress:
                    addr = hostAddress.getHostIpAddress().getValue();
                    break;
            }
            byte[] broadcast;
            // An explicit mask is used as given. Without one, an IPv6 link gets the zero-filled
            // 16-byte array and any other link gets 255.255.255.255.
            if(thisEntry.hasBroadcastMask()){
                broadcast = thisEntry.getBroadcastMask().getValue();
            }
            else{
                if(datalink.getDatalinkType() == ALCRouterInfo.getDatalinkTypeFromMediaType(MediaType.BACNET_IPV6)){
                    broadcast = byteAddr16;
                }
                else{
                    broadcast = broadcast4;
                }
            }

            datalink.addBDTEntry(new BroadcastDistributionEntry(port, name, addr, broadcast));

        }
    }

    @Override
    public void createForeignDeviceTable(int networkNumber, BACnetList<BACnetFDTEntry> fdtEntries) {
        BACnetDataLink datalink = bacnetdatalinkManager.getDataLinkByNetworkNumber(networkNumber);
        // Requires a BBMD-mode link that accepts foreign-device registrations. Otherwise nothing
        // changes, including the existing FDT.
        if(!(datalink != null && datalink.isBBMDMode() && datalink.getAcceptFDRegistrations())){
            return;
        }
        // Existing entries are dropped first. Then each supplied entry is created from its address
        // octets, time-to-live and remaining time-to-live.
        datalink.removeFDT();
        for (BACnetFDTEntry newEntry : fdtEntries) {
            datalink.createFDTEntry(new ForeignDeviceRegistrationEntry(newEntry.getBacnetIpAddress().getValue(), newEntry.getTimeToLive().asLong(), newEntry.getRemainingTimeToLive().asLong()));
        }
    }

    @Override
    public BACnetList<BACnetFDTEntry> getForeignDeviceTable(int networkNumber) {
        BACnetDataLink datalink = bacnetdatalinkManager.getDataLinkByNetworkNumber(networkNumber);
        // Unlike the routing and VMAC readers, this method does not special-case network 0. Only a
        // missing link gives an empty list.
        if (datalink == null) {
            return new BACnetList<>();
        }
        List<BACnetFDTEntry> bacnetFDT = new ArrayList<>();
        List<ForeignDeviceRegistrationEntry> fdtEntries = datalink.getFDT();
        for ( ForeignDeviceRegistrationEntry fdtEntry : fdtEntries){
            bacnetFDT.add(new BACnetFDTEntry(new BACnetOctetString(fdtEntry.getAddressAndPort()), new BACnetUnsigned(fdtEntry.getTimeToLive()), new BACnetUnsigned(fdtEntry.getRemainingTimeToLive())));
        }
        return new BACnetList<>(bacnetFDT);
    }

    @Override
    public BACnetList<BACnetVmacEntry> getVMACAddressTable(int networkNumber) {
        // Network 0 or an unknown network gives an empty list.
        if(networkNumber == 0) {
            return new BACnetList<>();
        }
        List<BACnetVmacEntry> vmacAddressEntries = new ArrayList<>();
        BACnetDataLink datalink = bacnetdatalinkManager.getDataLinkByNetworkNumber(networkNumber);

        if (datalink == null) {
            return new BACnetList<>();
        }
        List<BACnetVirtualMACAddress> listAddresses = datalink.getVMACAddressTable().getAllVMACEntries();

        Iterator<BACnetVirtualMACAddress>iterator = listAddresses.iterator();

        while( iterator.hasNext()){
            BACnetVirtualMACAddress VMACAddress = iterator.next();
            // The virtual MAC is always written as exactly 3 bytes, most significant byte first,
            // whatever the value.
            int vmac = VMACAddress.getVirtualMACAddress();
            // For example, vmac 70000 (0x011170) becomes {1, 17, 112}. The byte casts drop any
            // bits above the low 24.
            byte[] virtualMACAddressAsArray = new byte[] {(byte) (vmac >> 16), (byte) (vmac >> 8), (byte) vmac};

            BACnetOctetString virtualMACAddress = new BACnetOctetString(virtualMACAddressAsArray);
            BACnetOctetString nativeMACAddress = new BACnetOctetString(VMACAddress.getNativeMACAddress());

            BACnetVmacEntry vmacEntry = new BACnetVmacEntry(virtualMACAddress, nativeMACAddress);
            vmacAddressEntries.add(vmacEntry);
        }
        return new BACnetList<>(vmacAddressEntries);
    }

    /**
     * Pairs the stack-level link registered with BACnetDataLinkManager with the DataLink the
     * caller supplied. For a StandardDatalinkWrapper the first is the wrapper's inner link;
     * otherwise it is a BACnetDataLinkWrapper around the second.
     */
    private static class DataLinksHolder{

        private final BACnetDataLink bdatalink; //wrapper for old BACnetDatalink
        private final DataLink dataLink; //new interface

        public DataLinksHolder(BACnetDataLink bdatalink, DataLink dataLink) {
            this.bdatalink = bdatalink;
            this.dataLink = dataLink;
        }

        public BACnetDataLink getBacnetDataLink() {
            return bdatalink;
        }

        public DataLink getDataLink() {
            return dataLink;
        }

    }
}
