package com.callazo.green.common.service;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Wraps an entry of a priority queue so that equal entries keep their arrival order: entries
 * compare by themselves first, then by a sequence number given at creation.
 */
public class FIFOEntry<E extends Comparable> implements Comparable<FIFOEntry<E>>
{
    /**
     * Static, so sequence numbers rise across every queue and entry type, not per queue.
     */
    private static final AtomicLong seq = new AtomicLong(0);

    private final long seqNum;
    private final E entry;

    public FIFOEntry(E entry)
    {
        this(entry, seq.getAndIncrement());
    }

    /** An entry with a given sequence number, e.g. -1 for a probe that sorts before its equals. */
    public FIFOEntry(E entry, long seqNum)
    {
        this.entry = entry;
        this.seqNum = seqNum;
    }

    public E getEntry()
    {
        return entry;
    }

    public long getSeqNum()
    {
        return seqNum;
    }

    public int compareTo(FIFOEntry<E> other)
    {
        // Example: two equal entries created with sequence 7 and then 8 sort 7 first. A probe made
        // with -1 sorts before both.
        int res = entry.compareTo(other.entry);
        if (res == 0)
            res = Long.compare(seqNum, other.seqNum);
        return res;
    }
}
