package com.callazo.green.core.field.gen5.transfer;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.common.CJException;

/**
 * A callback that appends data to a CPT35 request buffer.
 */
public interface RequestAppender
{
    /**
     * Append additional data to a CPT35 request payload.
     *
     * @param rdoEncoder The encoder to which data may be added.
     * @throws CJException For any exceptional condition.
     */
    void append(ASNBuffer rdoEncoder) throws CJException;
}
