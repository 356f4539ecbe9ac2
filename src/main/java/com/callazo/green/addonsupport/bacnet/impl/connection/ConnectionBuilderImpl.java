/*
 * Hands out a new builder on every call, forIp for IPv4 and forIpv6 for IPv6, so callers never
 * share builder state.
 */
package com.callazo.green.addonsupport.bacnet.impl.connection;

import com.callazo.green.addonsupport.bacnet.api.connection.ConnectionBuilder;
import com.callazo.green.addonsupport.bacnet.api.connection.IPConnectionBuilder;
import com.callazo.green.addonsupport.bacnet.api.connection.IPv6ConnectionBuilder;

import org.jetbrains.annotations.NotNull;

public class ConnectionBuilderImpl implements ConnectionBuilder {
  @Override
  @NotNull
  public IPConnectionBuilder forIp() {
    return new IPConnectionBuilderImpl();
  }

  @Override
  public IPv6ConnectionBuilder forIpv6() {
    return new IPv6ConnectionBuilderImpl();
  }
}
