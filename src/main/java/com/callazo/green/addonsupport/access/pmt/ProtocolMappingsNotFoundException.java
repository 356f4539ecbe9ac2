package com.callazo.green.addonsupport.access.pmt;

/**
 * Thrown when a location has no protocol mappings (PMT data) for the requested protocol.
 */
public class ProtocolMappingsNotFoundException extends Exception {
    /**
     * Checked, so callers must handle a location without mappings for the protocol.
     */
    public ProtocolMappingsNotFoundException(String message) {
        super(message);
    }
}
