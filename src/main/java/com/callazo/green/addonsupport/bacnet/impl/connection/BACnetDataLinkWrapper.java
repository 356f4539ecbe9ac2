/*
 * Adapts a DataLink to the stack's BACnetDataLink interface, turning outbound BACnetPackets into
 * DataLinkPackets and inbound DataLinkPackets into BACnetPackets. start must run before traffic
 * flows: it registers incomingProcess and reportDLErrors as the link's callbacks and stores the
 * protocol that send, incomingProcess and reportDLErrors rely on. Outbound packets go from send to
 * dl.send, and inbound buffers reach the protocol's network layer through incomingProcess. Most
 * configuration accessors delegate to the wrapped link, while the network number and routing table
 * are kept here.
 */
package com.callazo.green.addonsupport.bacnet.impl.connection;

import com.callazo.green.addonsupport.bacnet.api.connection.DataLink;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLinkInitException;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLinkPacket;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLinkStartException;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetRoutingTable;
import com.callazo.green.comm.bacnet.protocol.BACnetRoutingTableImpl;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

public class BACnetDataLinkWrapper implements BACnetDataLink {
  private static final CJTrace trace = new CJTrace(BACnetDataLinkWrapper.class);
  private DataLink dl;
  private int network;
  private BACnetProtocol protocol;
  /**
   * Built for the network number given at construction; setNetwork does not rebuild it.
   */
  private BACnetRoutingTable myRoutingTable;

  public BACnetDataLinkWrapper(int network, DataLink dl) {
    this.dl = dl;
    this.network = network;
    myRoutingTable = new BACnetRoutingTableImpl(network);
  }

  @Override
  public BACnetRoutingTable getRoutingTable() {
    return myRoutingTable;
  }

  @Override
  public boolean isBBMDMode() {
    return false;
  }

  @Override
  public void send(BACnetPacket p) {
    // Packets are silently dropped while the link reports an error, or before start has supplied a
    // protocol.
    if (getDataLinkStatus() != BACnetDataLinkStatus.DATA_LINK_OKAY) {
      return;
    }

    if (protocol == null) {
      return;
    }

    boolean localPacket = false;
    // A source without a BACnetAddress counts as network 0, and network 0 is always treated as
    // local.
    int sourceNetwork = 0;
    if (p.getSourceAddress() != null && p.getSourceAddress() instanceof BACnetAddress) {
      sourceNetwork = ((BACnetAddress)p.getSourceAddress()).getNetwork();

    }
    // A packet counts as local when its source network is 0 or a network the DataLinkManager
    // reports as a router network; for example, source network 0 sets the flag, and any network
    // outside that set clears it.
    if (protocol.getDataLinkManager().isRouterNetwork(sourceNetwork) || (sourceNetwork == 0)) {
      localPacket = true;
    }
    p.setLocal_packet(localPacket);
    // The data-link source keeps the packet's source network but uses this link's own MAC address.
    p.setDLSourceAddress(new BACnetAddress(sourceNetwork,dl.getMacAddress().array()));

    DataLinkPacket dlpacket = new DataLinkPacketImpl(p);
    dl.send(dlpacket);

  }

  @Override
  public void close() {
    dl.stop();
  }
  public void setNetwork(int newNetwork) {
    network = newNetwork;
  }

  @Override
  public Address getAddress() {
    return new BACnetAddress(network, dl.getMacAddress().array());
  }

  public Packet checkQueue(int timeout) {
    return null;
  }

  protected void incomingProcess(DataLinkPacket buffer) {
    if (buffer != null) {
      // The packet is built from the buffer's whole backing array, with the array's full length as
      // the packet length.
      BACnetPacket p = new BACnetPacket(buffer.getBuffer().array(),buffer.getBuffer().array().length);
      // Received packets are stamped with this link's current network as the source network, and
      // with network 0 on the destination.
      p.setSourceAddress(new BACnetAddress(network, buffer.getSourceMacAddress()));
      p.setDestinationAddress(new BACnetAddress(0, buffer.getDestMacAddress()));
      p.setSourceInterface(network);
      p.setDllSeqNum(buffer.getSeqNum());
      p.setDatalinkMaxWindowSize(buffer.getDatalinkWindowSizeLimit());
      p.setDataAttributes(StandardDatalinkWrapper.convertDataAttributes(buffer.getDataAttributes()));
      p.setBroadcast(buffer.isBroadcast());

      protocol.getNetLayer().networkProcess(p);
    }
  }

  private void reportDLErrors(String errorMsg, Exception e) {
    if(trace.general){
      trace.error(errorMsg,e);
    }
    // Besides being traced, transmit errors are passed to the network layer tagged with this
    // link's network number.
    protocol.getNetLayer().reportIndication(network, errorMsg, e);
  }

  @Override
  public void init() throws CommException {
    try {
      dl.init();
    } catch (DataLinkInitException e) {
      // Init failures become a CommException with code 0, whereas start failures use 4024.
      throw new CommException(e.getMessage(),0);
    }
  }

  @Override
  public void start(String name, BACnetProtocol protocol) throws CommException {
    // Both callbacks are registered and the protocol stored before dl.start, so the link is wired
    // up before it starts.
    dl.registerCallback(this::incomingProcess);
    dl.registerTransmitErrorReporter(this::reportDLErrors);
    this.protocol = protocol;
    try {
      dl.start(name);
    } catch (DataLinkStartException e) {
      throw new CommException(e.getMessage(), 4024);
    }
  }

  @Override
  public BACnetDataLinkStatus getDataLinkStatus() {
      if ( dl.getDataLinkStatus() == DataLink.DataLinkStatus.DATA_LINK_OKAY) {
          return BACnetDataLinkStatus.DATA_LINK_OKAY;
      } else {
          return BACnetDataLinkStatus.DATA_LINK_ERROR;
      }
  }

  @Override
  public boolean isAlive() {
      // Liveness reflects the protocol's network layer rather than the wrapped link's status.
      return protocol != null && protocol.getNetLayer() != null && protocol.getNetLayer().isAlive();
  }

  public boolean isHalfRouter() {
      return false;
  }

  public Address getEffectiveSourceAddress(Address addr) {
      return addr;
  }

  public void DL_CONNECT_request() {

  }

  public void DL_DISCONNECT_request() {

  }

  @Override
  public int getPortIdentifier() {
    return dl.getPortIdentifier();
  }

  @Override
  public void setPortIdentifier(int i) {
    dl.setPortIdentifier(i);
  }

  @Override
  public int getDatalinkType() {
    return dl.getDatalinkType();
  }

  @Override
  public void setDatalinkType(int i) {
    dl.setDatalinkType(i);
  }

  @Override
  public String toString() {
    return dl.toString();
  }

  @Override
  public boolean isRoutable() {
    return dl.isRoutable();
  }

  @Override
  public void setRoutable(boolean isRoutable) {
    dl.setRoutable(isRoutable);
  }

  public boolean isRnet() {
      return dl.isRnet();
  }

}
