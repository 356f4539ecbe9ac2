/*
 * Two kinds a device definition can be: Router or Device.
 */
package com.callazo.green.config.foundation.addressing.mobile.importing;

public enum DeviceType {
    Router,
    Device
}
