/*
 * Adapts a BACnetDataLink taken from a connection to the DataLink API, passing most calls straight
 * through to it. start looks up the connection's client service by name and starts the datalink
 * with that service's protocol. send converts an API packet and its attributes into a
 * BACnetPacket, and getDataLinkStatus maps the datalink's status onto DataLinkStatus. Packet
 * capture wraps a caller's Watcher in an IPv4 or IPv6 traffic watcher chosen by the datalink's
 * class, and remembers that Watcher so stopCapture can end it. asIPv4 hands out an IPv4-only view
 * that shares this wrapper.
 */
package com.callazo.green.addonsupport.bacnet.impl.connection;

import com.callazo.green.addonsupport.bacnet.api.connection.Connection;
import com.callazo.green.addonsupport.bacnet.api.connection.DataAttribute;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLink;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLinkInitException;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLinkPacket;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLinkStartException;
import com.callazo.green.addonsupport.bacnet.api.connection.Ipv4DataLink;
import com.callazo.green.addonsupport.bacnet.api.connection.Watcher;
import com.callazo.green.addonsupport.bacnet.api.service.InvalidDataLinkException;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ALCRouterInfo;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIPv6;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.DataAttributeProtocol;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.watchers.Wireshark_IPV6_Watcher;
import com.callazo.green.comm.bacnet.watchers.Wireshark_IP_Watcher;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * A wrapper for the datalink of a connection.
 *
 * @see DataLink
 */
public class StandardDatalinkWrapper implements DataLink {
    private static final CJTrace trace = new CJTrace(StandardDatalinkWrapper.class);
    public static final String SERVICE_CLIENT = " Client";
    /**
     * Connection name; start appends " Client" to it to find the client service whose protocol the
     * datalink is started with.
     */
    private final String serviceName;
    private final BACnetDataLink datalink;
    /**
     * Set true at construction; this class only stores it for callers through setInitialStart and
     * getInitialStart.
     */
    private boolean initialStart;
    /**
     * Last watcher passed to startCapture, kept so stopCapture can stop it; null until capture is
     * first started.
     */
    private Watcher watcher;

    /**
     * Create a StandardDatalinkWrapper for the given connection.
     *
     * @param connection The connection.
     */
    public StandardDatalinkWrapper(Connection connection) {
        // Requires the connection to be a ConnectionInternal; any other implementation fails here
        // with a ClassCastException.
        this.datalink = ((ConnectionInternal) connection).getDataLink();
        serviceName = ((ConnectionInternal) connection).getName();
        initialStart = true;
    }

    public boolean isRoutable() {
        return datalink.isRoutable();
    }


    public void setRoutable(boolean value) {
        datalink.setRoutable(value);
    }

    public boolean isServicePort() {
        // True when the datalink's type code equals the code ALCRouterInfo derives from the
        // service-port IP media type.
        return datalink.getDatalinkType() == ALCRouterInfo.getDatalinkTypeFromMediaType(MediaType.SERVICE_PORT_IP);
    }


    public int getNetwork() {
        // Returns the BACnet network number of the datalink's address, or -1 when that address is
        // not a BACnetAddress.
        if (datalink.getAddress() instanceof BACnetAddress) {
            return ((BACnetAddress) datalink.getAddress()).getNetwork();
        }
        else {
            return -1;
        }
    }

    public void setPortIdentifier(int portIdentifier) {
        datalink.setPortIdentifier(portIdentifier);
    }

    public int getPortIdentifier() {
        return datalink.getPortIdentifier();
    }

    public void setDatalinkType(int datalinkType) {
        datalink.setDatalinkType(datalinkType);
    }

    public BACnetDataLink getDatalink() {
        return datalink;
    }

    public void init() throws DataLinkInitException{
        try {
            // Any CommException from the datalink is rethrown as DataLinkInitException with the
            // same message and the original as cause.
            datalink.init();
        } catch (CommException e) {
            throw new DataLinkInitException(e.getMessage(), e);
        }
    }

