package com.callazo.green.webserver;

/**
 * SOAP mode indicates whether SOAP is allowed over plain HTTP.
 */
public enum SOAPMode {soapdefaultmode, allowsoapoverhttp}
