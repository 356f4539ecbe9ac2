/*
 * Extends ServiceDecoder with byte-level access: reading a single raw byte and skipping a count of
 * bytes, both of which may throw EncodeDecodeException.
 */
package com.callazo.green.addonsupport.bacnet.api.service;

import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;

public interface RawDecoder extends ServiceDecoder {

    public byte rawByte() throws EncodeDecodeException;

    public void skipBytes(int count) throws EncodeDecodeException;

}
