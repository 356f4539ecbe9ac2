package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.ReadRangeData;

import java.util.Date;
import java.util.List;

/**
 * Interface for handling simulated log buffers served over BACnet.
 */
public interface SimulatedBufferHandler {

    /**
     * Returns every record held in the buffer; getBufferSize gives the most it may hold.
     */
    public List<ReadRangeData> getFullBuffer();

    /**
     * @return the buffer size. This is a maximum size.
     */
    public int getBufferSize();

    /**
     * @return the sampling interval between log records in the buffer.
     */
    public int getInterval();

    /**
     * @return the start date of the buffer.
     */
    public Date getStartDate();

}
