/*
 * Internal view of a connection, offering accessors for client, server, device, data link, network
 * number and state, plus connect and disconnect. The defaults make IPv6 optional, since
 * getIpv6DataLink returns null. They also let implementations ignore statistics, since the
 * two-argument connect just calls the one-argument version.
 */
package com.callazo.green.addonsupport.bacnet.impl.connection;

import com.callazo.green.addonsupport.bacnet.api.statistics.IStatisticsFactory;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.connection.ConnectionBase;
import com.callazo.green.comm.connection.ConnectionException;
import com.callazo.green.serviceframework.Service;

import java.util.Optional;

public interface ConnectionInternal {
  Service getClient();

  BACnetServer getBACnetServer();

  BACnetDevice getBACnetDevice();

  BACnetDataLink getDataLink();

  default BACnetDataLink getIpv6DataLink() {
    return null;
  }

  int getNetworkNumber();

  ConnectionBase.State getState();

  void connect(Optional<BACnetDevice> bacnetDevice) throws ConnectionException;

  default void connect(Optional<BACnetDevice> bacnetDevice, IStatisticsFactory factory) throws ConnectionException {
    connect(bacnetDevice);
  }

  void disconnect();

  String getName();
}
