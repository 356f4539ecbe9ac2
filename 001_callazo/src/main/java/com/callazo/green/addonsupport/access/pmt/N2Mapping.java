package com.callazo.green.addonsupport.access.pmt;

/**
 * An N2 protocol mapping.
 */
public interface N2Mapping extends ElementMapping {
}
