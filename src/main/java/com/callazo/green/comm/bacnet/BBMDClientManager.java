package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkManager;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.protocol.BBMDClientSupplier;
import com.callazo.green.comm.bacnet.protocol.BBMDTunnelSupplier;
import com.callazo.green.comm.bacnet.protocol.BroadcastDistributionEntry;
import com.callazo.green.comm.bacnet.protocol.FDClientSupplier;
import com.callazo.green.comm.bacnet.protocol.ForeignDeviceRegistrationEntry;
import com.callazo.green.commbase.api.CommException;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * This class defines a convenience mechanism for using the BBMDClientSupplier and FDClientSupplier for interacting
 * with a remote BBMD. It hides the details of determining which established data link can be used to talk to the
 * BACnet network that has a target device on it.
 *
 * The setTunnelRouter call is optional. If it is called with an address then the next BDT or FDT read/write request
 * is sent to the target via that router using the CPT x30 tunneling services; the router address is cleared after
 * that request. Otherwise the request is handled through the data link that reaches the target.
 */
public class BBMDClientManager implements BBMDClientSupplier, FDClientSupplier, BBMDTunnelSupplier {
    private final BACnetDataLinkManager dataLinkManager;
    private final BACnetProtocol protocol;
    /**
     * Set by setTunnelRouter and cleared by getTunnelHelper, so a non-null value applies to only
     * one following BDT or FDT read or BDT write.
     */
    private BACnetAddress routerAddress = null;

    public BBMDClientManager(BACnetProtocol protocol, BACnetDataLinkManager dataLinkManager) {
        this.protocol = protocol;
        this.dataLinkManager = dataLinkManager;
    }

    /**
     * Leaves protocol null, so any tunnelled request built from this instance passes a null
     * protocol to the CPT initiator.
     */
    @Deprecated(since="1.8.003", forRemoval = true)
    public BBMDClientManager(BACnetDataLinkManager dataLinkManager) {
        this.dataLinkManager = dataLinkManager;
        this.protocol = null;
    }

    /**
     * On an individual basis get the BBMDClientSupplier appropriate to this address.
     * @param address The address of the BBMD
     * @return An empty Optional if none are appropriate. Otherwise the supplier that can communicate with the target device.
     */
    private Optional<BBMDClientSupplier> getSupplier(BACnetAddress address) {
        // Prefers the data link behind the router for the target's network; falls back to the home
        // data link when there is no route or no matching data link.
        BACnetRouterAddress rAddress = dataLinkManager.findRouteForNetwork(address.getNetwork());
        if (rAddress != null) {
            BACnetDataLink dl = dataLinkManager.getDataLinkByNetworkNumber(rAddress.getNetworkNumber());
            if (dl != null)
                return dl.getBBMDClientSupplier();
        }
        BACnetDataLink dl = dataLinkManager.getHomeDataLink();
        if (dl != null)
            return dl.getBBMDClientSupplier();
        return Optional.empty();
    }

    /**
     * Same route-then-home fallback as getSupplier, with the data link looked up by the router's
     * network number.
     */
    private Optional<FDClientSupplier> getFDSupplier(BACnetAddress address) {
        BACnetRouterAddress rAddress = dataLinkManager.findRouteForNetwork(address.getNetwork());
        if (rAddress != null) {
            BACnetDataLink dl = dataLinkManager.getDataLinkByNetworkNumber(rAddress.getNetworkNumber());
            if (dl != null)
                return dl.getFDClientSupplier();
        }
        BACnetDataLink dl = dataLinkManager.getHomeDataLink();
        if (dl != null)
            return dl.getFDClientSupplier();
        return Optional.empty();
    }

    @Override
    public void setTunnelRouter(BACnetAddress routerAddress) {
        this.routerAddress = routerAddress;
    }

    private boolean usingTunnel() {
        return routerAddress != null;
    }

    @Override
    public void writeBBMDTableToAddress(BACnetAddress toAddress, List<BroadcastDistributionEntry> bdtTable) throws CommException {
        Optional<BBMDClientSupplier> optSupplier = getSupplier(toAddress);
        // A pending tunnel router overrides a local supplier, so the tunnel wins whenever
        // setTunnelRouter was called.
        if (optSupplier.isPresent() && !usingTunnel()) {
            BBMDClientSupplier supplier = optSupplier.get();
            supplier.writeBBMDTableToAddress(toAddress, bdtTable);
        } else {
            // With no supplier and no tunnel router the write is silently dropped.
            Optional<BBMDTunnelHelper> optionalTunnel = getTunnelHelper();
            if (optionalTunnel.isPresent())
                optionalTunnel.get().writeBBMDTableToAddress(toAddress, bdtTable);
        }
    }

    @Override
    public List<BroadcastDistributionEntry> readBBMDTable(BACnetAddress toAddress) throws CommException {
        Optional<BBMDClientSupplier> optSupplier = getSupplier(toAddress);
        if (optSupplier.isPresent() && !usingTunnel())
            return optSupplier.get().readBBMDTable(toAddress);
        Optional<BBMDTunnelHelper> optionalTunnel = getTunnelHelper();
        if (optionalTunnel.isPresent())
            return optionalTunnel.get().readBBMDTable(toAddress);
        // Empty list when neither a local supplier nor a tunnel router is available.
        return Collections.emptyList();
    }

    @Override
    public void registerAsForeignDevice(BACnetAddress bbmdAddress, int timeout) throws CommException {
        // Foreign device registration and deletion never use the tunnel, and they do nothing when
        // no data link supplies an FDClientSupplier.
        Optional<FDClientSupplier> optSupplier = getFDSupplier(bbmdAddress);
        if (optSupplier.isPresent())
            optSupplier.get().registerAsForeignDevice(bbmdAddress, timeout);
    }

    @Override
    public void deleteForeignDevice(BACnetAddress bbmdAddress) throws CommException {
        Optional<FDClientSupplier> optSupplier = getFDSupplier(bbmdAddress);
        if (optSupplier.isPresent())
            optSupplier.get().deleteForeignDevice(bbmdAddress);
    }

    @Override
    public List<ForeignDeviceRegistrationEntry> readForeignDeviceTable(BACnetAddress fromAddress) throws CommException {
        Optional<FDClientSupplier> optSupplier = getFDSupplier(fromAddress);
        if (optSupplier.isPresent() && !usingTunnel())
            return optSupplier.get().readForeignDeviceTable(fromAddress);
        Optional<BBMDTunnelHelper> optionalTunnel = getTunnelHelper();
        if (optionalTunnel.isPresent())
            return optionalTunnel.get().readForeignDeviceTable(fromAddress);
        return Collections.emptyList();
    }

    /**
     * Consumes the router address: the helper is built from it and the field is cleared, so the
     * tunnel is used for one request only.
     */
    private Optional<BBMDTunnelHelper> getTunnelHelper() {
        if (usingTunnel()) {
            BBMDTunnelHelper helper = new BBMDTunnelHelper(routerAddress, protocol);
            routerAddress = null;
            return Optional.of(helper);
        }
        return Optional.empty();
    }
}
