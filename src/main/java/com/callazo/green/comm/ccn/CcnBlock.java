package com.callazo.green.comm.ccn;

import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.Packet;

/**
 * The data block of a CCN message: the bytes of a table block or of a command, collected from one
 * or more buffers.
 */
public class CcnBlock extends Packet
{
    public CcnBlock()
    {
        super(new CcnBuffer());
    }

    public CcnBlock(CcnBuffer buffer)
    {
        super(buffer);
    }

    @Override
    public CcnBuffer getBuffer()
    {
        // The cast holds because both constructors and setBuffer hand the superclass only
        // CcnBuffers.
        return (CcnBuffer) super.getBuffer();
    }

    /** Sets the block's data; a buffer of another kind is copied into a CcnBuffer. */
    @Override
    public void setBuffer(Buffer buffer)
    {
        // A buffer of another kind is replaced by a CcnBuffer over its data, so getBuffer can
        // always cast.
        super.setBuffer(buffer instanceof CcnBuffer ? buffer : new CcnBuffer(buffer.getData()));
    }
}
