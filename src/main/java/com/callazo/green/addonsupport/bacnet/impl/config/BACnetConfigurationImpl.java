/*
 * Exposes the library's configurable BACnet parameters by forwarding every getter and setter to
 * the shared Context, so no state is held here and changes apply wherever that Context is read.
 */
package com.callazo.green.addonsupport.bacnet.impl.config;

import com.callazo.green.addonsupport.bacnet.config.BACnetConfiguration;
import com.callazo.green.addonsupport.bacnet.config.BACnetStringEncoding;
import com.callazo.green.addonsupport.bacnet.impl.Context;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Provides support for programmatic BACnet configuration of parameters used by the library.
 */
public class BACnetConfigurationImpl implements BACnetConfiguration {
  private final Context context;

  public BACnetConfigurationImpl(Context context) {
    this.context = context;
  }

  public void setStringEncoding(@NotNull BACnetStringEncoding encoding) {
    context.setEncoding(encoding);
  }

  @NotNull
  public BACnetStringEncoding getStringEncoding() {
    return context.getEncoding();
  }

  /**
   * The lookup-device timeout is stored as the Context's auto-fail timeout, and the unit is passed
   * through to the Context on both set and get.
   */
  public void setLookupDeviceTimeout(long timeout, TimeUnit unit) {
    context.setAutoFailTimeout(timeout, unit);
  }

  public long getLookupDeviceTimeout(TimeUnit unit) {
    return context.getAutoFailTimeout(unit);
  }
}
