/*
 * Result of a BVLC tunnel send: the response bytes, the BVLC function, and an error flag with its
 * BACnet error class and code.
 */
package com.callazo.green.addonsupport.bacnet.api.connection;

import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;

public interface TunnelResponseData {
    public byte[] getTunnelResponse();

    public boolean isError();

    public int getBvlcFunction();

    public ErrorCodes getErrorCode();

    public ErrorClasses getErrorClass();
}
