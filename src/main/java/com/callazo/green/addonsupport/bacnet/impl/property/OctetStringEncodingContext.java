/*
 * An encoding context that gathers raw bytes into its buffer and reports how many bytes it holds,
 * for use as an octet-string encoder.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.service.OctetStringEncoder;
import com.callazo.green.commbase.api.CommException;

public class OctetStringEncodingContext extends EncodingContext implements OctetStringEncoder {
    /**
     * Package-private, so only code in this package can create one.
     */
    OctetStringEncodingContext() {
    }

    @Override
    public OctetStringEncodingContext addData(final int offset, final byte[] data, final int length) throws EncodeDecodeException {
        try {
            buffer.writeBytes_fast(data, offset, length);
            return this;
        } catch (CommException e) {
            throw new EncodeDecodeException(e.getMessage(), e);
        }
    }

    @Override
    public int getTotalLength() {
        // The length is the current buffer size, which includes every byte added so far.
        return getBuffer().getBufferSize();
    }
}
