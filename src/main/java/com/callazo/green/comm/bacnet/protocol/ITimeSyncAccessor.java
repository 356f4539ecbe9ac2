package com.callazo.green.comm.bacnet.protocol;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Where the device's time synchronization properties are kept: the recipients of
 * TimeSynchronization and UTCTimeSynchronization, the interval between them, whether it is
 * aligned, and the offset of the aligned times.
 */
public interface ITimeSyncAccessor
{
    List<BACnetRecipient> getTimeSynchronizationList();

    void setTimeSynchronizationList(List<BACnetRecipient> list);

    List<BACnetRecipient> getUTCTimeSynchronizationList();

    void setUTCTimeSynchronizationList(List<BACnetRecipient> list);

    /**
     * Interval and offset are read and written in the unit the caller passes; converting to the
     * stored unit is up to the implementation.
     */
    int getTimeSynchronizationInterval(TimeUnit unit);

    void setTimeSynchronizationInterval(int interval, TimeUnit unit);

    boolean getAlignInterval();

    void setAlignInterval(boolean align);

    int getIntervalOffset(TimeUnit unit);

    void setIntervalOffset(int offset, TimeUnit unit);

    /**
     * Reads the stored values.
     */
    void load();
}
