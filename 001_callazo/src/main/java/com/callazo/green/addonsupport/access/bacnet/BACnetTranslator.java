package com.callazo.green.addonsupport.access.bacnet;

/**
 * Translates between locations and BACnet object references.
 */
public interface BACnetTranslator {
}
