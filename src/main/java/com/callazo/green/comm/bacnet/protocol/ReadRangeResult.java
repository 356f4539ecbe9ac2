package com.callazo.green.comm.bacnet.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * The log records picked by a ReadRange request, with the result flags of the ReadRange-ACK
 * (first-item, last-item, more-items) and the sequence number of the first record. The records
 * are copied into a list of the result's own, so trimming the response leaves the log intact.
 */
public class ReadRangeResult
{
    private final List<ReadRangeData> data;
    private boolean first;
    private boolean last;
    private boolean hasMore;
    private int sequenceNumber;

    /**
     * @param data the records
     * @param first whether the first record is the oldest of the log
     * @param last whether the last record is the newest of the log
     * @param hasMore whether more records matched than are returned
     * @param sequenceNumber sequence number of the first record, -1 when not known
     */
    public ReadRangeResult(List<ReadRangeData> data, boolean first, boolean last, boolean hasMore, int sequenceNumber)
    {
        // A null list becomes an empty one, so getData never returns null.
        this.data = data == null ? new ArrayList<ReadRangeData>() : new ArrayList<ReadRangeData>(data);
        this.first = first;
        this.last = last;
        this.hasMore = hasMore;
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * This returns the result's own list, not a copy; removing records here shortens the response.
     */
    public List<ReadRangeData> getData() { return data; }

    public boolean isFirst() { return first; }

    public void setIsFirst(boolean first) { this.first = first; }

    public boolean isLast() { return last; }

    public void setIsLast(boolean last) { this.last = last; }

    public boolean isHasMore() { return hasMore; }

    public void setHasMore(boolean hasMore) { this.hasMore = hasMore; }

    public int getSequenceNumber() { return sequenceNumber; }

    public void setSequenceNumber(int sequenceNumber) { this.sequenceNumber = sequenceNumber; }
}
