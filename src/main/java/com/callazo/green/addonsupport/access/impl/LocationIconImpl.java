package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.LocationIcon;

/**
 * The {@link LocationIcon} bean of the Direct Access configuration.
 */
public class LocationIconImpl implements LocationIcon {
}
