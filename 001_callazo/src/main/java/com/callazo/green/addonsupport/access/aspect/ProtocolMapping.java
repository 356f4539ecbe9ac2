package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;

/**
 * The protocol mappings (BACnet, Modbus, N2, LonWorks) of a location.
 */
public interface ProtocolMapping extends Aspect {
}