    @Override
    public void start(String name) throws DataLinkStartException {
        // The service is found under the connection name plus " Client", so a connection named
        // Net1 needs a registered service named "Net1 Client"; when none is found the error is
        // logged and start throws.
        Service service = ServiceManager.lookup(serviceName + " Client");

        if(service != null) {
            // The cast assumes the client service's processor is a BACnetClientRequestProcessor;
            // the datalink is started with the protocol that processor holds.
            BACnetClientRequestProcessor requestProcessor = (BACnetClientRequestProcessor)service.getRequestProcessor();
            if(requestProcessor != null) {
                BACnetProtocol protocol = requestProcessor.getProtocol();
                try {
                    // The datalink name is the given name, an underscore and the port identifier,
                    // so start("bacnet") on port 2 starts "bacnet_2"; set the port identifier
                    // before calling start.
                    datalink.start(name + "_" + datalink.getPortIdentifier(), protocol);
                } catch (CommException e) {
                    throw new DataLinkStartException("Data link did not start: ",e);
                }
            }
        }
        else {
            String msg = "Client service is not started for: " + serviceName + ". Datalink not started.";
            trace.error(msg);
            throw new DataLinkStartException(msg);
        }
    }

    @Override
    public void stop() {
        if(datalink != null) {
            datalink.close();
        }
    }

    public void send(DataLinkPacket packet) {
        if(datalink != null) {
            // The BACnetPacket is built from the buffer's entire backing array and that array's
            // length, whatever the buffer's position or limit; array() also requires an
            // accessible, array-backed buffer.
            BACnetPacket bpacket = new BACnetPacket(packet.getBuffer().array(),packet.getBuffer().array().length);

            // Attributes are converted to the protocol type before sending; a null attribute list
            // stays null on the BACnetPacket.
            bpacket.setDataAttributes(convertDataAttributes(packet.getDataAttributes()));

            datalink.send(bpacket);
        }
        else {
            trace.error("Datalink has not been started, not sending anything from datalinkWrapper");
        }
    }

    /**
     * Keeps null and empty apart for callers: null returns null, an empty list returns an
     * immutable empty list, one attribute returns an immutable List.of, and two or more are mapped
     * through a stream into a Collectors.toList list; each element copies type, mustUnderstand and
     * data.
     */
    @Nullable
    static List<DataAttributeProtocol> convertDataAttributes(List<DataAttribute> dataAttributes) {
        if(dataAttributes == null) {
            return null;
        }

        if(dataAttributes.isEmpty()) {
            return Collections.emptyList();
        }

        if(dataAttributes.size() == 1) {
            DataAttribute d = dataAttributes.get(0);
            return List.of(new DataAttributeProtocol(d.type, d.mustUnderstand, d.data));
        }

        return dataAttributes.stream()
                                .map(d -> new DataAttributeProtocol(d.type, d.mustUnderstand, d.data))
                                .collect(Collectors.toList());
    }

    @SuppressWarnings("RedundantThrows")
    @Override
    public void registerCallback(Consumer<DataLinkPacket> callback) {

    }

    public ByteBuffer getMacAddress() {
        // ByteBuffer.wrap backs the returned buffer with the array the address returns, with
        // position 0 and limit equal to its length.
        return ByteBuffer.wrap(datalink.getAddress().getMacAddress());
    }

    @Override
    public void setupNatConfiguration(boolean enable, int type, String address, int port) {
        datalink.setupNatConfiguration(enable, type, address, port);
    }

    @Override
    public boolean isNatInError() {
        return datalink.isNatInError();
    }

    @Override
    public void setAcceptFDRegistrations(boolean acceptFDRegistrations) {
        datalink.setAcceptFDRegistrations(acceptFDRegistrations);
    }

    @Override
    public void setMyVMACAddress(int deviceInstance) {
        datalink.setMyVMACAddress(deviceInstance);
    }

    /**
     * Gives DATA_LINK_ERROR when there is no datalink and for every datalink status other than
     * OKAY and INIT.
     */
    public DataLinkStatus getDataLinkStatus() {
        if(datalink != null) {
            switch (datalink.getDataLinkStatus()) {
                case DATA_LINK_OKAY:
                    return DataLinkStatus.DATA_LINK_OKAY;
                case DATA_LINK_INIT:
                    return DataLinkStatus.DATA_LINK_INIT;
                default:
                    return DataLinkStatus.DATA_LINK_ERROR;
            }
        }
        else {
            return DataLinkStatus.DATA_LINK_ERROR;
        }
    }

    @Override
    public boolean isAlive() {
        return datalink.isAlive();
    }

    @Override
    public boolean isStarted() {
        // Only DATA_LINK_OKAY counts as started; a datalink still in INIT reports false.
        return getDataLinkStatus() == DataLinkStatus.DATA_LINK_OKAY;
    }


    public void setInitialStart(boolean initialStart) {
        this.initialStart = initialStart;
    }

    public boolean getInitialStart() {
        return initialStart;
    }

