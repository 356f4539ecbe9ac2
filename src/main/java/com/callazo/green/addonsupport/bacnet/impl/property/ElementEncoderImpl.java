/*
 * An EncodingContext that writes one list element into its own new buffer and keeps the Context
 * for string encoding; addElements later copies its bytes into a parent context.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.addonsupport.bacnet.service.ElementEncoder;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

public class ElementEncoderImpl extends EncodingContext implements ElementEncoder
{
    public ElementEncoderImpl(Context context)
    {
        super(context, new ASNBuffer(50));
    }

    @Override
    public int getEncodedSize()
    {
        return getBuffer().getBufferSize();
    }
}
