package com.callazo.green.common.trace;

import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Trace listener that keeps the last messages in memory (the "console" of the server shell's
 * info and errors commands). Each record reads <code>time|class| message</code>, the time in
 * {@link Date#toString()} form.
 */
public class ArrayStoreTraceListener implements CJTrace.Listener
{
    /** Type bit for {@link #getMessages}: information messages. */
    public static final int INFO = 1;
    /** Type bit for {@link #getMessages}: error messages. */
    public static final int ERROR = 2;

    public static final int DEFAULT_CAPACITY = 500;

    private final int capacity;
    /**
     * Ring buffer. next is the slot to write, and count is the number of filled slots up to
     * capacity. Once full, the oldest record is overwritten.
     */
    private final String[] records;
    private final boolean[] errors;
    private int next = 0;
    private int count = 0;

    public ArrayStoreTraceListener()
    {
        this(DEFAULT_CAPACITY);
    }

    public ArrayStoreTraceListener(int capacity)
    {
        if (capacity <= 0)
            throw new IllegalArgumentException("capacity must be positive");
        this.capacity = capacity;
        records = new String[capacity];
        errors = new boolean[capacity];
    }

    public synchronized void handleTrace(CJTrace traceFor, Date time, boolean isError, String msg, Throwable t)
    {
        String text = msg;
        if (t != null)
            text = (msg == null ? "" : msg + " ") + t;
        // An error flag is kept per slot, so getMessages can filter by type.
        records[next] = time + "|" + traceFor.getClassName() + "| " + text;
        errors[next] = isError;
        next = (next + 1) % capacity;
        if (count < capacity)
            count++;
    }

    /**
     * The last <code>max</code> records of the given types (a mask of {@link #INFO} and
     * {@link #ERROR}), oldest first.
     */
    public synchronized String[] getMessages(int types, int max)
    {
        List<String> result = new ArrayList<String>();
        // max limits matching records, not records scanned. A max of 0 or less yields an empty
        // array.
        for (int i = 0; i < count && result.size() < max; i++)
        {
            // Walks newest to oldest. Example: capacity 500 and next 0 give 499 first.
            int index = (next - 1 - i + capacity) % capacity;
            int type = errors[index] ? ERROR : INFO;
            if ((types & type) != 0)
                result.add(0, records[index]);
        }
        return result.toArray(new String[0]);
    }

    public synchronized void clear()
    {
        // Old strings stay in the arrays but cannot be reached once count is 0.
        next = 0;
        count = 0;
    }
}
