/*
 * Parameter request that also carries the client's URL scheme and local port.
 */
package com.callazo.green.web.coreaccess.primitive;

public interface SessionRequest extends ParameterRequest {
    public String getScheme();

    public int getLocalPort();
}
