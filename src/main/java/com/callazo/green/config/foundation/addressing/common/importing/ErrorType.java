/*
 * Error categories, letting checks test for one kind of error.
 */
package com.callazo.green.config.foundation.addressing.common.importing;

public enum ErrorType
{
    Address,
    SerialNumber,
    BadPath,
    LocalNetworkAddressUnsupported,
    Model,
    DuplicateDevice,
    Unknown
}