    /**
     * Each call builds a new IPv4 view around this wrapper; datalinks of any other class, IPv6
     * included, are refused with InvalidDataLinkException.
     */
    public Ipv4DataLink asIPv4() throws InvalidDataLinkException{
        if(datalink instanceof  BACnetDataLinkIP) {
            return new StandardIpv4DatalinkWrapper(this);
        }
        else {
            throw new InvalidDataLinkException("Cannot convert data link to ipv4.");
        }
    }

    @Override
    public void startCapture(Watcher watcher) {
        // Stored before the type checks; a datalink that is neither IPv4 nor IPv6 keeps the
        // watcher but starts no capture.
        this.watcher = watcher;
        if(datalink instanceof BACnetDataLinkIP) {
            startIPv4Capture(watcher);
        }

        if(datalink instanceof BACnetDataLinkIPv6) {
            startIPv6Watcher(watcher);
        }
    }

    @Override
    public void stopCapture() {
        // For each matching datalink class the datalink's capture is stopped first and then the
        // saved watcher, if one was stored.
        if(datalink instanceof BACnetDataLinkIP) {
            ((BACnetDataLinkIP)datalink).stopCapture();
            if(watcher != null) {
                watcher.stopWatcher();
            }
        }

        if(datalink instanceof BACnetDataLinkIPv6) {
            ((BACnetDataLinkIPv6)datalink).stopCapture();
            if(watcher != null) {
                watcher.stopWatcher();
            }
        }
    }

    private void startIPv4Capture(Watcher watcher) {
        // Anonymous adapter that forwards the traffic watcher's start and end callbacks to the
        // caller's Watcher and turns each captured packet into a single byte array.
        Wireshark_IP_Watcher trafficWatcher = new Wireshark_IP_Watcher() {
            @Override
            public void start_watcher() throws IOException {
                watcher.startWatcher();
            }

            @Override
            public synchronized void watch_packet(Address source, Address destination, Packet pkt) {
                // packet data plus the assembled capture header
                int size = pkt.getPacketSize() + 42;
                byte[] header = assemblePacketHeader(source, destination, pkt);
                byte[] data = pkt.getData();
                // Header bytes go at offset 0 and the packet data directly after them; the array
                // length, not the header's own length, is the size passed to the Watcher.
                byte[] packetData = new byte[size];
                System.arraycopy(header,0, packetData,0,header.length);
                System.arraycopy(data,0,packetData,header.length,data.length);
                watcher.watchPacket(packetData, size);
            }

            @Override
            public void end_watcher() {
                watcher.stopWatcher();
            }
        };
        try {
            if(trace.detail) {
                trace.info("Start IPv4 capture for " + datalink.getAddress());
            }
            // The traffic watcher is given the datalink's MAC address, port and subnet mask before
            // capture starts.
            trafficWatcher.setDefaultAddress(datalink.getAddress().getMacAddress(),
                                            ((BACnetDataLinkIP)datalink).getPort(),
                                             datalink.getSubnetMask());
            ((BACnetDataLinkIP) datalink).startCapture(trafficWatcher);
        } catch (IOException e) {
            // A failed capture start is logged only when tracing is on, and the caller's Watcher
            // is stopped instead of the error reaching the caller.
            if(trace.on) {
                trace.error("Start IPv4 capture failed with " + e.getMessage());
            }
            watcher.stopWatcher();
        }
    }

    private void startIPv6Watcher(Watcher watcher) {
        // Same adapter as the IPv4 one, except for the header length added to the packet size and
        // that no default address is set before capture starts.
        Wireshark_IPV6_Watcher trafficWatcher = new Wireshark_IPV6_Watcher() {
            @Override
            public void start_watcher() throws IOException {
                watcher.startWatcher();
            }

            @Override
            public synchronized void watch_packet(Address source, Address destination, Packet pkt) {
                // packet data plus the assembled capture header
                int size = pkt.getPacketSize() + 62;
                byte[] header = assemblePacketHeader(source, destination, pkt);
                byte[] data = pkt.getData();
                byte[] packetData = new byte[size];
                System.arraycopy(header,0, packetData,0,header.length);
                System.arraycopy(data,0,packetData,header.length,data.length);
                watcher.watchPacket(packetData, size);
            }

            @Override
            public void end_watcher() {
                watcher.stopWatcher();
            }
        };
        try {
            if(trace.detail) {
                trace.info("Start IPv6 capture for " + datalink.getAddress());
            }
            ((BACnetDataLinkIPv6) datalink).startCapture(trafficWatcher);
        } catch (IOException e) {
            if(trace.on) {
                trace.error("Start IPv6 capture failed with " + e.getMessage());
            }
            watcher.stopWatcher();
        }
    }
}
