package com.callazo.green.addonsupport.access;

/**
 * The icon of a location, as offered by the Direct Access configuration (bean "locationIcon").
 */
public interface LocationIcon {
}
