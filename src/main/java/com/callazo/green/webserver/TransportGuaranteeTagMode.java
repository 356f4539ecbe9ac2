package com.callazo.green.webserver;

/**
 * This is used to indicate the mode for transport-guarantee tag in webxml
 */
public enum TransportGuaranteeTagMode
{
    /**
     * The two transport-guarantee settings for the security constraint in a web.xml.
     */
    NONE,
    CONFIDENTIAL
}
