/*
 * Wraps a ConnectionBase and mirrors its state into cached BACnet fields. The constructor
 * subscribes to the base connection's state observable. When the state becomes CONNECTED,
 * onStateChange pulls the server, device and network number from the client's protocol and
 * re-reads the data link; any other state clears them all. Those fields are written and read under
 * one lock, so getters see a consistent snapshot while state changes arrive. Identity is the
 * generated name, so equals and hashCode follow the wrapped connection's string form.
 */
package com.callazo.green.addonsupport.bacnet.impl.connection;

import com.callazo.green.addonsupport.bacnet.api.connection.Connection;
import com.callazo.green.addonsupport.bacnet.api.statistics.IStatisticsFactory;
import com.callazo.green.addonsupport.bacnet.impl.statistics.WrapperStackStatisticsFactory;
import com.callazo.green.comm.IStackStatisticsFactory;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.connection.ConnectionBase;
import com.callazo.green.comm.connection.ConnectionException;
import com.callazo.green.comm.statistics.DefaultStackStatisticsFactory;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.serviceframework.Service;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class ConnectionImpl implements Connection, ConnectionInternal {
  private final ConnectionBase connection;
  private final CJObservableValue<ConnectionBase.State> connectionStateObservable;
  /**
   * Guards bacnetServer, bacnetDevice, networkNumber and bacnetDataLink, which the state callback
   * writes while callers read them.
   */
  private final Object lock = new Object();

  private BACnetServer bacnetServer = null;
  private BACnetDevice bacnetDevice = null;
  private int networkNumber = 0;
  private final String connectionName;
  private BACnetDataLink bacnetDataLink = null;

  public ConnectionImpl(@NotNull ConnectionBase connection) {
    connectionStateObservable = connection.getStateObservable();
    connectionStateObservable.addObserver(object -> onStateChange(object.getValue()));
    this.connection = connection;
    connectionName = "Internal" + connection;

    // The data link is captured here; a reset clears it and a later reconnect reads it again.
    bacnetDataLink = connection.getDatalink();
  }

  public ConnectionBase.State getState() {
    return connectionStateObservable.getValue();
  }

  public void connect(Optional<BACnetDevice> bacnetDevice) throws ConnectionException {
    // An empty Optional leaves whatever device the base connection already had.
    if (bacnetDevice.isPresent()) {
      connection.setDevice(bacnetDevice.get());
    }
    // This overload always installs a default statistics factory labelled bacnet before
    // connecting.
    connection.setStackStatisticsFactory(new DefaultStackStatisticsFactory("bacnet"));
    connection.connect();
  }



  @Override
  public void connect(Optional<BACnetDevice> bacnetDevice, IStatisticsFactory factory) throws ConnectionException {
    if (bacnetDevice.isPresent()) {
      connection.setDevice(bacnetDevice.get());
    }
    // The caller's factory is adapted to the stack's statistics interface through
    // WrapperStackStatisticsFactory.
    connection.setStackStatisticsFactory(convertFactory(factory));
    connection.connect();
  }

  private IStackStatisticsFactory convertFactory(IStatisticsFactory factory) {
    WrapperStackStatisticsFactory convertedFactory = new WrapperStackStatisticsFactory(factory);
    return convertedFactory;
  }

  public void disconnect() {
    connection.disconnect();
  }

    public BACnetDataLink getDataLink() {
        synchronized (lock) {
            return bacnetDataLink;
        }

    }
  private void onStateChange(ConnectionBase.State state) {
    if (state == ConnectionBase.State.CONNECTED) {
      // Fields are refreshed first and the data link is re-read afterwards. If no protocol is
      // available, updateConnectionFields resets everything including the data link, and the next
      // line then restores the data link.
      updateConnectionFields();
      synchronized (lock) {
        bacnetDataLink = connection.getDatalink();
      }
    } else {
      resetConnectionFields();
    }
  }

  private void updateConnectionFields() {
    // The client's request processor is cast to BACnetClientRequestProcessor, and a missing
    // processor or protocol falls back to a full reset.
    BACnetClientRequestProcessor requestProcessor = (BACnetClientRequestProcessor) connection.getClient().getRequestProcessor();
    if (requestProcessor != null) {
      BACnetProtocol protocol = requestProcessor.getProtocol();
      if (protocol != null) {
        synchronized (lock) {
          bacnetServer = protocol.getServer();
          bacnetDevice = protocol.getDevice();
          networkNumber = protocol.getNetworkNumber();
        }
        return;
      }
    }

    resetConnectionFields();
  }

  private void resetConnectionFields() {
    synchronized (lock) {
      bacnetServer = null;
      bacnetDevice = null;
      networkNumber = 0;
      // Clearing the data link makes getDataLink return null until the next CONNECTED state.
      bacnetDataLink = null;
    }
  }

  public BACnetServer getBACnetServer() {
    synchronized (lock) {
      return bacnetServer;
    }
  }

  public BACnetDevice getBACnetDevice() {
    synchronized (lock) {
      return bacnetDevice;
    }
  }

  public Service getClient() {
    return connection.getClient();
  }

  public int getNetworkNumber() {
    synchronized (lock) {
      return networkNumber;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ConnectionImpl that = (ConnectionImpl) o;
    // Two wrappers are equal when their names match, which means their wrapped connections have
    // the same string form.
    return connectionName.equals(that.connectionName);
  }

  @Override
  public int hashCode() {
    return connectionName.hashCode();
  }

  @Override
  public String getName() {
    return connectionName;
  }
}
